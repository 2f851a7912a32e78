/*
 * Tests the printing calls the web layer exposes. Each test builds a WebLayer and sends a JSON
 * request through call (or send and answer when a permission prompt sits in between), then checks
 * the "data" object of the reply. Network cases print to a local listener that stands in for the
 * printer. Built-in cases pick the device make through ShadowBuild: SUNMI goes over a bonded
 * Bluetooth device, and PAX is reported as not connected.
 */
package rw.cozypalace.app.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.util.Base64
import java.net.ServerSocket
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import rw.cozypalace.app.WebLayer
import rw.cozypalace.app.device.print.EscPosEncoder
import rw.cozypalace.app.device.print.PrintLine
import rw.cozypalace.stubs.NetworkPrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /**
     * The last entry has an unknown kind, and receiptLines has nothing for it, so the SUNMI test
     * expects such entries to be dropped before encoding.
     */
    private val receipt = """[{"kind":"text","text":"Cozy Palace","align":"center","bold":true,"size":"large"},
        {"kind":"pair","left":"Brochette","right":"4,000"},{"kind":"rule"},{"kind":"qr","data":"order-12"},
        {"kind":"feed","lines":2},{"kind":"unknown"}]"""
    private val receiptLines = listOf(
        PrintLine.Text("Cozy Palace", PrintLine.Align.CENTER, bold = true, large = true),
        PrintLine.Pair("Brochette", "4,000"),
        PrintLine.Rule,
        PrintLine.Qr("order-12"),
        PrintLine.Feed(2),
    )

    /**
     * Every reply this test reads carries its result under "data".
     */
    private fun data(answer: JSONObject) = answer.getJSONObject("data")

    private fun network(port: Int) = """{"type":"network","host":"127.0.0.1","port":$port}"""

    @Test
    fun printSendsTheEncodedReceiptToTheNetworkPrinter() {
        NetworkPrinterStandIn().use { printer ->
            val app = WebLayer()
            // A status check is made first, so the print that follows must still be the next job
            // the listener queues.
            assertTrue(data(app.call("printerStatus", """{"printer":${network(printer.port)}}""")).getBoolean("available"))
            assertEquals("printed", data(app.call("print", """{"printer":${network(printer.port)},"lines":$receipt}""")).getString("status"))
            val bytes = printer.nextJob()
            val text = String(bytes, Charsets.ISO_8859_1)
            // ESC @ resets the printer at the start of every job.
            assertTrue(text.startsWith("\u001B@"))
            assertTrue(text.contains("Cozy Palace"))
            // A pair line fills 32 columns: 9 letters of "Brochette", plus 18 spaces, plus 5
            // characters of "4,000" gives 32.
            assertTrue(text.contains("Brochette" + " ".repeat(18) + "4,000"))
            // The QR data store command carries a two-byte length of 11 (0x0B, 0x00). That is 3
            // bytes for "1P0" plus 8 for "order-12".
            assertTrue(text.contains("\u001D(k\u000B\u00001P0order-12"))
            // The job ends with GS V 'B' 3, a feed of 3 followed by a cut, so the feed line is not
            // the last thing sent.
            assertTrue(text.endsWith("\u001DVB\u0003"))
        }
    }

    @Test
    fun printerStatusSaysAClosedPortIsNotAvailable() {
        // The port is taken and released at once, so nothing is listening when the status check
        // connects.
        val port = ServerSocket(0).use { it.localPort }
        val status = data(WebLayer().call("printerStatus", """{"printer":${network(port)}}"""))
        assertFalse(status.getBoolean("available"))
        assertEquals("network", status.getString("kind"))
    }

    @Test
    fun printRawSendsTheBytesAsTheyAre() {
        NetworkPrinterStandIn().use { printer ->
            val app = WebLayer()
            // 0x00 and 0xFF are included to check that no text decoding or trimming touches the
            // bytes.
            val raw = byteArrayOf(0x1B, 0x40, 0x41, 0x0A, 0x00, 0xFF.toByte())
            val base64 = Base64.encodeToString(raw, Base64.NO_WRAP)
            assertEquals("printed", data(app.call("printRaw", """{"printer":${network(printer.port)},"base64":"$base64"}""")).getString("status"))
            assertArrayEquals(raw, printer.nextJob())
            // Empty input and input that does not decode both give "failed", with a message about
            // there being no data.
            for (bad in listOf("", "!!not base64!!")) {
                val answer = data(app.call("printRaw", """{"printer":${network(printer.port)},"base64":"$bad"}"""))
                assertEquals("failed", answer.getString("status"))
                assertTrue(answer.getString("message").contains("no data"))
            }
        }
    }

    @Test
    fun printWithoutAPrinterIsNotConnected() {
        val app = WebLayer()
        assertEquals("not_connected", data(app.call("print", """{"lines":$receipt}""")).getString("status"))
        // A network printer with no host counts as not connected, and the message points the user
        // to Settings.
        val noHost = data(app.call("print", """{"printer":{"type":"network"},"lines":$receipt}"""))
        assertEquals("not_connected", noHost.getString("status"))
        assertTrue(noHost.getString("message").contains("Settings"))
    }

    /** A print to the SUNMI built-in printer, answering the Bluetooth permission request as [grant] says. */
    private fun printOnSunmi(grant: Boolean): Pair<JSONObject, ByteArray> {
        ShadowBuild.setManufacturer("SUNMI")
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("InnerPrinter")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        val app = WebLayer()
        // send is used rather than call because the answer is only ready after the permission
        // result below arrives.
        val id = app.send("print", """{"printer":{"type":"built_in"},"lines":$receipt}""")
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The grant is recorded on the application before the callback runs, so a permission check
        // made in response sees it.
        if (grant) shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        val answer = data(app.answer(id))
        // On denial no socket is read, and the bytes returned are empty.
        if (!grant) return answer to ByteArray(0)
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        // The sink is read for exactly as many bytes as are available, which is everything the app
        // wrote to the Bluetooth socket.
        return answer to ByteArray(sink.available()).also { sink.read(it) }
    }

    @Test
    fun printOnSunmiAsksForBluetoothThenPrintsToTheInnerPrinter() {
        val (answer, bytes) = printOnSunmi(grant = true)
        assertEquals("printed", answer.getString("status"))
        // The expected bytes come from the same encoder at 32 columns, so the built-in path must
        // encode at that width as well.
        assertArrayEquals(EscPosEncoder(32).encode(receiptLines), bytes)
    }

    @Test
    fun printOnSunmiWithBluetoothDeniedIsNotConnected() {
        assertEquals("not_connected", printOnSunmi(grant = false).first.getString("status"))
    }

    @Test
    fun thePaxPrinterIsNotConnected() {
        ShadowBuild.setManufacturer("PAX")
        val app = WebLayer()
        val status = data(app.call("printerStatus", """{"printer":{"type":"built_in"}}"""))
        // A PAX built-in printer is recognised by kind but reported as unavailable, and printing
        // to it gives not_connected.
        assertEquals("pax", status.getString("kind"))
        assertFalse(status.getBoolean("available"))
        assertEquals("not_connected", data(app.call("print", """{"printer":{"type":"built_in"},"lines":$receipt}""")).getString("status"))
    }
}
