package rw.cozypalace.app.device

import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import rw.cozypalace.app.WebLayer
import rw.cozypalace.stubs.NfcTagStandIn

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private val tagId = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte())

    private fun reader(app: WebLayer): ShadowNfcAdapter {
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        return shadowOf(NfcAdapter.getDefaultAdapter(app.activity))
    }

    private fun readTag(message: NdefMessage?): Pair<JSONObject, ShadowNfcAdapter> {
        val app = WebLayer()
        val reader = reader(app).apply { setEnabled(true) }
        val id = app.send("readNfcTag")
        assertTrue(reader.isInReaderMode)
        reader.dispatchTagDiscovered(NfcTagStandIn.tag(tagId, message))
        val answer = app.answer(id).getJSONObject("data")
        return answer to reader
    }

    @Test
    fun readNfcTagGivesTheTagIdAndItsText() {
        val (answer, reader) = readTag(NdefMessage(NdefRecord.createTextRecord("en", "Table 12")))
        assertEquals("04:A1:B2", answer.getString("id"))
        assertEquals("Table 12", answer.getString("text"))
        assertFalse(answer.getBoolean("cancelled"))
        assertFalse(reader.isInReaderMode)
    }

    @Test
    fun aTagWithoutNdefStillGivesItsId() {
        val (answer, _) = readTag(null)
        assertEquals("04:A1:B2", answer.getString("id"))
        assertEquals(JSONObject.NULL, answer.get("text"))
    }

    @Test
    fun readNfcTagRejectsWithoutAReader() {
        assertEquals("no_nfc", WebLayer().call("readNfcTag").getJSONObject("error").getString("code"))
    }

    @Test
    fun readNfcTagRejectsWithTheReaderOff() {
        val app = WebLayer()
        reader(app).setEnabled(false)
        assertEquals("nfc_off", app.call("readNfcTag").getJSONObject("error").getString("code"))
    }

    @Test
    fun aReadEndsCancelledByCancelNfcANewerReadOrItsTimeout() {
        val app = WebLayer()
        reader(app).setEnabled(true)
        val first = app.send("readNfcTag")
        app.call("cancelNfc")
        val second = app.send("readNfcTag")
        assertTrue(app.answer(first).getJSONObject("data").getBoolean("cancelled"))
        app.send("readNfcTag")
        assertTrue(app.answer(second).getJSONObject("data").getBoolean("cancelled"))
        app.call("cancelNfc")
        val timed = app.send("readNfcTag", """{"timeoutSeconds":2}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(app.answered(timed))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(app.answered(timed)!!.getJSONObject("data").getBoolean("cancelled"))
    }

    @Test
    fun ndefPayloadReadsTextAndUriRecords() {
        val utf8 = NdefRecord.createTextRecord("fr", "Café")
        val utf16Payload = byteArrayOf((0x80 or 2).toByte()) + "fr".toByteArray() + "Café".toByteArray(Charsets.UTF_16)
        assertEquals("Café", NdefPayload.read(utf8.type, utf8.payload))
        assertEquals("Café", NdefPayload.read(NdefRecord.RTD_TEXT, utf16Payload))
        val uri = NdefRecord.createUri("https://cozypalace.rw/t/12")
        assertEquals(4.toByte(), uri.payload[0])
        assertEquals("https://cozypalace.rw/t/12", NdefPayload.read(uri.type, uri.payload))
        assertNull(NdefPayload.read(NdefRecord.RTD_SMART_POSTER, "x".toByteArray()))
        assertNull(NdefPayload.read(NdefRecord.RTD_TEXT, ByteArray(0)))
    }
}
