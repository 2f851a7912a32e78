package rw.cozypalace.app.device.print

/**
 * A printer on the PAX terminal. The PAX SDK is not in this build, so every
 * call answers that nothing is connected and no receipt is printed.
 */
class PaxPrinter : ReceiptPrinter {

  override val kind: String = "pax"

  private val reason =
    "The PAX printer needs the PAX SDK, which is not in this build. Use a network printer, or print from the portal."

  override fun status(): PrintOutcome = PrintOutcome.notConnected(reason)

  override fun print(lines: List<PrintLine>): PrintOutcome = PrintOutcome.notConnected(reason)

  override fun printRaw(bytes: ByteArray): PrintOutcome = PrintOutcome.notConnected(reason)
}
