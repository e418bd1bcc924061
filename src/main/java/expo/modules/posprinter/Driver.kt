package expo.modules.posprinter

/** A printer that the module can connect to and print on. */
internal interface Driver {
  /** The printer's kind, answered to the app by connect. */
  val kind: String

  fun connect(): Boolean

  /** The paper width in mm, or null when the printer does not report it. */
  fun paperWidth(): Int?

  fun print(bytes: ByteArray)
}
