/*
 * Holds a snapshot of camera state as an immutable proto3 message and converts it to and from the
 * protobuf wire format. It carries a storage partition, an SD and an internal storage entry, a
 * mode, stream, system, 3A and camera-type sub-messages, and a config revision number. ADAPTER is
 * the single codec: encodedSize, both encode overloads and decode must agree on tags and on which
 * values are skipped. Builder and copy are the two ways to derive a changed instance, because the
 * constructor fields are read-only. Bytes with unrecognised tags are kept in unknownFields, so
 * decoding and then re-encoding does not lose them.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each constructor property maps to one protobuf tag named in its WireField annotation.
 * OMIT_IDENTITY means a field equal to its default (the UNKNOWN enum constant, null, or 0L) is not
 * written at all, so a decoded message cannot tell "unset" from "set to default". unknownFields
 * holds raw bytes of fields that this class does not model.
 */
class FCCameraStateInfo(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.FCCameraStoragePartitionType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentStoragePartition",
        schemaIndex = 0
    )
    @JvmField
    val current_storage_partition: FCCameraStoragePartitionType = FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN,
    @WireField(
        tag = 2,
        adapter = "insta360.messages.FCCameraStorageInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "sdStorage",
        schemaIndex = 1
    )
    @JvmField
    val sd_storage: FCCameraStorageInfo? = null,
    @WireField(
        tag = 3,
        adapter = "insta360.messages.FCCameraStorageInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "internalStorage",
        schemaIndex = 2
    )
    @JvmField
    val internal_storage: FCCameraStorageInfo? = null,
    @WireField(
        tag = 4,
        adapter = "insta360.messages.FCCameraMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentMode",
        schemaIndex = 3
    )
    @JvmField
    val current_mode: FCCameraMode = FCCameraMode.CAMERA_MODE_UNKNOWN,
    @WireField(
        tag = 5,
        adapter = "insta360.messages.FCCameraMainRecordStreamInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mainRecordStreamInfo",
        schemaIndex = 4
    )
    @JvmField
    val main_record_stream_info: FCCameraMainRecordStreamInfo? = null,
    @WireField(
        tag = 6,
        adapter = "insta360.messages.FCCameraJpegCaptureStreamStatusInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "jpegCaptureStreamStatusInfo",
        schemaIndex = 5
    )
    @JvmField
    val jpeg_capture_stream_status_info: FCCameraJpegCaptureStreamStatusInfo? = null,
    @WireField(
        tag = 7,
        adapter = "insta360.messages.FCCameraDngCaptureStreamStatusInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dngCaptureStreamStatusInfo",
        schemaIndex = 6
    )
    @JvmField
    val dng_capture_stream_status_info: FCCameraDngCaptureStreamStatusInfo? = null,
    @WireField(
        tag = 8,
        adapter = "insta360.messages.FCCameraSystemInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "systemInfo",
        schemaIndex = 7
    )
    @JvmField
    val system_info: FCCameraSystemInfo? = null,
    @WireField(
        tag = 9,
        adapter = "insta360.messages.FCCamera3AParams#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "camera3aParams",
        schemaIndex = 8
    )
    @JvmField
    val camera_3a_params: FCCamera3AParams? = null,
    @WireField(
        tag = 10,
        adapter = "insta360.messages.FCCameraTypeInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "cameraType",
        schemaIndex = 9
    )
    @JvmField
    val camera_type: FCCameraTypeInfo? = null,
    @WireField(
        tag = 11,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "fccConfigRevision",
        schemaIndex = 10
    )
    @JvmField
    val fcc_config_revision: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraStateInfo, FCCameraStateInfo.Builder>(
    adapter = ADAPTER,
    unknownFields = unknownFields
) {
    // Moves every property and the unknown-field bytes into a fresh Builder, so that build() on an
    // unchanged builder yields an instance equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.currentStoragePartition = this.current_storage_partition
        builder.sdStorage = this.sd_storage
        builder.internalStorage = this.internal_storage
        builder.currentMode = this.current_mode
        builder.mainRecordStreamInfo = this.main_record_stream_info
        builder.jpegCaptureStreamStatusInfo = this.jpeg_capture_stream_status_info
        builder.dngCaptureStreamStatusInfo = this.dng_capture_stream_status_info
        builder.systemInfo = this.system_info
        builder.camera3aParams = this.camera_3a_params
        builder.cameraType = this.camera_type
        builder.fccConfigRevision = this.fcc_config_revision
        // Without this step, a builder round trip would silently drop fields that were decoded but
        // not recognised, and they would be missing when the message is re-encoded.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two instances are equal only when all eleven properties and the raw unknown-field bytes
    // match. Nested messages are compared with their own equals.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraStateInfo) return false
        // Because unknownFields is part of the comparison, two messages that differ only in bytes
        // this class cannot read are still unequal.
        if (this.unknownFields != other.unknownFields ||
            this.current_storage_partition != other.current_storage_partition ||
            this.sd_storage != other.sd_storage ||
            this.internal_storage != other.internal_storage ||
            this.current_mode != other.current_mode ||
            this.main_record_stream_info != other.main_record_stream_info ||
            this.jpeg_capture_stream_status_info != other.jpeg_capture_stream_status_info ||
            this.dng_capture_stream_status_info != other.dng_capture_stream_status_info ||
            this.system_info != other.system_info ||
            this.camera_3a_params != other.camera_3a_params ||
            this.camera_type != other.camera_type ||
            this.fcc_config_revision != other.fcc_config_revision
        ) {
            return false
        }
        return true
    }

    // Computes the hash once and then reuses it, which relies on every property being immutable.
    override fun hashCode(): Int {
        // hashCode here is the cache field inherited from Message, not this method. It holds 0
        // until the first computation finishes.
        var result = this.hashCode
        // A computed hash that happens to equal 0 is indistinguishable from "not yet computed", so
        // such an instance recomputes the hash on every call. The result is still correct.
        if (result == 0) {
            // Each step multiplies the running value by 37 and adds the next field's hash, with 0
            // for a null message. For example, a running value of 2 followed by a field hash of 5
            // gives 2*37+5 = 79. Int overflow wraps silently, and that is acceptable for a hash.
            result = (this.unknownFields.hashCode() * 37 + this.current_storage_partition.hashCode()) * 37 + (this.sd_storage?.hashCode() ?: 0)
            result = (result * 37 + (this.internal_storage?.hashCode() ?: 0)) * 37 + this.current_mode.hashCode()
            result = (result * 37 + (this.main_record_stream_info?.hashCode() ?: 0)) * 37 + (this.jpeg_capture_stream_status_info?.hashCode() ?: 0)
            result = (result * 37 + (this.dng_capture_stream_status_info?.hashCode() ?: 0)) * 37 + (this.system_info?.hashCode() ?: 0)
            result = (result * 37 + (this.camera_3a_params?.hashCode() ?: 0)) * 37 + (this.camera_type?.hashCode() ?: 0)
            // The Long revision goes in through Long.hashCode, which folds its high and low 32
            // bits together, so revisions that differ only in their upper bits still change the
            // result.
            result = result * 37 + this.fcc_config_revision.hashCode()
            // Stored only after all fields are mixed in, so a concurrent reader sees either 0 or
            // the final value, never a partial one.
            this.hashCode = result
        }
        return result
    }

    // Builds a one-line description. The two enum fields and the revision are always listed, while
    // each nullable sub-message appears only when present. A default instance therefore prints
    // exactly three entries.
    override fun toString(): String {
        val components = mutableListOf<String>()
        // Enums are non-null and are printed even when they hold the UNKNOWN default. This differs
        // from the encoder, which skips those values.
        components += "current_storage_partition=$current_storage_partition"
        // Null sub-messages are left out rather than printed as "null", which keeps the output
        // short for sparse states.
        if (this.sd_storage != null) {
            components += """sd_storage=$sd_storage"""
        }
        if (this.internal_storage != null) {
            components += """internal_storage=$internal_storage"""
        }
        components += "current_mode=$current_mode"
        if (this.main_record_stream_info != null) {
            components += """main_record_stream_info=$main_record_stream_info"""
        }
        if (this.jpeg_capture_stream_status_info != null) {
            components += """jpeg_capture_stream_status_info=$jpeg_capture_stream_status_info"""
        }
        if (this.dng_capture_stream_status_info != null) {
            components += """dng_capture_stream_status_info=$dng_capture_stream_status_info"""
        }
        if (this.system_info != null) {
            components += """system_info=$system_info"""
        }
        if (this.camera_3a_params != null) {
            components += """camera_3a_params=$camera_3a_params"""
        }
        if (this.camera_type != null) {
            components += """camera_type=$camera_type"""
        }
        // The revision is printed even when it is 0, matching the treatment of the enums.
        components += "fcc_config_revision=$fcc_config_revision"
        return components.joinToString(
            separator = ", ",
            prefix = "FCCameraStateInfo{",
            postfix = "}"
        )
    }

    // Returns a new instance in which only the named arguments change. For example,
    // copy(fcc_config_revision = 5L) keeps every other property and the existing unknown fields.
    // redact uses this with unknownFields = ByteString.EMPTY to drop them.
    fun copy(
        current_storage_partition: FCCameraStoragePartitionType = this.current_storage_partition,
        sd_storage: FCCameraStorageInfo? = this.sd_storage,
        internal_storage: FCCameraStorageInfo? = this.internal_storage,
        current_mode: FCCameraMode = this.current_mode,
        main_record_stream_info: FCCameraMainRecordStreamInfo? = this.main_record_stream_info,
        jpeg_capture_stream_status_info: FCCameraJpegCaptureStreamStatusInfo? = this.jpeg_capture_stream_status_info,
        dng_capture_stream_status_info: FCCameraDngCaptureStreamStatusInfo? = this.dng_capture_stream_status_info,
        system_info: FCCameraSystemInfo? = this.system_info,
        camera_3a_params: FCCamera3AParams? = this.camera_3a_params,
        camera_type: FCCameraTypeInfo? = this.camera_type,
        fcc_config_revision: Long = this.fcc_config_revision,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraStateInfo = FCCameraStateInfo(
        current_storage_partition,
        sd_storage,
        internal_storage,
        current_mode,
        main_record_stream_info,
        jpeg_capture_stream_status_info,
        dng_capture_stream_status_info,
        system_info,
        camera_3a_params,
        camera_type,
        fcc_config_revision,
        unknownFields
    )

    // Mutable counterpart used to assemble an instance field by field. Its defaults match the
    // constructor defaults, so build() on a new Builder equals FCCameraStateInfo().
    class Builder : Message.Builder<FCCameraStateInfo, Builder>() {
        // Builder properties use camelCase while the message uses snake_case. newBuilder and build
        // are the only places that map one to the other, so a new field must be added to both.
        @JvmField
        var currentStoragePartition: FCCameraStoragePartitionType = FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN

        @JvmField
        var sdStorage: FCCameraStorageInfo? = null

        @JvmField
        var internalStorage: FCCameraStorageInfo? = null

        @JvmField
        var currentMode: FCCameraMode = FCCameraMode.CAMERA_MODE_UNKNOWN

        @JvmField
        var mainRecordStreamInfo: FCCameraMainRecordStreamInfo? = null

        @JvmField
        var jpegCaptureStreamStatusInfo: FCCameraJpegCaptureStreamStatusInfo? = null

        @JvmField
        var dngCaptureStreamStatusInfo: FCCameraDngCaptureStreamStatusInfo? = null

        @JvmField
        var systemInfo: FCCameraSystemInfo? = null

        @JvmField
        var camera3aParams: FCCamera3AParams? = null

        @JvmField
        var cameraType: FCCameraTypeInfo? = null

        // Stored as a signed Long but encoded as UINT64, so values above Long.MAX_VALUE show up
        // here as negative numbers.
        @JvmField
        var fccConfigRevision: Long = 0L

        // Unknown fields that were added to this builder, including those from newBuilder, are
        // collected by buildUnknownFields and attached to the new instance.
        override fun build(): FCCameraStateInfo {
            return FCCameraStateInfo(
                current_storage_partition = currentStoragePartition,
                sd_storage = sdStorage,
                internal_storage = internalStorage,
                current_mode = currentMode,
                main_record_stream_info = mainRecordStreamInfo,
                jpeg_capture_stream_status_info = jpegCaptureStreamStatusInfo,
                dng_capture_stream_status_info = dngCaptureStreamStatusInfo,
                system_info = systemInfo,
                camera_3a_params = camera3aParams,
                camera_type = cameraType,
                fcc_config_revision = fccConfigRevision,
                unknownFields = buildUnknownFields()
            )
        }
    }

    // Holds the shared codec and the serialization constant. ADAPTER is passed to the Message
    // superclass in the constructor, so every instance encodes through it.
    companion object {
        /**
         * Declared LENGTH_DELIMITED because a message is always framed with a byte-length prefix
         * when it is nested. The typeUrl is the name used when packing this message into a
         * protobuf Any, and identity is null because a message type has no default value to omit.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraStateInfo> = object : ProtoAdapter<FCCameraStateInfo>(
            fieldEncoding = FieldEncoding.LENGTH_DELIMITED,
            type = FCCameraStateInfo::class,
            typeUrl = "type.googleapis.com/insta360.messages.FCCameraStateInfo",
            syntax = Syntax.PROTO_3,
            identity = null,
            sourceFile = "camera_state_info.proto"
        ) {
            // Must apply exactly the same skip conditions as encode. A parent message writes this
            // number as the length prefix, so any mismatch would corrupt the framing of everything
            // that follows.
            override fun encodedSize(value: FCCameraStateInfo): Int {
                // Starts from the raw unknown-field bytes, because encode appends them unchanged.
                var size = value.unknownFields.size
                // Enum tag 1 has key byte (1<<3)|0 = 8 on the wire, so a non-default partition
                // usually costs 1 byte for the key plus the varint size of the enum's number.
                if (value.current_storage_partition != FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN) {
                    size += FCCameraStoragePartitionType.ADAPTER.encodedSizeWithTag(1, value.current_storage_partition)
                }
                if (value.sd_storage != null) {
                    size += FCCameraStorageInfo.ADAPTER.encodedSizeWithTag(2, value.sd_storage)
                }
                if (value.internal_storage != null) {
                    size += FCCameraStorageInfo.ADAPTER.encodedSizeWithTag(3, value.internal_storage)
                }
                if (value.current_mode != FCCameraMode.CAMERA_MODE_UNKNOWN) {
                    size += FCCameraMode.ADAPTER.encodedSizeWithTag(4, value.current_mode)
                }
                if (value.main_record_stream_info != null) {
                    size += FCCameraMainRecordStreamInfo.ADAPTER.encodedSizeWithTag(5, value.main_record_stream_info)
                }
                if (value.jpeg_capture_stream_status_info != null) {
                    size += FCCameraJpegCaptureStreamStatusInfo.ADAPTER.encodedSizeWithTag(6, value.jpeg_capture_stream_status_info)
                }
                if (value.dng_capture_stream_status_info != null) {
                    size += FCCameraDngCaptureStreamStatusInfo.ADAPTER.encodedSizeWithTag(7, value.dng_capture_stream_status_info)
                }
                if (value.system_info != null) {
                    size += FCCameraSystemInfo.ADAPTER.encodedSizeWithTag(8, value.system_info)
                }
                if (value.camera_3a_params != null) {
                    size += FCCamera3AParams.ADAPTER.encodedSizeWithTag(9, value.camera_3a_params)
                }
                if (value.camera_type != null) {
                    size += FCCameraTypeInfo.ADAPTER.encodedSizeWithTag(10, value.camera_type)
                }
                // Worked example: tag 11 with varint wire type gives key (11<<3)|0 = 88, one byte.
                // A revision of 300 encodes as a 2-byte varint, so this adds 3 bytes. A negative
                // Long, read as a large unsigned value, takes 10 bytes.
                if (value.fcc_config_revision != 0L) {
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(11, value.fcc_config_revision)
                }
                return size
            }

            // Writes the fields in ascending tag order and skips every default, so an all-default
            // message with no unknown fields encodes to zero bytes.
            override fun encode(writer: ProtoWriter, value: FCCameraStateInfo) {
                if (value.current_storage_partition != FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN) {
                    FCCameraStoragePartitionType.ADAPTER.encodeWithTag(writer, 1, value.current_storage_partition)
                }
                if (value.sd_storage != null) {
                    FCCameraStorageInfo.ADAPTER.encodeWithTag(writer, 2, value.sd_storage)
                }
                if (value.internal_storage != null) {
                    FCCameraStorageInfo.ADAPTER.encodeWithTag(writer, 3, value.internal_storage)
                }
                if (value.current_mode != FCCameraMode.CAMERA_MODE_UNKNOWN) {
                    FCCameraMode.ADAPTER.encodeWithTag(writer, 4, value.current_mode)
                }
                if (value.main_record_stream_info != null) {
                    FCCameraMainRecordStreamInfo.ADAPTER.encodeWithTag(writer, 5, value.main_record_stream_info)
                }
                if (value.jpeg_capture_stream_status_info != null) {
                    FCCameraJpegCaptureStreamStatusInfo.ADAPTER.encodeWithTag(writer, 6, value.jpeg_capture_stream_status_info)
                }
                if (value.dng_capture_stream_status_info != null) {
                    FCCameraDngCaptureStreamStatusInfo.ADAPTER.encodeWithTag(writer, 7, value.dng_capture_stream_status_info)
                }
                if (value.system_info != null) {
                    FCCameraSystemInfo.ADAPTER.encodeWithTag(writer, 8, value.system_info)
                }
                if (value.camera_3a_params != null) {
                    FCCamera3AParams.ADAPTER.encodeWithTag(writer, 9, value.camera_3a_params)
                }
                if (value.camera_type != null) {
                    FCCameraTypeInfo.ADAPTER.encodeWithTag(writer, 10, value.camera_type)
                }
                if (value.fcc_config_revision != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(writer, 11, value.fcc_config_revision)
                }
                // Unknown fields go last and unchanged, so bytes this class did not understand
                // survive a decode and re-encode cycle.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer needs the fields in descending tag order, unknown fields first.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraStateInfo) {
                // Because the writer fills its output from the back, this order yields the same
                // byte sequence as the forward encode above. Field and condition changes must be
                // made in both methods.
                writer.writeBytes(value.unknownFields)
                // The same non-zero test as in encodedSize and the forward encode keeps all three
                // in agreement about whether tag 11 is present.
                if (value.fcc_config_revision != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(writer, 11, value.fcc_config_revision)
                }
                if (value.camera_type != null) {
                    FCCameraTypeInfo.ADAPTER.encodeWithTag(writer, 10, value.camera_type)
                }
                if (value.camera_3a_params != null) {
                    FCCamera3AParams.ADAPTER.encodeWithTag(writer, 9, value.camera_3a_params)
                }
                if (value.system_info != null) {
                    FCCameraSystemInfo.ADAPTER.encodeWithTag(writer, 8, value.system_info)
                }
                if (value.dng_capture_stream_status_info != null) {
                    FCCameraDngCaptureStreamStatusInfo.ADAPTER.encodeWithTag(writer, 7, value.dng_capture_stream_status_info)
                }
                if (value.jpeg_capture_stream_status_info != null) {
                    FCCameraJpegCaptureStreamStatusInfo.ADAPTER.encodeWithTag(writer, 6, value.jpeg_capture_stream_status_info)
                }
                if (value.main_record_stream_info != null) {
                    FCCameraMainRecordStreamInfo.ADAPTER.encodeWithTag(writer, 5, value.main_record_stream_info)
                }
                if (value.current_mode != FCCameraMode.CAMERA_MODE_UNKNOWN) {
                    FCCameraMode.ADAPTER.encodeWithTag(writer, 4, value.current_mode)
                }
                if (value.internal_storage != null) {
                    FCCameraStorageInfo.ADAPTER.encodeWithTag(writer, 3, value.internal_storage)
                }
                if (value.sd_storage != null) {
                    FCCameraStorageInfo.ADAPTER.encodeWithTag(writer, 2, value.sd_storage)
                }
                if (value.current_storage_partition != FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN) {
                    FCCameraStoragePartitionType.ADAPTER.encodeWithTag(writer, 1, value.current_storage_partition)
                }
            }

            // Starts every local at the constructor default, so fields absent from the input end
            // up at their defaults. This matches how the encoder omits them.
            override fun decode(reader: ProtoReader): FCCameraStateInfo {
                var currentStoragePartition = FCCameraStoragePartitionType.STORAGE_PARTITION_UNKNOWN
                var sdStorage: FCCameraStorageInfo? = null
                var internalStorage: FCCameraStorageInfo? = null
                var currentMode = FCCameraMode.CAMERA_MODE_UNKNOWN
                var mainRecordStreamInfo: FCCameraMainRecordStreamInfo? = null
                var jpegCaptureStreamStatusInfo: FCCameraJpegCaptureStreamStatusInfo? = null
                var dngCaptureStreamStatusInfo: FCCameraDngCaptureStreamStatusInfo? = null
                var systemInfo: FCCameraSystemInfo? = null
                var camera3aParams: FCCamera3AParams? = null
                var cameraType: FCCameraTypeInfo? = null
                var fccConfigRevision = 0L
                // The token returned by beginMessage must be handed to
                // endMessageAndGetUnknownFields at the end. It bounds this message's bytes within
                // a nested stream and collects the skipped fields.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up. If a tag occurs
                    // more than once, the value read last wins, because each branch simply
                    // overwrites its local.
                    when (val fieldTag = reader.nextTag()) {
                        -1 -> break
                        // Enum fields are wrapped in try/catch because the peer may send a number
                        // that this enum does not define. Message fields need no such guard.
                        1 -> {
                            try {
                                // If the catch below runs, currentStoragePartition keeps its
                                // previous value, which is STORAGE_PARTITION_UNKNOWN when the tag
                                // appears only once.
                                currentStoragePartition = FCCameraStoragePartitionType.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // Unknown enum values are kept as unknown fields.
                                reader.addUnknownField(fieldTag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        }
                        // Tags 2 and 3 share the FCCameraStorageInfo adapter, and only the tag
                        // number decides whether the SD or the internal slot is filled.
                        2 -> sdStorage = FCCameraStorageInfo.ADAPTER.decode(reader)
                        3 -> internalStorage = FCCameraStorageInfo.ADAPTER.decode(reader)
                        4 -> {
                            try {
                                currentMode = FCCameraMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // Same handling as tag 1. currentMode stays at its prior value,
                                // and the raw number is re-emitted under tag 4 when the message is
                                // encoded again.
                                reader.addUnknownField(fieldTag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        }
                        5 -> mainRecordStreamInfo = FCCameraMainRecordStreamInfo.ADAPTER.decode(reader)
                        6 -> jpegCaptureStreamStatusInfo = FCCameraJpegCaptureStreamStatusInfo.ADAPTER.decode(reader)
                        7 -> dngCaptureStreamStatusInfo = FCCameraDngCaptureStreamStatusInfo.ADAPTER.decode(reader)
                        8 -> systemInfo = FCCameraSystemInfo.ADAPTER.decode(reader)
                        9 -> camera3aParams = FCCamera3AParams.ADAPTER.decode(reader)
                        10 -> cameraType = FCCameraTypeInfo.ADAPTER.decode(reader)
                        // Reads the raw 64-bit varint into a Long, so unsigned values above
                        // Long.MAX_VALUE become negative, consistent with how they are encoded.
                        11 -> fccConfigRevision = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(fieldTag)
                    }
                }
                // The unknown bytes gathered under the token become this instance's unknownFields.
                // Tags other than 1 to 11 therefore reappear at the end when the message is
                // re-encoded.
                return FCCameraStateInfo(
                    current_storage_partition = currentStoragePartition,
                    sd_storage = sdStorage,
                    internal_storage = internalStorage,
                    current_mode = currentMode,
                    main_record_stream_info = mainRecordStreamInfo,
                    jpeg_capture_stream_status_info = jpegCaptureStreamStatusInfo,
                    dng_capture_stream_status_info = dngCaptureStreamStatusInfo,
                    system_info = systemInfo,
                    camera_3a_params = camera3aParams,
                    camera_type = cameraType,
                    fcc_config_revision = fccConfigRevision,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Produces a copy meant to be safe to log or display. Each present sub-message is
            // redacted by its own adapter, and all unknown-field bytes are discarded.
            override fun redact(value: FCCameraStateInfo): FCCameraStateInfo {
                // Enum fields and fcc_config_revision are passed through unchanged, and null
                // sub-messages stay null through ?.let. Only nested content and unknown bytes are
                // affected.
                return value.copy(
                    sd_storage = value.sd_storage?.let { FCCameraStorageInfo.ADAPTER.redact(it) },
                    internal_storage = value.internal_storage?.let { FCCameraStorageInfo.ADAPTER.redact(it) },
                    main_record_stream_info = value.main_record_stream_info?.let { FCCameraMainRecordStreamInfo.ADAPTER.redact(it) },
                    jpeg_capture_stream_status_info = value.jpeg_capture_stream_status_info?.let { FCCameraJpegCaptureStreamStatusInfo.ADAPTER.redact(it) },
                    dng_capture_stream_status_info = value.dng_capture_stream_status_info?.let { FCCameraDngCaptureStreamStatusInfo.ADAPTER.redact(it) },
                    system_info = value.system_info?.let { FCCameraSystemInfo.ADAPTER.redact(it) },
                    camera_3a_params = value.camera_3a_params?.let { FCCamera3AParams.ADAPTER.redact(it) },
                    camera_type = value.camera_type?.let { FCCameraTypeInfo.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
        /**
         * Fixed value used by Java serialization of instances, whose base Message type is
         * Serializable.
         */
        private const val serialVersionUID: Long = 0L
    }
}
