/*
 * Builds a CardOutcome from a terminal's result code and extras map, using the extra names held in
 * an AcquirerConfig. A cancel with no extras is checked first. After that, the status extra
 * decides between approved and declined, and a missing status is reported as failed. An approval
 * also gathers the approval code, last four digits, entry mode, charged amount and card scheme.
 * Each of these is cleaned and becomes null when it cannot be used. The currency argument only
 * affects how the charged amount is read.
 */
package rw.cozypalace.app.device.payments

import java.io.IOException

/**
 * Turns whatever a terminal handed back into [CardOutcome].
 */
object AcquirerResultParser {
    /**
     * These match Android's Activity result codes, so a result code from an activity result
     * compares directly.
     */
    const val RESULT_CANCELED = 0
    const val RESULT_OK = -1

    // Seven or more digits in a row may be an unmasked card number.
    private val LONG_DIGIT_RUN = Regex("\\d{7,}")

    @Throws(IOException::class)
    fun parse(
        config: AcquirerConfig,
        resultCode: Int,
        extras: Map<String, Any?>,
        currency: String = "RWF",
    ): CardOutcome {
        // A cancel code that still carries extras is not short-circuited; it is judged by its
        // status extra like any other result.
        if (resultCode == RESULT_CANCELED && extras.isEmpty()) {
            return CardOutcome("cancelled", "The card payment was cancelled.")
        }
        // A status that is present but blank is not treated as missing; it goes on to the
        // comparison with approvedValues.
        val status = extras[config.resultStatusExtra]?.toString()?.trim()
            ?: return CardOutcome(
                "failed",
                "${config.name} gave no result. Check the terminal slip before trying again.",
            )

        // The match ignores case, so "APPROVED" matches a configured "approved".
        return if (config.approvedValues.any { it.equals(status, ignoreCase = true) }) {
            // The digit-run check runs on letters and digits only, so spaces or dashes cannot
            // split a run: "12 345 678" becomes eight digits and the code is dropped.
            val code = config.approvalCodeExtra
                ?.let { extras[it]?.toString()?.trim()?.takeIf { v -> v.isNotEmpty() } }
                // Dropped when it holds a long digit run that could be a card number.
                ?.takeIf { it.filter { c -> c.isLetterOrDigit() }.let { s -> !LONG_DIGIT_RUN.containsMatchIn(s) } }
            // Keeps only digits and then the last four, so "**** 1234" gives "1234"; fewer than
            // four digits gives null.
            val last4 = config.last4Extra
                ?.let { extras[it]?.toString() }
                ?.filter { it.isDigit() }
                ?.takeLast(4)
                ?.takeIf { it.length == 4 }
            // The approval code is cut to 12 characters, and the scheme keeps only letters and
            // spaces, capped at 20.
            CardOutcome(
                "approved",
                if (code == null) {
                    "${config.name} approved, with no approval code the till can read. " +
                        "A supervisor is told; check the terminal."
                } else {
                    "Approved by ${config.name}."
                },
                last4,
                code?.take(12),
                entryMode(config.entryModeExtra?.let { extras[it] }?.toString()),
                amountMinor = config.amountResultExtra?.let { config.amountMinorOf(extras[it], currency) },
                scheme = config.schemeExtra
                    ?.let { extras[it]?.toString() }
                    ?.filter { it.isLetter() || it == ' ' }
                    ?.trim()
                    ?.take(20)
                    ?.takeIf { it.isNotEmpty() },
            )
        } else {
            // The raw status text is echoed in the decline message.
            CardOutcome("declined", "${config.name} did not approve the payment ($status).")
        }
    }

    /**
     * Maps the terminal's entry-mode text to "phone", "tap", "chip" or "swipe"; null when
     * it is not recognised.
     */
    fun entryMode(raw: String?): String? {
        val mode = raw?.lowercase()?.trim() ?: return null
        // The first matching branch wins, so "mobile contactless" maps to "phone", and "ctls" must
        // match the whole text exactly.
        return when {
            "wallet" in mode || "phone" in mode || "hce" in mode || "mobile" in mode -> "phone"
            "contactless" in mode || "tap" in mode || "nfc" in mode || mode == "ctls" -> "tap"
            "chip" in mode || "icc" in mode || "emv" in mode || "insert" in mode -> "chip"
            "swipe" in mode || "mag" in mode || "msr" in mode -> "swipe"
            else -> null
        }
    }
}
