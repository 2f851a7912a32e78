package rw.cozypalace.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsTheBridgeWithTheDevicePlugin() {
        val plugin = WebLayer().activity.bridge.getPlugin("CozyDevice")
        assertNotNull(plugin)
        println("MainActivity started; the bridge has ${plugin.id}: ${plugin.instance.javaClass.name}")
    }

    @Test
    fun getInfoGivesTheAppsIdentity() {
        ShadowBuild.setManufacturer("SUNMI")
        val info = WebLayer().call("getInfo")
        assertTrue(info.getBoolean("success"))
        val data = info.getJSONObject("data")
        assertEquals("rw.cozypalace.guest", data.getString("appId"))
        assertEquals("1.1.2", data.getString("versionName"))
        assertEquals(495155, data.getInt("versionCode"))
        assertEquals("sunmi", data.getString("terminalBrand"))
    }

    @Test
    fun getInfoGivesNoTerminalBrandOnAnotherDevice() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        val data = WebLayer().call("getInfo").getJSONObject("data")
        assertEquals(JSONObject.NULL, data.get("terminalBrand"))
    }
}
