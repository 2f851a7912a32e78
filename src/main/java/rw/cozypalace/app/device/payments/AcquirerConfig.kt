/*
 * Converts card amounts between the minor units the till uses and the form a terminal's extras
 * carry, in both directions. amountValue builds the outgoing value and amountMinorOf reads a
 * returned one back. Both use amountFormat and the same zero-decimal currency set, so an amount
 * survives the round trip.
 */
package rw.cozypalace.app.device.payments

/**
 * Describes how a terminal is handed a card sale and how it answers.
 */
data class AcquirerConfig(
    val name: String,
    val action: String,
    val packageName: String?,
    val amountExtra: String,
    val amountFormat: String,
    val currencyExtra: String?,
    val referenceExtra: String?,
    val resultStatusExtra: String,
    val approvedValues: List<String>,
    val last4Extra: String?,
    val approvalCodeExtra: String?,
    val entryModeExtra: String?,
    // Optional extras naming the amount actually charged and the card scheme; null when the
    // terminal reports neither.
    val amountResultExtra: String? = null,
    val schemeExtra: String? = null,
) {
    /** The amount as this terminal expects it in the handover extra. */
    fun amountValue(amountMinor: Long, currency: String): Any {
        // Any format other than "major_string" hands over the raw minor-unit Long.
        if (amountFormat != "major_string") return amountMinor
        // Zero-decimal currencies carry whole units, so the minor amount is already the major one.
        if (currency.uppercase() in ZERO_DECIMAL) return "$amountMinor.00"
        // For example, 12345 becomes "123.45" and 5 becomes "0.05".
        return "%d.%02d".format(amountMinor / 100, amountMinor % 100)
    }

    /** Minor units out of whatever a terminal hands back. A malformed or non-positive value
     *  is treated as absent rather than guessed at. */
    fun amountMinorOf(raw: Any?, currency: String): Long? {
        // Commas are stripped, so "1,250.00" reads as 1250.00.
        val text = raw?.toString()?.trim()?.replace(",", "") ?: return null
        if (text.isEmpty()) return null
        if (amountFormat != "major_string") {
            return text.toLongOrNull()?.takeIf { it > 0 }
        }
        // Allows up to 12 whole digits and at most two decimals; a sign, a third decimal or any
        // other text yields null.
        val parsed = Regex("^(\\d{1,12})(?:\\.(\\d{1,2}))?$").matchEntire(text) ?: return null
        val whole = parsed.groupValues[1].toLong()
        // "12.5" pads to 50 cents, and a missing fraction pads to 00.
        val cents = parsed.groupValues[2].padEnd(2, '0').toLong()
        val zeroDecimal = currency.uppercase() in ZERO_DECIMAL
        // Zero-decimal currencies ignore the fraction, so "5000.00" RWF gives 5000, while "12.5"
        // in a two-decimal currency gives 1250.
        val minor = if (zeroDecimal) whole else whole * 100 + cents
        return minor.takeIf { it > 0 }
    }

    companion object {
        private val ZERO_DECIMAL = setOf("RWF", "UGX", "BIF", "JPY", "KRW")
    }
}
