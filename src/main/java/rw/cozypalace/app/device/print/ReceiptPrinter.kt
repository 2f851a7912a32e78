package rw.cozypalace.app.device.print

/**
 * A thermal receipt printer, reached however this device reaches one.
 */
interface ReceiptPrinter {

    /** A short name for the kind of printer, such as "sunmi". */
    val kind: String

    /** Whether a print right now would come out on paper. */
    fun status(): PrintOutcome

    /** Print a receipt written as device-independent lines. */
    fun print(lines: List<PrintLine>): PrintOutcome

    /** Print an already-encoded receipt. */
    fun printRaw(bytes: ByteArray): PrintOutcome
}
