/*
 * Converts between IQ3A modes, platform exposure modes and exposure programs, and computes the
 * next Exposure when ISO, ISO top limit, shutter, platform mode or panorama state changes. Every
 * function is pure: the tier, the current exposure and the event come in as arguments, and a new
 * Exposure, a ModeChange, a Boolean or null goes out. The ISO, ISO-limit and shutter handlers all
 * pass through deriveProgram. onModeChanged reuses the three-argument toExposureMode to spot
 * requests that change nothing.
 */
package com.melsatra.sdk.camera.core.model.photography

import com.melsatra.sdk.camera.core.model.photography.Exposure.ExposureProgram
import com.melsatra.sdk.common.kotlin.Fraction as ShutterSpeed

/**
 * 曝光联动规则。机型能力、输入事件和待下发结果都由参数传入，本身不保存状态。
 */
object ExposureLinkageRule {

    /**
     * Iq3AMode 到平台曝光模式的映射。
     */
    fun toExposureMode(mode: Iq3AMode): ExposureMode = when (mode) {
        // The two values map one to one, so toIq3AMode(toExposureMode(m)) returns m.
        Iq3AMode.NORMAL -> ExposureMode.AUTO
        Iq3AMode.PRO -> ExposureMode.MANUAL
    }

    /**
     * Both whens are exhaustive over their enums, so a new entry in either enum stops compilation
     * until both maps handle it.
     */
    fun toIq3AMode(mode: ExposureMode): Iq3AMode = when (mode) {
        ExposureMode.AUTO -> Iq3AMode.NORMAL
        ExposureMode.MANUAL -> Iq3AMode.PRO
    }

    /**
     * 按 ExposureMode 枚举顺序输出 IQ3A 支持的平台模式。
     */
    fun supportedModesOfIq3A(modes: List<Iq3AMode>): List<ExposureMode> {
        // The set drops duplicates, and filtering entries gives ExposureMode's declaration order
        // whatever the input order. For example, [PRO, NORMAL, PRO] yields AUTO and MANUAL once
        // each, and an empty list yields an empty list.
        val mapped = modes.map(::toExposureMode).toSet()
        return ExposureMode.entries.filter { it in mapped }
    }

    /**
     * 两种 Iq3AMode 不同时才需要写入。
     */
    fun shouldWriteIq3AMode(platform: Iq3AMode, sdk: Iq3AMode): Boolean = platform != sdk

    /**
     * 档位未禁用，且未处于正向联动或允许覆盖时才生效。
     */
    fun isForwardLinkageActive(
        tier: ExposureLinkageTier,
        forwardLinked: Boolean,
        allowOverride: Boolean = false
    ): Boolean = tier != ExposureLinkageTier.DISABLED && (!forwardLinked || allowOverride)

    /**
     * 按联动档位与 ISO 把曝光程序映射为平台模式；UNKNOWN 返回 null。
     */
    fun toExposureMode(
        tier: ExposureLinkageTier,
        program: ExposureProgram,
        iso: Int
    ): ExposureMode? = when (program) {
        // These programs map to AUTO on every tier and at any ISO.
        ExposureProgram.FULL_AUTO, ExposureProgram.ADAPTIVE -> ExposureMode.AUTO
        ExposureProgram.AUTO -> when (tier) {
            ExposureLinkageTier.DISABLED -> ExposureMode.AUTO
            // Only NEW_FROM_RS looks at ISO: 0 (auto ISO) gives AUTO and 100 gives MANUAL. The
            // remaining enabled tiers treat the AUTO program as MANUAL.
            ExposureLinkageTier.NEW_FROM_RS -> if (iso == 0) ExposureMode.AUTO else ExposureMode.MANUAL
            else -> ExposureMode.MANUAL
        }
        ExposureProgram.MANUAL, ExposureProgram.ISO_PRIORITY,
        ExposureProgram.SHUTTER_PRIORITY -> ExposureMode.MANUAL
        // Because null never equals a mode, onModeChanged never returns Unchanged for UNKNOWN.
        ExposureProgram.UNKNOWN -> null
    }

    /**
     * ISO 变化后重新推导程序，`0` 表示自动 ISO。
     */
    fun onIsoChanged(exposure: Exposure, iso: Int): Exposure =
        Exposure(
            deriveProgram(exposure.program, iso, exposure.shutterSpeed),
            iso,
            exposure.shutterSpeed
        )

    /**
     * ISO 上限为 0 时保持原曝光；否则把 ISO 归为自动（0）并重新推导程序。
     */
    fun onIsoTopLimitChanged(exposure: Exposure, iso: Int): Exposure =
        if (iso == 0) {
            // A limit of 0 leaves even the ISO untouched. Any other limit, for example a MANUAL
            // exposure at ISO 400 with a fixed shutter, becomes SHUTTER_PRIORITY at ISO 0.
            exposure
        } else {
            Exposure(
                deriveProgram(exposure.program, 0, exposure.shutterSpeed),
                0,
                exposure.shutterSpeed
            )
        }

    /**
     * 快门事件按 ISO/快门自动状态派生程序。
     */
    fun onShutterChanged(exposure: Exposure, shutterSpeed: ShutterSpeed): Exposure =
        Exposure(
            deriveProgram(exposure.program, exposure.iso, shutterSpeed),
            exposure.iso,
            shutterSpeed
        )

    /**
     * 平台模式事件只在推导目标变化时给出写入决策。
     */
    fun onModeChanged(
        tier: ExposureLinkageTier,
        exposure: Exposure,
        iso: Int,
        mode: ExposureMode
    ): ModeChange {
        // This check runs before the ADAPTIVE test, and ADAPTIVE maps to AUTO. So an ADAPTIVE
        // exposure is blocked only when MANUAL is requested.
        if (toExposureMode(tier, exposure.program, iso) == mode) return ModeChange.Unchanged
        if (exposure.program == ExposureProgram.ADAPTIVE) {
            return ModeChange.AdaptiveBlocksManual
        }
        val changed = when (mode) {
            ExposureMode.AUTO -> when (tier) {
                ExposureLinkageTier.DISABLED -> Exposure(
                    ExposureProgram.AUTO,
                    exposure.iso,
                    exposure.shutterSpeed
                )
                // On this tier, switching to AUTO also resets ISO to 0 and the shutter to
                // AUTO_SHUTTER_SPEED.
                ExposureLinkageTier.NEW_FROM_RS -> Exposure(
                    ExposureProgram.AUTO,
                    0,
                    Exposure.AUTO_SHUTTER_SPEED
                )
                // FULL_AUTO keeps the old ISO and shutter values, and deriveProgram will not
                // override it later.
                ExposureLinkageTier.NEW_FROM_X3,
                ExposureLinkageTier.EXPOSURE_FIRST,
                ExposureLinkageTier.AUTO_M_APART -> Exposure(
                    ExposureProgram.FULL_AUTO,
                    exposure.iso,
                    exposure.shutterSpeed
                )
            }
            ExposureMode.MANUAL -> when (tier) {
                ExposureLinkageTier.DISABLED,
                ExposureLinkageTier.NEW_FROM_RS,
                ExposureLinkageTier.NEW_FROM_X3,
                ExposureLinkageTier.AUTO_M_APART -> Exposure(
                    ExposureProgram.MANUAL,
                    exposure.iso,
                    exposure.shutterSpeed
                )
                // Example: the exposure has ISO 0 and a fixed shutter, and iso is 200. The result
                // is MANUAL at ISO 200.
                ExposureLinkageTier.EXPOSURE_FIRST -> {
                    val autoIso = exposure.iso == 0
                    val autoShutter = exposure.isAutoShutterSpeed()
                    // ISO 与快门均为自动时保持 AUTO；自动 ISO 下用传入的非零 ISO 替换
                    Exposure(
                        if (autoIso && autoShutter) ExposureProgram.AUTO else ExposureProgram.MANUAL,
                        if (!autoIso || iso == 0) exposure.iso else iso,
                        exposure.shutterSpeed
                    )
                }
            }
        }
        return ModeChange.Write(changed)
    }

    /**
     * 全景进入和退出时分别写入或恢复 ADAPTIVE；无需变化时返回 null。
     */
    fun onPanoExposureChanged(
        tier: ExposureLinkageTier,
        exposure: Exposure,
        panoActive: Boolean
    ): Exposure? {
        if (panoActive) {
            // Entering panorama when the exposure is already ADAPTIVE needs no write.
            if (exposure.program == ExposureProgram.ADAPTIVE) return null
            return Exposure(ExposureProgram.ADAPTIVE, exposure.iso, exposure.shutterSpeed)
        }
        if (exposure.program != ExposureProgram.ADAPTIVE) return null
        // The restored program matches the program onModeChanged writes for AUTO on each tier. ISO
        // and shutter pass through unchanged.
        val restored = when (tier) {
            ExposureLinkageTier.DISABLED,
            ExposureLinkageTier.NEW_FROM_RS -> ExposureProgram.AUTO
            ExposureLinkageTier.NEW_FROM_X3,
            ExposureLinkageTier.EXPOSURE_FIRST,
            ExposureLinkageTier.AUTO_M_APART -> ExposureProgram.FULL_AUTO
        }
        return Exposure(restored, exposure.iso, exposure.shutterSpeed)
    }

    /**
     * 按 ISO 与快门是否自动推导程序；ADAPTIVE 与 FULL_AUTO 保持不变。
     */
    fun deriveProgram(
        program: ExposureProgram,
        iso: Int,
        shutterSpeed: ShutterSpeed
    ): ExposureProgram {
        // These programs are kept so that ISO and shutter events do not end panorama ADAPTIVE or
        // tier-chosen FULL_AUTO.
        if (program == ExposureProgram.ADAPTIVE || program == ExposureProgram.FULL_AUTO) {
            return program
        }
        val autoIso = iso == 0
        // This builds a temporary Exposure only to ask whether the shutter is automatic, passing
        // the incoming program.
        val autoShutter = Exposure(program, iso, shutterSpeed).isAutoShutterSpeed()
        return when {
            // Examples: ISO 0 with an auto shutter gives AUTO, ISO 400 with an auto shutter gives
            // ISO_PRIORITY, ISO 0 with a fixed shutter gives SHUTTER_PRIORITY, and anything else
            // gives MANUAL.
            autoIso && autoShutter -> ExposureProgram.AUTO
            !autoIso && autoShutter -> ExposureProgram.ISO_PRIORITY
            autoIso && !autoShutter -> ExposureProgram.SHUTTER_PRIORITY
            else -> ExposureProgram.MANUAL
        }
    }

    /**
     * 开关打开且列表中含有任一 Iq3AMode 名称时，视为专业面板。
     */
    fun isProPanel(forwardLinkOn: Boolean, iq3aModeNames: List<String>): Boolean =
        forwardLinkOn && iq3aModeNames.any { name -> Iq3AMode.entries.any { m -> m.name == name } }

    /**
     * 模式切换的结果：写入新曝光、被 ADAPTIVE 阻止或无变化。
     */
    sealed class ModeChange {
        /**
         * This holds the complete exposure to send, not only the changed fields.
         */
        data class Write(val exposure: Exposure) : ModeChange()
        /**
         * Returned only when the program is ADAPTIVE and MANUAL is requested.
         */
        data object AdaptiveBlocksManual : ModeChange()
        /**
         * Returned when the tier, program and ISO already map to the requested mode.
         */
        data object Unchanged : ModeChange()
    }
}
