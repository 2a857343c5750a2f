/*
 * Defines a proto3 message type for the Wire runtime: a mutable value class with eleven fields, a
 * Builder that mirrors them, and a companion ADAPTER that turns instances into protobuf bytes and
 * back. Construction, copy, the Builder's build and decode all end in the primary constructor,
 * which passes the three repeated lists through immutableCopyOf. The adapter's encodedSize and
 * both encode overloads use the same skip rules, leaving out any field that holds its proto3
 * default, so the size it reports matches the bytes written. Tags the decoder does not recognise
 * are kept as unknownFields and written back out, while redact drops them.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Scalar and nested fields are public mutable JVM fields labelled OMIT_IDENTITY, so a field left
 * at its default (0, DataSource.None, an empty string or null) is not written. The three list
 * parameters have no annotation here and become properties in the class body.
 */
class CloudExportData(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    var version: Int = 0,
    @field:WireField(tag = 2, adapter = "insta360.cloud.message.DataSource#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    var source: DataSource = DataSource.None,
    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    @JvmField
    var projectName: String = "",
    @field:WireField(tag = 4, adapter = "insta360.cloud.message.ExportInformation#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    @JvmField
    var exportinfo: ExportInformation? = null,
    fileclipinfo: List<SourceFileClipsInfo> = emptyList(),
    imageclipinfo: List<SourceImageClipsInfo> = emptyList(),
    audioclipinfo: List<SourceAudioEffectClipInfo> = emptyList(),
    @field:WireField(tag = 8, adapter = "insta360.cloud.message.SourceBGMConfig#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7)
    @JvmField
    var bgmclipsconfig: SourceBGMConfig? = null,
    @field:WireField(tag = 9, adapter = "insta360.cloud.message.BaseSegment#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8)
    @JvmField
    var baseSegment: BaseSegment? = null,
    @field:WireField(tag = 10, adapter = "insta360.cloud.message.SpecialEffectList#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 9)
    @JvmField
    var specialEffectList: SpecialEffectList? = null,
    @field:WireField(tag = 11, adapter = "insta360.cloud.message.TemplateInfo#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 10)
    @JvmField
    var templateInfo: insta360.cloud.message.TemplateInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CloudExportData, CloudExportData.Builder>(ADAPTER, unknownFields) {
    // Repeated message field with tag 5; whatever list the constructor receives goes through
    // immutableCopyOf, which takes the field name. An empty list adds no bytes when encoded.
    @field:WireField(tag = 5, adapter = "insta360.cloud.message.SourceFileClipsInfo#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 4)
    @JvmField
    var fileclipinfo: List<SourceFileClipsInfo> = immutableCopyOf("fileclipinfo", fileclipinfo)

    // Repeated field with tag 6, set up the same way as fileclipinfo.
    @field:WireField(tag = 6, adapter = "insta360.cloud.message.SourceImageClipsInfo#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 5)
    @JvmField
    var imageclipinfo: List<SourceImageClipsInfo> = immutableCopyOf("imageclipinfo", imageclipinfo)

    // Repeated field with tag 7, set up the same way as fileclipinfo.
    @field:WireField(tag = 7, adapter = "insta360.cloud.message.SourceAudioEffectClipInfo#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 6)
    @JvmField
    var audioclipinfo: List<SourceAudioEffectClipInfo> = immutableCopyOf("audioclipinfo", audioclipinfo)

    // Hands every field reference and the unknown fields to a fresh Builder, so building it at
    // once yields a message equal to this one.
    override fun newBuilder(): Builder = Builder().also {
        it.version = version
        it.source = source
        it.projectName = projectName
        it.exportinfo = exportinfo
        it.fileclipinfo = fileclipinfo
        it.imageclipinfo = imageclipinfo
        it.audioclipinfo = audioclipinfo
        it.bgmclipsconfig = bgmclipsconfig
        it.baseSegment = baseSegment
        it.specialEffectList = specialEffectList
        it.templateInfo = templateInfo
        it.addUnknownFields(unknownFields)
    }

    // Equality also requires matching unknownFields, so a message decoded from bytes with an
    // unrecognised tag is not equal to one built with the same known fields. Lists compare element
    // by element in order.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloudExportData) return false
        if (unknownFields != other.unknownFields) return false
        if (version != other.version) return false
        if (source != other.source) return false
        if (projectName != other.projectName) return false
        if (exportinfo != other.exportinfo) return false
        if (fileclipinfo != other.fileclipinfo) return false
        if (imageclipinfo != other.imageclipinfo) return false
        if (audioclipinfo != other.audioclipinfo) return false
        if (bgmclipsconfig != other.bgmclipsconfig) return false
        if (baseSegment != other.baseSegment) return false
        if (specialEffectList != other.specialEffectList) return false
        if (templateInfo != other.templateInfo) return false
        return true
    }

    // Folds the hashes in declaration order with multiplier 37, using 0 for an absent nested
    // message. For example, with an unknownFields hash of u and version 2, the running value after
    // the second step is u*37+2. The result is also stored in the inherited hashCode field.
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + version.hashCode()
            result = result * 37 + source.hashCode()
            result = result * 37 + projectName.hashCode()
            result = result * 37 + (exportinfo?.hashCode() ?: 0)
            result = result * 37 + fileclipinfo.hashCode()
            result = result * 37 + imageclipinfo.hashCode()
            result = result * 37 + audioclipinfo.hashCode()
            result = result * 37 + (bgmclipsconfig?.hashCode() ?: 0)
            result = result * 37 + (baseSegment?.hashCode() ?: 0)
            result = result * 37 + (specialEffectList?.hashCode() ?: 0)
            result = result * 37 + (templateInfo?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    // Always lists version, source and projectName. Nested messages appear only when non-null and
    // lists only when non-empty, so a message with version 3 and nothing else set prints just
    // those three entries inside the braces.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "version=$version"
        result += "source=$source"
        // projectName goes through sanitize before it is joined, so characters that would confuse
        // the comma-separated output are escaped.
        result += """projectName=${sanitize(projectName)}"""
        if (exportinfo != null) result += "exportinfo=$exportinfo"
        if (fileclipinfo.isNotEmpty()) result += "fileclipinfo=$fileclipinfo"
        if (imageclipinfo.isNotEmpty()) result += "imageclipinfo=$imageclipinfo"
        if (audioclipinfo.isNotEmpty()) result += "audioclipinfo=$audioclipinfo"
        if (bgmclipsconfig != null) result += "bgmclipsconfig=$bgmclipsconfig"
        if (baseSegment != null) result += "baseSegment=$baseSegment"
        if (specialEffectList != null) result += "specialEffectList=$specialEffectList"
        if (templateInfo != null) result += "templateInfo=$templateInfo"
        return result.joinToString(prefix = "CloudExportData{", separator = ", ", postfix = "}")
    }

    // Every argument defaults to the current value, so naming only the fields to change yields a
    // new instance through the primary constructor. The lists pass through immutableCopyOf again
    // there.
    fun copy(
        version: Int = this.version,
        source: DataSource = this.source,
        projectName: String = this.projectName,
        exportinfo: ExportInformation? = this.exportinfo,
        fileclipinfo: List<SourceFileClipsInfo> = this.fileclipinfo,
        imageclipinfo: List<SourceImageClipsInfo> = this.imageclipinfo,
        audioclipinfo: List<SourceAudioEffectClipInfo> = this.audioclipinfo,
        bgmclipsconfig: SourceBGMConfig? = this.bgmclipsconfig,
        baseSegment: BaseSegment? = this.baseSegment,
        specialEffectList: SpecialEffectList? = this.specialEffectList,
        templateInfo: insta360.cloud.message.TemplateInfo? = this.templateInfo,
        unknownFields: ByteString = this.unknownFields
    ): CloudExportData = CloudExportData(version, source, projectName, exportinfo, fileclipinfo, imageclipinfo, audioclipinfo, bgmclipsconfig, baseSegment, specialEffectList, templateInfo, unknownFields)

    // Mutable staging object whose fields start at the same proto3 defaults as the message. With
    // nothing set and no unknown fields added, it builds a message that encodes to zero bytes.
    class Builder : Message.Builder<CloudExportData, Builder>() {
        @JvmField var version: Int = 0
        @JvmField var source: DataSource = DataSource.None
        @JvmField var projectName: String = ""
        @JvmField var exportinfo: ExportInformation? = null
        @JvmField var fileclipinfo: List<SourceFileClipsInfo> = emptyList()
        @JvmField var imageclipinfo: List<SourceImageClipsInfo> = emptyList()
        @JvmField var audioclipinfo: List<SourceAudioEffectClipInfo> = emptyList()
        @JvmField var bgmclipsconfig: SourceBGMConfig? = null
        @JvmField var baseSegment: BaseSegment? = null
        @JvmField var specialEffectList: SpecialEffectList? = null
        @JvmField var templateInfo: insta360.cloud.message.TemplateInfo? = null

        // Unknown fields come from buildUnknownFields, which collects anything added earlier
        // through addUnknownFields, for example by newBuilder.
        override fun build(): CloudExportData = CloudExportData(
            version = version,
            source = source,
            projectName = projectName,
            exportinfo = exportinfo,
            fileclipinfo = fileclipinfo,
            imageclipinfo = imageclipinfo,
            audioclipinfo = audioclipinfo,
            bgmclipsconfig = bgmclipsconfig,
            baseSegment = baseSegment,
            specialEffectList = specialEffectList,
            templateInfo = templateInfo,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * The adapter encodes the message as length-delimited, with the type URL, proto3 syntax
         * and the .proto file name that reflection and the Any type use to identify it.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<CloudExportData> = object : ProtoAdapter<CloudExportData>(
                FieldEncoding.LENGTH_DELIMITED, 
                CloudExportData::class, 
                "type.googleapis.com/insta360.cloud.message.CloudExportData", 
                Syntax.PROTO_3, 
                null, 
                "ins_cloud_export_data.proto"
            ) {
            // Must apply exactly the same conditions as encode, because callers use this size for
            // the length prefix. For example, version 5 adds 2 bytes, one for the key (tag 1,
            // varint) and one for the value, while version 0 adds nothing.
            override fun encodedSize(value: CloudExportData): Int {
                var size = value.unknownFields.size
                if (value.version != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.version)
                if (value.source != DataSource.None) size += DataSource.ADAPTER.encodedSizeWithTag(2, value.source)
                if (value.projectName != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.projectName)
                if (value.exportinfo != null) size += ExportInformation.ADAPTER.encodedSizeWithTag(4, value.exportinfo)
                // Message lists are never packed: each element gets its own tag 5 key and length
                // prefix, and an empty list adds 0.
                size += SourceFileClipsInfo.ADAPTER.asRepeated().encodedSizeWithTag(5, value.fileclipinfo)
                size += SourceImageClipsInfo.ADAPTER.asRepeated().encodedSizeWithTag(6, value.imageclipinfo)
                size += SourceAudioEffectClipInfo.ADAPTER.asRepeated().encodedSizeWithTag(7, value.audioclipinfo)
                if (value.bgmclipsconfig != null) size += SourceBGMConfig.ADAPTER.encodedSizeWithTag(8, value.bgmclipsconfig)
                if (value.baseSegment != null) size += BaseSegment.ADAPTER.encodedSizeWithTag(9, value.baseSegment)
                if (value.specialEffectList != null) size += SpecialEffectList.ADAPTER.encodedSizeWithTag(10, value.specialEffectList)
                if (value.templateInfo != null) size += insta360.cloud.message.TemplateInfo.ADAPTER.encodedSizeWithTag(11, value.templateInfo)
                return size
            }

            // Writes the fields in ascending tag order, each under the same default check used in
            // encodedSize.
            override fun encode(writer: ProtoWriter, value: CloudExportData) {
                if (value.version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.version)
                if (value.source != DataSource.None) DataSource.ADAPTER.encodeWithTag(writer, 2, value.source)
                if (value.projectName != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.projectName)
                if (value.exportinfo != null) ExportInformation.ADAPTER.encodeWithTag(writer, 4, value.exportinfo)
                SourceFileClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.fileclipinfo)
                SourceImageClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.imageclipinfo)
                SourceAudioEffectClipInfo.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.audioclipinfo)
                if (value.bgmclipsconfig != null) SourceBGMConfig.ADAPTER.encodeWithTag(writer, 8, value.bgmclipsconfig)
                if (value.baseSegment != null) BaseSegment.ADAPTER.encodeWithTag(writer, 9, value.baseSegment)
                if (value.specialEffectList != null) SpecialEffectList.ADAPTER.encodeWithTag(writer, 10, value.specialEffectList)
                if (value.templateInfo != null) insta360.cloud.message.TemplateInfo.ADAPTER.encodeWithTag(writer, 11, value.templateInfo)
                // Unknown fields go last, after every known tag, so tags the decoder could not map
                // are written back unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer receives the fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: CloudExportData) {
                // Writing unknownFields first here puts them at the end of the finished bytes,
                // which matches the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.templateInfo != null) insta360.cloud.message.TemplateInfo.ADAPTER.encodeWithTag(writer, 11, value.templateInfo)
                if (value.specialEffectList != null) SpecialEffectList.ADAPTER.encodeWithTag(writer, 10, value.specialEffectList)
                if (value.baseSegment != null) BaseSegment.ADAPTER.encodeWithTag(writer, 9, value.baseSegment)
                if (value.bgmclipsconfig != null) SourceBGMConfig.ADAPTER.encodeWithTag(writer, 8, value.bgmclipsconfig)
                SourceAudioEffectClipInfo.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.audioclipinfo)
                SourceImageClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.imageclipinfo)
                SourceFileClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.fileclipinfo)
                if (value.exportinfo != null) ExportInformation.ADAPTER.encodeWithTag(writer, 4, value.exportinfo)
                if (value.projectName != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.projectName)
                if (value.source != DataSource.None) DataSource.ADAPTER.encodeWithTag(writer, 2, value.source)
                if (value.version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.version)
            }

            // Locals start at the proto3 defaults, so a tag missing from the input leaves its
            // field at the default, and empty input yields a message equal to the default
            // instance.
            override fun decode(reader: ProtoReader): CloudExportData {
                var version = 0
                var source: DataSource = DataSource.None
                var projectName = ""
                var exportinfo: ExportInformation? = null
                val fileclipinfo = mutableListOf<SourceFileClipsInfo>()
                val imageclipinfo = mutableListOf<SourceImageClipsInfo>()
                val audioclipinfo = mutableListOf<SourceAudioEffectClipInfo>()
                var bgmclipsconfig: SourceBGMConfig? = null
                var baseSegment: BaseSegment? = null
                var specialEffectList: SpecialEffectList? = null
                var templateInfo: insta360.cloud.message.TemplateInfo? = null
                // The token from beginMessage must be passed to endMessageAndGetUnknownFields,
                // which closes this message's bounds and returns the unknown bytes gathered in
                // between.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the message's bytes are used up, which ends the
                    // loop.
                    if (tag == -1) break
                    when (tag) {
                        // A singular field seen more than once keeps its last value, because each
                        // occurrence overwrites the local.
                        1 -> version = ProtoAdapter.INT32.decode(reader)
                        // A number with no DataSource constant does not fail the decode: it is
                        // kept as a varint unknown field under tag 2, and source keeps its
                        // previous value (DataSource.None if this is the first occurrence).
                        2 -> try { source = DataSource.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        3 -> projectName = ProtoAdapter.STRING.decode(reader)
                        4 -> exportinfo = ExportInformation.ADAPTER.decode(reader)
                        // Repeated tags append, so elements keep their wire order, even when other
                        // tags are interleaved between them.
                        5 -> fileclipinfo.add(SourceFileClipsInfo.ADAPTER.decode(reader))
                        6 -> imageclipinfo.add(SourceImageClipsInfo.ADAPTER.decode(reader))
                        7 -> audioclipinfo.add(SourceAudioEffectClipInfo.ADAPTER.decode(reader))
                        // Branch order in the when does not matter, since each tag matches exactly
                        // one branch.
                        9 -> baseSegment = BaseSegment.ADAPTER.decode(reader)
                        8 -> bgmclipsconfig = SourceBGMConfig.ADAPTER.decode(reader)
                        10 -> specialEffectList = SpecialEffectList.ADAPTER.decode(reader)
                        11 -> templateInfo = insta360.cloud.message.TemplateInfo.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Passes the mutable lists to the constructor, which runs them through
                // immutableCopyOf before they are stored.
                return CloudExportData(version, source, projectName, exportinfo, fileclipinfo, imageclipinfo, audioclipinfo, bgmclipsconfig, baseSegment, specialEffectList, templateInfo, reader.endMessageAndGetUnknownFields(token))
            }

            // Each nested message and list element is replaced by its own adapter's redacted form,
            // and unknownFields is cleared. version, source and projectName are carried over as
            // they are, because copy keeps any field not named here.
            override fun redact(value: CloudExportData): CloudExportData = value.copy(
                bgmclipsconfig = value.bgmclipsconfig?.let { SourceBGMConfig.ADAPTER.redact(it) },
                exportinfo = value.exportinfo?.let { ExportInformation.ADAPTER.redact(it) },
                fileclipinfo = value.fileclipinfo.redactElements(SourceFileClipsInfo.ADAPTER),
                imageclipinfo = value.imageclipinfo.redactElements(SourceImageClipsInfo.ADAPTER),
                audioclipinfo = value.audioclipinfo.redactElements(SourceAudioEffectClipInfo.ADAPTER),
                baseSegment = value.baseSegment?.let { BaseSegment.ADAPTER.redact(it) },
                specialEffectList = value.specialEffectList?.let { SpecialEffectList.ADAPTER.redact(it) },
                templateInfo = value.templateInfo?.let { TemplateInfo.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixes the Java serialization version of the Serializable Message base at 0.
         */
        private const val serialVersionUID: Long = 0L
    }
}
