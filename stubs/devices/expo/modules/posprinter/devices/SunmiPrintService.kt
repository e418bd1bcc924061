// Stand-in for the Sunmi print service, a device that is not rebuilt here: a binder that is a
// SunmiPrinterService, with the paper size and printer state it is given. It keeps the bytes that
// sendRAWData gets and gives the callback its answer, onRunResult(true) unless told otherwise.
package expo.modules.posprinter.devices

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import com.sunmi.peripheral.printer.InnerPrinterManager.Companion.PACKAGE
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

class SunmiPrintService(
  override val printerPaper: Int,
  private val state: Int = 1,
  private val answer: (InnerResultCallback) -> Unit = { it.onRunResult(true) },
) : Binder(), SunmiPrinterService {

  val received = ByteArrayOutputStream()

  override fun updatePrinterState() = state

  override fun sendRAWData(data: ByteArray, callback: InnerResultCallback) {
    received.write(data)
    answer(callback)
  }

  /** Makes this service the one that binding the Sunmi print service reaches. */
  fun install(app: Application) = shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
    Intent(ACTION).setPackage(PACKAGE), ComponentName(PACKAGE, "$PACKAGE.PrinterService"), this)

  companion object {
    private const val ACTION = "$PACKAGE.IWoyouService"

    /** A device without the Sunmi print service: binding it fails. */
    fun absent(app: Application) = shadowOf(app).declareActionUnbindable(ACTION)
  }
}
