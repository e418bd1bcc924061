// Stand-in for a USB printer, a device that is not rebuilt here: a device put on Robolectric's
// UsbManager with permission granted, and a shadow of UsbDeviceConnection that keeps what
// bulkTransfer sends (Robolectric's own writes it into a pipe that nobody reads).
package expo.modules.posprinter.devices

import android.app.Application
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class UsbPrinter : ShadowUsbDeviceConnection() {

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    if (refusing) return -1
    received.write(buffer, offset, length)
    return length
  }

  companion object {
    val received = ByteArrayOutputStream()
    /** When set, each bulk transfer fails with -1. */
    var refusing = false
    /** Devices plugged in so far: like Linux, each plug gets the next device number. */
    private var plugged = 0

    /**
     * Attaches a device whose one interface, of [interfaceClass], has one bulk endpoint at
     * [endpointAddress] (0x01 is OUT, 0x81 IN), and forgets what earlier devices received.
     */
    fun attach(app: Application, interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER, endpointAddress: Int = 0x01) {
      received.reset()
      refusing = false
      val usb = app.getSystemService(UsbManager::class.java)!!
      val iface = UsbInterface(0, 0, null, interfaceClass, 0, 0)
      iface.setEndpoints(arrayOf(UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
      val config = UsbConfiguration(1, null, 0, 0)
      config.setInterfaces(arrayOf(iface))
      val name = "/dev/bus/usb/001/${++plugged}"
      val device = UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, null, null, "1.0", arrayOf(config), null,
        false, false, false, false, false).build(IUsbSerialReader.Default())
      shadowOf(usb).addOrUpdateUsbDevice(device, true)
    }
  }
}
