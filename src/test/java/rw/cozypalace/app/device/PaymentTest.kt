package rw.cozypalace.app.device

import android.app.Activity
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rw.cozypalace.app.WebLayer

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val acme = """{"name":"Acme","action":"com.acme.PAY","packageName":"com.acme","amountExtra":"amount",
        "amountFormat":"major_string","currencyExtra":"currency","referenceExtra":"ref","resultStatusExtra":"status",
        "approvedValues":["APPROVED"],"last4Extra":"card","approvalCodeExtra":"code","entryModeExtra":"mode",
        "amountResultExtra":"charged","schemeExtra":"scheme"}"""
    private val app = WebLayer()

    private fun pay(acquirer: String = acme, amountMinor: Long = 125000): String =
        app.send("startCardPayment", """{"acquirer":$acquirer,"amountMinor":$amountMinor,"currency":"RWF","reference":"T12-0042"}""")

    /** Pays, answers as the payment app with [resultCode] and [extras], and gives the plugin's answer. */
    private fun payAndAnswer(resultCode: Int, extras: Intent?): JSONObject {
        val id = pay()
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, resultCode, extras)
        app.idle()
        return app.answer(id).getJSONObject("data")
    }

    @Test
    fun startCardPaymentHandsTheAmountToThePaymentAppAndReadsItsApproval() {
        val id = pay()
        val launched = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals("com.acme.PAY", launched.action)
        assertEquals("com.acme", launched.`package`)
        assertEquals("125000.00", launched.getStringExtra("amount"))
        assertEquals("RWF", launched.getStringExtra("currency"))
        assertEquals("T12-0042", launched.getStringExtra("ref"))
        val approval = Intent().putExtra("status", "approved").putExtra("card", "**** **** 4242").putExtra("code", "A1B2C3")
            .putExtra("mode", "Contactless").putExtra("charged", "125,000.00").putExtra("scheme", "VISA")
        shadowOf(app.activity).receiveResult(launched, Activity.RESULT_OK, approval)
        app.idle()
        val data = app.answer(id).getJSONObject("data")
        assertEquals("approved", data.getString("status"))
        assertEquals("4242", data.getString("last4"))
        assertEquals("A1B2C3", data.getString("approvalCode"))
        assertEquals("tap", data.getString("entryMode"))
        assertEquals(125000L, data.getLong("amountMinor"))
        assertEquals("VISA", data.getString("scheme"))
    }

    @Test
    fun thePaymentAppsOtherAnswers() {
        val declined = payAndAnswer(Activity.RESULT_OK, Intent().putExtra("status", "DECLINED_51"))
        assertEquals("declined", declined.getString("status"))
        assertTrue(declined.getString("message").contains("DECLINED_51"))
        assertEquals("cancelled", payAndAnswer(Activity.RESULT_CANCELED, null).getString("status"))
        assertEquals("failed", payAndAnswer(Activity.RESULT_OK, Intent().putExtra("card", "4242")).getString("status"))
    }

    @Test
    fun startCardPaymentWithoutAnAcquirerAnAmountOrAnApp() {
        assertEquals("not_configured", app.answer(app.send("startCardPayment", """{"amountMinor":100}""")).getJSONObject("data").getString("status"))
        val noApproved = JSONObject(acme).apply { remove("approvedValues") }.toString()
        assertEquals("not_configured", app.answer(pay(noApproved)).getJSONObject("data").getString("status"))
        assertEquals("failed", app.answer(pay(amountMinor = 0)).getJSONObject("data").getString("status"))
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        shadowOf(app.activity.application).checkActivities(true)
        val noApp = app.answer(pay()).getJSONObject("data")
        assertEquals("not_configured", noApp.getString("status"))
        assertTrue(noApp.getString("message").startsWith("Acme"))
    }
}
