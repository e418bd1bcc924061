// Stand-in for the Senraise print service, a device that is not rebuilt here: a binder that takes
// transaction 1's byte array under the service's interface token, keeps it and answers with no
// exception, or with the exception it is given.
package expo.modules.posprinter.devices

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import expo.modules.posprinter.SenraiseDriver.Companion.PACKAGE
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

class SenraisePrintService(private val error: Exception? = null) : Binder() {

  val received = ByteArrayOutputStream()
  var transactions = 0
    private set

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    if (code != 1) return super.onTransact(code, data, reply, flags)
    data.enforceInterface("$PACKAGE.PrinterInterface")
    received.write(data.createByteArray()!!)
    transactions++
    if (error == null) reply?.writeNoException() else reply?.writeException(error)
    return true
  }

  /** Installs the service app and makes this service the one that binding it reaches. */
  fun install(app: Application) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE })
    val service = ComponentName(PACKAGE, "$PACKAGE.service.PrinterService")
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(service), service, this)
  }
}
