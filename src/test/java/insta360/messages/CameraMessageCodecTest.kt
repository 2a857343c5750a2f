package insta360.messages

import java.io.IOException
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraMessageCodecTest {

  /** The SDK writes each request with its ADAPTER and reads each answer back the same way. */
  @Test
  fun requestsAndAnswersSurviveTheWire() {
    val takePicture = TakePicture(
      mode = TakePicture.Mode.AEB,
      extra_metadata = ExtraMetadata("0a03616263".decodeHex()),
      aeb_ev_bias = listOf(-2, 0, 2),
      trigger_source = TriggerSource.TRIGGER_SOURCE_BOX_Q_BUTTON
    )
    assertEquals(takePicture, TakePicture.ADAPTER.decode(TakePicture.ADAPTER.encode(takePicture)))

    val answer = GetOptionsResp(
      option_types = listOf(OptionType.BATTERY_INFO, OptionType.STORAGE_STATE),
      value_ = Options("1005".decodeHex())
    )
    val decoded = GetOptionsResp.ADAPTER.decode(answer.encode())
    assertEquals(answer, decoded)
    assertEquals(listOf(OptionType.BATTERY_INFO, OptionType.STORAGE_STATE), decoded.option_types)
    // Options declares no field, so the option values it carries come back as the same bytes.
    assertEquals("1005".decodeHex(), decoded.value_!!.unknownFields)
  }

  /** Proto3 defaults are not written; numbers and tags this build doesn't know are kept and sent on. */
  @Test
  fun defaultsAreOmittedAndUnknownValuesKept() {
    assertEquals(0, StartCapture().encode().size)

    // tag 1 (mode) = 999, no such CaptureMode; tag 15 = "x", a field StartCapture doesn't declare
    val wire = "08e7077a0178".decodeHex()
    val decoded = StartCapture.ADAPTER.decode(wire)
    assertEquals(CaptureMode.Capture_MODE_UNKNOWN, decoded.mode)
    assertEquals(wire, decoded.encodeByteString())
    assertEquals(ByteString.EMPTY, StartCapture.ADAPTER.redact(decoded).unknownFields)
  }

  /** index_range and time_range share the one-of "Range": a message may carry only one. */
  @Test
  fun oneOfTakesOneMember() {
    val index = GetFileExtra.GyroOptions.IndexRange(start = 3, count = 10)
    val time = GetFileExtra.GyroOptions.TimeRange(start = 1, duration = 2)
    assertThrows(IllegalArgumentException::class.java) { GetFileExtra.GyroOptions(index, time) }

    val both = Buffer().write(GetFileExtra.GyroOptions(index_range = index).encode())
      .write(GetFileExtra.GyroOptions(time_range = time).encode()).readByteArray()
    assertThrows(IllegalArgumentException::class.java) { GetFileExtra.GyroOptions.ADAPTER.decode(both) }
    val one = GetFileExtra.GyroOptions(index_range = index)
    assertArrayEquals(one.encode(), GetFileExtra.GyroOptions.ADAPTER.decode(one.encode()).encode())
  }

  /** A cut-off answer is refused rather than read as a shorter message. */
  @Test
  fun truncatedInputIsRejected() {
    val bytes = TakePicture(aeb_ev_bias = listOf(-2, 0, 2), selfTimer = 300).encode()
    assertThrows(IOException::class.java) {
      TakePicture.ADAPTER.decode(bytes.copyOf(bytes.size - 1))
    }
  }
}
