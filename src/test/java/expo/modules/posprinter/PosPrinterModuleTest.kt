/*
 * Loads PosPrinterModule through the test Expo host and calls connect, paperWidth and print by
 * name, as the app does. Each test makes one printer present: SunmiPrintService bound,
 * SenraisePrintService with its package installed, or a UsbPrinter device attached, while
 * SunmiPrintService.absent makes Sunmi binding fail so connect moves on. The bytes each device
 * received are then compared with what print was given. Print must follow connect on the same
 * module, because print uses the driver that connect stored.
 */
package expo.modules.posprinter

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import expo.modules.kotlin.AppContext
import expo.modules.posprinter.devices.SenraisePrintService
import expo.modules.posprinter.devices.SunmiPrintService
import expo.modules.posprinter.devices.UsbPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job through the module, as the app calls it, with the printers' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PosPrinterModuleTest {

  private val app = RuntimeEnvironment.getApplication()
  /**
   * Index i becomes i.toByte(), wrapping every 256, so all byte values occur; index 200 gives -56.
   */
  private val receipt = ByteArray(5000) { it.toByte() }

  /** Loads the module as Expo does. */
  private fun module() = PosPrinterModule().apply { appContext = AppContext(app) }.definition()

  /** Connects a newly loaded module and answers the message of what its print throws. */
  private fun printError(): String? {
    // A new module is needed each time, so its connect reaches the service installed last.
    val module = module()
    module.call("connect")
    return assertThrows(Exception::class.java) { module.call("print", receipt) }.message
  }

  @Test fun sunmiPrintsTheReceiptAsItIs() {
    val service = SunmiPrintService(1).also { it.install(app) }
    val module = module()
    assertEquals("sunmi", module.call("connect"))
    // printerPaper 1 is expected to come back as 58 mm.
    assertEquals(58, module.call("paperWidth"))
    module.call("print", receipt)
    assertArrayEquals(receipt, service.received.toByteArray())
  }

  @Test fun sunmiStatesAndErrorsAreThrown() {
    // Connect still succeeds in state 4, but print throws before sending anything.
    val outOfPaper = SunmiPrintService(1, state = 4).also { it.install(app) }
    assertEquals("The printer is out of paper", printError())
    assertEquals(0, outOfPaper.received.size())
    SunmiPrintService(1) { it.onRaiseException(-1, "Paper jam") }.install(app)
    assertEquals("Paper jam", printError())
    // State 505 means no printer, and no Senraise package or USB device exists here, so connect
    // answers null.
    SunmiPrintService(1, state = 505).install(app)
    assertNull(module().call("connect"))
  }

  @Test fun senraiseOnlyWhenInstalledPrintsGb18030InPieces() {
    SunmiPrintService.absent(app)
    val service = SenraisePrintService().also { it.install(app) }
    // The binding stays reachable, but with the package gone the Senraise driver is not even
    // tried.
    shadowOf(app.packageManager).removePackage(SenraiseDriver.PACKAGE)
    assertNull(module().call("connect"))
    service.install(app)
    val module = module()
    assertEquals("senraise", module.call("connect"))
    assertNull(module.call("paperWidth"))
    // Each copy is 5 bytes in windows-1252 and 6 in GB18030, so 75000 bytes go in and 90000 must
    // come out.
    val text = "Caf\u00e9\n".repeat(15000)
    module.call("print", text.toByteArray(charset("windows-1252")))
    assertArrayEquals(text.toByteArray(charset("GB18030")), service.received.toByteArray())
    assertTrue(service.transactions > 1)
  }

  @Test fun senraiseErrorReachesTheCaller() {
    SunmiPrintService.absent(app)
    SenraisePrintService(IllegalStateException("Paper jam")).install(app)
    assertEquals("Paper jam", printError())
  }

  @Test fun usbPrintsTheReceiptWhole() {
    SunmiPrintService.absent(app)
    UsbPrinter.attach(app)
    val module = module()
    assertEquals("usb", module.call("connect"))
    module.call("print", receipt)
    assertArrayEquals(receipt, UsbPrinter.received.toByteArray())
    // Unplugged and plugged back in, the printer is found again under its new name.
    val usb = app.getSystemService(UsbManager::class.java)!!
    shadowOf(usb).removeUsbDevice(usb.deviceList.values.single())
    // Attach empties received, so the next assertion sees only the second print.
    UsbPrinter.attach(app)
    module.call("print", receipt)
    assertArrayEquals(receipt, UsbPrinter.received.toByteArray())
  }

  @Test fun usbPassesOverOtherDevicesAndThrowsAFailedTransfer() {
    SunmiPrintService.absent(app)
    UsbPrinter.attach(app, interfaceClass = UsbConstants.USB_CLASS_MASS_STORAGE)
    UsbPrinter.attach(app, endpointAddress = 0x81)
    // Neither a mass-storage interface nor an IN endpoint is taken as a printer.
    assertNull(module().call("connect"))
    UsbPrinter.attach(app)
    // Set after attach, since attach clears it.
    UsbPrinter.refusing = true
    assertEquals("The printer did not take the receipt", printError())
  }

  @Test fun withoutPrinterConnectIsNullAndPrintThrows() {
    SunmiPrintService.absent(app)
    val module = module()
    assertNull(module.call("connect"))
    assertThrows(PrinterException::class.java) { module.call("print", receipt) }
  }
}
