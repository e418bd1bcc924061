/*
 * Carries a message; the module's print throws it when no printer is connected.
 */
package expo.modules.posprinter

class PrinterException(message: String) : Exception(message)
