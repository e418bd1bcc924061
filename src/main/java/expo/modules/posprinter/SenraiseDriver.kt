/*
 * Connects to a print service in another package by binding to it and exchanging raw binder
 * transactions. The binding callback stores the binder that `connect` waits up to 3 seconds for,
 * and `print` reads it. `print` connects first when the binder is missing or dead. It then
 * rewrites the ESC/POS bytes from Windows-1252 text to GB18030 with `toGb18030` and sends them in
 * pieces through `call`.
 */
package expo.modules.posprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Senraise printer, driven over the raw binder of its print service. Text is
 * sent as GB18030.
 */
internal class SenraiseDriver(private val context: Context) : Driver {

  override val kind = "senraise"

  /**
   * Set only by the connection callbacks, which run on a different thread from `connect` and
   * `print`; the callbacks clear it when the service drops.
   */
  @Volatile private var binder: IBinder? = null
  /**
   * The latch of the latest `connect` attempt; the callback releases it once the binder arrives.
   */
  @Volatile private var connected: CountDownLatch? = null

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      binder = service
      connected?.countDown()
    }
    override fun onServiceDisconnected(name: ComponentName?) { binder = null }
  }

  override fun connect(): Boolean {
    // A live binder is reused, so repeated prints do not bind again.
    if (binder?.isBinderAlive == true) return true
    val latch = CountDownLatch(1)
    // Stored before `bindService`, so a callback that fires right away still finds the latch.
    connected = latch
    val intent = Intent().setClassName(PACKAGE, "$PACKAGE.service.PrinterService")
    // A `SecurityException` from `bindService` is treated the same as a refused bind.
    val bound = try { context.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
      catch (e: SecurityException) { false }
    if (!bound) return false
    // The await result is ignored: success is judged only by whether the binder was set, so a
    // timeout returns false.
    latch.await(3, TimeUnit.SECONDS)
    return binder != null
  }

  // The paper width is not reported.
  override fun paperWidth(): Int? = null

  override fun print(bytes: ByteArray) {
    if (binder?.isBinderAlive != true && !connect()) {
      throw PrinterException("The printer did not answer")
    }
    // Read again into a local, because a disconnect can clear the field between the check above
    // and its use.
    val service = binder ?: throw PrinterException("The printer did not answer")
    val data = toGb18030(bytes)
    Log.i(TAG, "printEpson ${data.size} bytes")
    // Sent in pieces of at most CHUNK bytes, one transaction each.
    var position = 0
    while (position < data.size) {
      val length = minOf(CHUNK, data.size - position)
      // Example: 150000 bytes go out as 65536, 65536 and 18928 bytes, in that order.
      call(service, PRINT_EPSON) { it.writeByteArray(data, position, length) }
      position += length
    }
  }

  /**
   * Writes the interface token, then the payload, and transacts synchronously (flags 0).
   * `readException` rethrows any exception the service put in the reply. Both parcels are recycled
   * in `finally`, even when the call throws.
   */
  private fun call(service: IBinder, code: Int, write: (Parcel) -> Unit) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken(DESCRIPTOR)
      write(data)
      service.transact(code, data, reply, 0)
      reply.readException()
    } finally {
      reply.recycle()
      data.recycle()
    }
  }

  companion object {
    const val PACKAGE = "recieptservice.com.recieptservice"
    private const val DESCRIPTOR = "$PACKAGE.PrinterInterface"
    private const val PRINT_EPSON = 1
    private const val CHUNK = 65536
    private const val TAG = "PosPrinter"
    private val GB18030: Charset = Charset.forName("GB18030")
    private val CP1252: Charset = Charset.forName("windows-1252")

    /**
     * Any failure of the lookup, not just a missing package, gives false.
     */
    fun installed(context: Context): Boolean = try {
      context.packageManager.getPackageInfo(PACKAGE, 0)
      true
    } catch (e: Exception) { false }

    // Drops ESC t (code page select) commands and re-encodes each run of
    // non-ASCII bytes from Windows-1252 to GB18030.
    fun toGb18030(bytes: ByteArray): ByteArray {
      // The extra 64 bytes of capacity leave room for re-encoded text, which can grow.
      val out = ByteArrayOutputStream(bytes.size + 64)
      var i = 0
      while (i < bytes.size) {
        val b = bytes[i].toInt() and 0xFF
        // ESC t takes three bytes and is skipped only when both following bytes exist. An ESC near
        // the very end is copied as a plain byte.
        if (b == 0x1B && i + 2 < bytes.size && bytes[i + 1] == 't'.code.toByte()) { i += 3; continue }
        if (b < 0x80) { out.write(b); i++; continue }
        val start = i
        // The whole run of high bytes is decoded at once. For example, "A", 0xE9, 0xE8, "B" writes
        // A, then "éè" encoded as GB18030, then B.
        while (i < bytes.size && (bytes[i].toInt() and 0xFF) >= 0x80) i++
        out.write(String(bytes, start, i - start, CP1252).toByteArray(GB18030))
      }
      return out.toByteArray()
    }
  }
}
