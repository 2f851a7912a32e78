package rw.cozypalace.app.device.payments

/**
 * What happened when the terminal tried a card payment. [status] says what
 * the screen should do, and [message] says it in words.
 */
data class CardOutcome(
    val status: String,
    val message: String,
    val last4: String? = null,
    val approvalCode: String? = null,
    val entryMode: String? = null,
    val amountMinor: Long? = null,
    val scheme: String? = null,
)
