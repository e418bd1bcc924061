/*
 * Prints over USB to the first attached device that has a printer class interface with a bulk OUT
 * endpoint. `connect` finds that device and caches it with its interface and endpoint. `print`
 * calls `connect` and asks the user for permission, waiting up to a minute. It then opens the
 * device, claims the interface and writes the bytes in bulk transfers of up to 4096 bytes, each
 * with a 5 second timeout. The connection is closed whether or not the write succeeds.
 */
package expo.modules.posprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Generic USB printer: the first device with a printer class interface (7)
 * and a bulk OUT endpoint. The paper width is not known over USB.
 */
internal class UsbDriver(private val context: Context) : Driver {

  override val kind = "usb"

  /**
   * Set together with `target` in `connect`; both stay non-null once a printer is found.
   */
  private var device: UsbDevice? = null
  private var target: Pair<UsbInterface, UsbEndpoint>? = null

  private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

  /**
   * Returns at once when permission is already held. Otherwise it waits for any broadcast on the
   * app's own action, or for 60 seconds. It then checks again, so a denial or a timeout gives
   * false.
   */
  private fun askPermission(dev: UsbDevice): Boolean {
    if (usb.hasPermission(dev)) return true
    val action = "${context.packageName}.USB_PRINTER_PERMISSION"
    val latch = CountDownLatch(1)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, intent: Intent) { latch.countDown() }
    }
    // Android 13 and later need an export flag; the receiver is not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, IntentFilter(action))
    }
    try {
      // Android 12 and later need a mutability flag; the intent is mutable so the system can add
      // its result to it.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_MUTABLE
      } else {
        0
      }
      // The permission answer is limited to this app's package.
      val pi = PendingIntent.getBroadcast(
        context,
        0,
        Intent(action).setPackage(context.packageName),
        flags,
      )
      usb.requestPermission(dev, pi)
      latch.await(60, TimeUnit.SECONDS)
    } finally {
      // Unregistered in `finally`, so an interrupted wait does not leave the receiver registered.
      context.unregisterReceiver(receiver)
    }
    return usb.hasPermission(dev)
  }

  /** The printer class interface and its OUT bulk endpoint, if this device has one. */
  private fun printerOf(dev: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    // The first matching interface and endpoint win.
    for (i in 0 until dev.interfaceCount) {
      val ui = dev.getInterface(i)
      if (ui.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
      for (e in 0 until ui.endpointCount) {
        val ep = ui.getEndpoint(e)
        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
          ep.direction == UsbConstants.USB_DIR_OUT) return ui to ep
      }
    }
    return null
  }

  override fun connect(): Boolean {
    // A cached device is kept while it is attached; once unplugged, the printer is looked up again.
    if (device?.let { usb.deviceList.containsKey(it.deviceName) } == true) return true
    // Devices are checked in the map's iteration order; the first one with a printer interface is
    // chosen.
    for (dev in usb.deviceList.values) {
      val t = printerOf(dev) ?: continue
      device = dev
      target = t
      return true
    }
    return false
  }

  override fun paperWidth(): Int? = null

  override fun print(bytes: ByteArray) {
    if (!connect()) throw PrinterException("No USB printer found")
    // Safe to assert here, because a successful `connect` always leaves `device` and `target` set.
    val dev = device!!
    val (iface, endpoint) = target!!
    if (!askPermission(dev)) throw PrinterException("Allow the app to use the printer, then print again")
    val connection = usb.openDevice(dev)
      ?: throw PrinterException("The printer could not be opened")
    try {
      // Passing `true` forces the claim, detaching any kernel driver from the interface.
      if (!connection.claimInterface(iface, true)) {
        throw PrinterException("The printer is busy")
      }
      // Sent in bulk transfers of at most 4 KB.
      var offset = 0
      while (offset < bytes.size) {
        val len = minOf(4096, bytes.size - offset)
        // Example: 10000 bytes go out as 4096, 4096 and 1808. The offset moves by the count
        // actually sent, so a short transfer is resent from where it stopped.
        val sent = connection.bulkTransfer(endpoint, bytes, offset, len, 5000)
        if (sent < 0) throw PrinterException("The printer did not take the receipt")
        offset += sent
      }
      // Released only after a full send; on any error, only `close` in `finally` runs.
      connection.releaseInterface(iface)
    } finally {
      connection.close()
    }
  }
}
