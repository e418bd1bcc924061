/*
 * Checks SenraiseDriver.toGb18030 on one short receipt.
 */
package expo.modules.posprinter

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SenraiseDriverTest {

  @Test fun toGb18030DropsEscTAndReencodesHighBytes() {
    // ESC t 16 is dropped, each 0xE9 becomes A8 A6, and the trailing ESC t without argument stays.
    val receipt = byteArrayOf(0x1B, 't'.code.toByte(), 16, 'C'.code.toByte(), 0xE9.toByte(), 0xE9.toByte(), 0x1B, 't'.code.toByte())
    val expected = byteArrayOf('C'.code.toByte(), 0xA8.toByte(), 0xA6.toByte(), 0xA8.toByte(), 0xA6.toByte(), 0x1B, 't'.code.toByte())
    assertArrayEquals(expected, SenraiseDriver.toGb18030(receipt))
  }
}
