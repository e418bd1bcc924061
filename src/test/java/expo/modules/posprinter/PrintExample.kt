package expo.modules.posprinter

import expo.modules.kotlin.AppContext
import expo.modules.posprinter.devices.SenraisePrintService
import expo.modules.posprinter.devices.SunmiPrintService
import expo.modules.posprinter.devices.UsbPrinter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: makes the printer named by -Dprinter (sunmi, senraise, usb or none) present through
 * its stand-in, loads PosPrinterModule as Expo does and calls connect, paperWidth and print with
 * the bytes of the file named by -Dreceipt. Run: mvn -q test -Dtest=PrintExample -Dprinter=usb -Dreceipt=FILE
 */
@RunWith(RobolectricTestRunner::class)
class PrintExample {

  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    val printer = System.getProperty("printer")
    if (printer != "sunmi") SunmiPrintService.absent(app)
    val received = when (printer) {
      "sunmi" -> SunmiPrintService(2).also { it.install(app) }.received
      "senraise" -> SenraisePrintService().also { it.install(app) }.received
      "usb" -> UsbPrinter.received.also { UsbPrinter.attach(app) }
      else -> null
    }
    val module = PosPrinterModule().apply { appContext = AppContext(app) }.definition()
    println("connect: ${module.call("connect")}")
    println("paperWidth: ${module.call("paperWidth")}")
    val printed = try {
      module.call("print", File(System.getProperty("receipt")).readBytes())
      received?.toByteArray()?.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { "error: ${e.message}" }
    println("print: $printed")
  }
}
