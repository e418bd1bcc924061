// Stand-in for the Sunmi printer SDK (com.sunmi.peripheral.printer), which no registry here
// serves: only the members that SunmiDriver calls. It binds the Sunmi print service for real; the
// bound binder is itself the SunmiPrinterService.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

interface SunmiPrinterService {
  /** 1 for 58 mm paper, 2 for 80 mm. */
  val printerPaper: Int
  fun updatePrinterState(): Int
  fun sendRAWData(data: ByteArray, callback: InnerResultCallback)
}

abstract class InnerPrinterCallback {
  abstract fun onConnected(service: SunmiPrinterService)
  abstract fun onDisconnected()
}

abstract class InnerResultCallback {
  abstract fun onRunResult(isSuccess: Boolean)
  abstract fun onReturnString(result: String?)
  abstract fun onRaiseException(code: Int, msg: String?)
  abstract fun onPrintResult(code: Int, msg: String?)
}

class InnerPrinterManager private constructor() {

  fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
    val intent = Intent("$PACKAGE.IWoyouService").setPackage(PACKAGE)
    return context.bindService(intent, object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        callback.onConnected(service as SunmiPrinterService)
      }
      override fun onServiceDisconnected(name: ComponentName?) { callback.onDisconnected() }
    }, Context.BIND_AUTO_CREATE)
  }

  /** State 505 means that the device has no printer. */
  fun hasPrinter(service: SunmiPrinterService): Boolean = service.updatePrinterState() != 505

  companion object {
    const val PACKAGE = "woyou.aidlservice.jiuiv5"
    private val instance = InnerPrinterManager()

    @JvmStatic fun getInstance() = instance
  }
}
