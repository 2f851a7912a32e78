/*
 * Defines the layout vocabulary a receipt is built from: styled text, two-column pairs,
 * separators, feeds and QR codes, as sealed subclasses that a printer can match exhaustively.
 */
package rw.cozypalace.app.device.print

/**
 * One line of a receipt, in a small device-independent layout model. The
 * same lines are handed to every printer, which encodes them itself.
 */
sealed class PrintLine {
    enum class Align { LEFT, CENTER, RIGHT }

    data class Text(
        val text: String,
        val align: Align = Align.LEFT,
        val bold: Boolean = false,
        val large: Boolean = false,
    ) : PrintLine()

    /**
     * Inside PrintLine this name shadows kotlin.Pair, so code here needing the standard pair must
     * qualify it.
     */
    data class Pair(
        val left: String,
        val right: String,
        val bold: Boolean = false,
    ) : PrintLine()

    /** A separator line. */
    object Rule : PrintLine()

    /** Blank lines fed through the printer. */
    data class Feed(val lines: Int = 1) : PrintLine()

    /** A QR code carrying [data]. */
    data class Qr(val data: String) : PrintLine()
}
