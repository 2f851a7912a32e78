package rw.cozypalace.app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rw.cozypalace.app.device.payments.AcquirerConfig
import rw.cozypalace.app.device.payments.AcquirerResultParser

class AcquirerRulesTest {
    private fun config(amountFormat: String) = AcquirerConfig(
        "Acme", "com.acme.PAY", null, "amount", amountFormat, null, null, "status", listOf("APPROVED"),
        "card", "code", "mode",
    )

    @Test
    fun amountsGoOutAndComeBackInTheTerminalsForm() {
        val major = config("major_string")
        assertEquals("125000.00", major.amountValue(125000, "rwf"))
        assertEquals("123.45", major.amountValue(12345, "USD"))
        assertEquals("0.05", major.amountValue(5, "USD"))
        assertEquals(12345L, config("minor").amountValue(12345, "USD"))
        assertEquals(5000L, major.amountMinorOf("5000.00", "RWF"))
        assertEquals(125050L, major.amountMinorOf("1,250.5", "USD"))
        assertEquals(12345L, config("minor").amountMinorOf(" 12345 ", "USD"))
        for (bad in listOf("12.345", "-5", "abc", "0.00", "")) assertNull(bad, major.amountMinorOf(bad, "USD"))
        assertNull(config("minor").amountMinorOf("12.50", "USD"))
    }

    @Test
    fun anApprovalKeepsOnlyWhatIsSafeAndReadable() {
        val outcome = AcquirerResultParser.parse(
            config("minor"), AcquirerResultParser.RESULT_OK,
            mapOf("status" to "approved", "code" to "12 345 678", "card" to "**42", "mode" to "chip"),
        )
        assertEquals("approved", outcome.status)
        assertNull(outcome.approvalCode)
        assertNull(outcome.last4)
        assertEquals("chip", outcome.entryMode)
    }

    @Test
    fun entryModeMapsTheTerminalsWords() {
        val modes = mapOf(
            "Mobile contactless" to "phone", "Google Wallet" to "phone", "CTLS" to "tap", "NFC tap" to "tap",
            "EMV chip" to "chip", "Inserted" to "chip", "MSR swipe" to "swipe", "keyed" to null, null to null,
        )
        for ((raw, mode) in modes) assertEquals(raw, mode, AcquirerResultParser.entryMode(raw))
    }
}
