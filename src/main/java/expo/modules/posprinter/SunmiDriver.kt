/*
 * Drives the built-in printer through the Sunmi SDK. `connect` binds through `InnerPrinterManager`
 * and waits up to 3 seconds for `onConnected` to store the service, then asks whether a printer is
 * present. `print` does not bind by itself and needs that stored service. It checks the printer
 * state, sends the raw bytes, waits up to 8 seconds for a result callback and throws any reported
 * error.
 */
package expo.modules.posprinter

import android.content.Context
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sunmi built-in printer, driven through the Sunmi SDK. Reads the paper
 * width reported by the printer.
 */
internal class SunmiDriver(private val context: Context) : Driver {

  override val kind = "sunmi"

  /**
   * Written by the SDK callbacks on another thread, and cleared on disconnect.
   */
  @Volatile private var service: SunmiPrinterService? = null

  override fun connect(): Boolean {
    // A bind happens only when no service is held; `hasPrinter` is asked on every call.
    if (service == null) {
      val latch = CountDownLatch(1)
      val bound = InnerPrinterManager.getInstance()
        .bindService(context, object : InnerPrinterCallback() {
          override fun onConnected(s: SunmiPrinterService) { service = s; latch.countDown() }
          override fun onDisconnected() { service = null }
        })
      if (!bound) return false
      // A timeout is not reported here; it shows up as a null service below.
      latch.await(3, TimeUnit.SECONDS)
    }
    val s = service ?: return false
    return InnerPrinterManager.getInstance().hasPrinter(s)
  }

  // Paper size 1 is 58 mm, 2 is 80 mm.
  override fun paperWidth(): Int? = when (service?.printerPaper) {
    1 -> 58
    2 -> 80
    else -> null
  }

  override fun print(bytes: ByteArray) {
    // `print` does not bind, so `connect` must have succeeded first.
    val s = service ?: throw PrinterException("The Sunmi printer is not connected")
    // Only these states stop the print, each with its own message; any other value goes on to
    // send.
    when (s.updatePrinterState()) {
      2 -> throw PrinterException("The printer is starting, try again in a moment")
      505 -> throw PrinterException("No printer on this device")
      4 -> throw PrinterException("The printer is out of paper")
      5 -> throw PrinterException("The printer is too hot, wait a moment")
      6 -> throw PrinterException("The printer cover is open")
    }

    val latch = CountDownLatch(1)
    // Set from the callback thread and read only after the latch wait.
    var error: String? = null
    s.sendRAWData(bytes, object : InnerResultCallback() {
      override fun onRunResult(isSuccess: Boolean) {
        if (!isSuccess) error = "The printer refused the receipt"
        latch.countDown()
      }
      override fun onReturnString(result: String?) {}
      override fun onRaiseException(code: Int, msg: String?) {
        error = msg ?: "Printer error $code"
        latch.countDown()
      }
      // Releases the wait without recording an error.
      override fun onPrintResult(code: Int, msg: String?) { latch.countDown() }
    })
    // If no callback arrives within 8 seconds, the method returns without an error.
    latch.await(8, TimeUnit.SECONDS)
    error?.let { throw PrinterException(it) }
  }
}
