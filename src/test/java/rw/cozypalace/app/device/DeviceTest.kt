package rw.cozypalace.app.device

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.WindowManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rw.cozypalace.app.R
import rw.cozypalace.app.WebLayer

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = WebLayer()

    /** Starts a scan and answers as zxing's scan screen with [resultCode] and [data]. */
    private fun scan(options: String, resultCode: Int, data: Intent?): Pair<Intent, JSONObject> {
        val id = app.send("scanCode", options)
        val launched = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(launched, resultCode, data)
        app.idle()
        return launched to app.answer(id).getJSONObject("data")
    }

    @Test
    fun scanCodeOpensTheScanScreenAndGivesItsResult() {
        val result = Intent().putExtra(Intents.Scan.RESULT, "TABLE-12").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE")
        val (launched, scanned) = scan("""{"prompt":"Scan the table code"}""", Activity.RESULT_OK, result)
        assertEquals(CaptureActivity::class.java.name, launched.component!!.className)
        assertEquals("QR_CODE,DATA_MATRIX,CODE_128", launched.getStringExtra(Intents.Scan.FORMATS))
        assertEquals("Scan the table code", launched.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        assertEquals("TABLE-12", scanned.getString("value"))
        assertEquals("QR_CODE", scanned.getString("format"))
        assertFalse(scanned.getBoolean("cancelled"))
        val (plain, cancelled) = scan("{}", Activity.RESULT_CANCELED, null)
        assertEquals(app.activity.getString(R.string.scan_prompt), plain.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        assertEquals(JSONObject.NULL, cancelled.get("value"))
        assertTrue(cancelled.getBoolean("cancelled"))
    }

    @Test
    fun batteryStatusReadsTheLastBatteryBroadcast() {
        val unknown = app.call("batteryStatus").getJSONObject("data")
        assertFalse(unknown.has("percent"))
        assertFalse(unknown.getBoolean("charging"))
        app.activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL),
        )
        val full = app.call("batteryStatus").getJSONObject("data")
        assertEquals(90, full.getInt("percent"))
        assertTrue(full.getBoolean("charging"))
    }

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        fun flagged() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(app.call("keepScreenOn", """{"enabled":true}""").getJSONObject("data").getBoolean("enabled"))
        assertTrue(flagged())
        app.call("keepScreenOn", """{"enabled":false}""")
        assertFalse(flagged())
        app.call("keepScreenOn", """{"enabled":true}""")
        app.call("keepScreenOn")
        assertFalse(flagged())
    }

    @Test
    fun setKioskModeLocksTheTaskAndSaysWhichLock() {
        val pinned = app.call("setKioskMode", """{"enabled":true}""").getJSONObject("data")
        assertTrue(shadowOf(app.activity).isLockTask)
        assertTrue(pinned.getString("message").contains("pinned"))
        val off = app.call("setKioskMode", """{"enabled":false}""").getJSONObject("data")
        assertFalse(shadowOf(app.activity).isLockTask)
        assertEquals("Kiosk mode is off.", off.getString("message"))
        val dpm = app.activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(app.activity, "rw.cozypalace.app.Admin")
        shadowOf(dpm).setDeviceOwner(admin)
        dpm.setLockTaskPackages(admin, arrayOf(app.activity.packageName))
        val locked = app.call("setKioskMode", """{"enabled":true}""").getJSONObject("data")
        assertTrue(locked.getBoolean("enabled"))
        assertTrue(locked.getString("message").contains("stays in the app"))
    }
}
