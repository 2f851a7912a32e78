/*
 * Carries a print or status result as a status code plus a user-facing message; the companion
 * builds the three standard codes.
 */
package rw.cozypalace.app.device.print

/**
 * What happened when we asked a printer to print.
 */
data class PrintOutcome(val status: String, val message: String) {
    companion object {
        fun printed() = PrintOutcome("printed", "Printed.")
        fun notConnected(message: String) = PrintOutcome("not_connected", message)
        fun failed(message: String) = PrintOutcome("failed", message)
    }
}
