package rw.cozypalace.app.device.print

/**
 * The printer used when none is set up: every call answers that nothing is
 * connected, with [reason].
 */
class NoPrinter(
  private val reason: String = "No printer is set up on this device. Print from the portal instead.",
) : ReceiptPrinter {

  override val kind: String = "none"

  override fun status(): PrintOutcome = PrintOutcome.notConnected(reason)

  override fun print(lines: List<PrintLine>): PrintOutcome = PrintOutcome.notConnected(reason)

  override fun printRaw(bytes: ByteArray): PrintOutcome = PrintOutcome.notConnected(reason)
}
