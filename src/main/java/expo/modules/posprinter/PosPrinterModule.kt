package expo.modules.posprinter

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** The module that Expo loads: connects to the device's printer and prints on it. */
class PosPrinterModule : Module() {

  /** The printer that connect found, used by paperWidth and print. */
  private var driver: Driver? = null

  override fun definition() = ModuleDefinition {
    Name("PosPrinter")

    // Sunmi first, then Senraise when its service app is installed, then USB.
    AsyncFunction("connect") {
      val context = requireNotNull(appContext.reactContext)
      driver = listOfNotNull(
        SunmiDriver(context),
        SenraiseDriver(context).takeIf { SenraiseDriver.installed(context) },
        UsbDriver(context),
      ).firstOrNull { it.connect() }
      driver?.kind
    }

    AsyncFunction("paperWidth") { driver?.paperWidth() }

    AsyncFunction("print") { bytes: ByteArray ->
      (driver ?: throw PrinterException("No printer is connected")).print(bytes)
    }
  }
}
