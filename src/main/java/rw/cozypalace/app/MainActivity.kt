package rw.cozypalace.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import rw.cozypalace.app.device.CozyDevicePlugin

/** The app's one screen: Capacitor's WebView with the device plugin registered. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(CozyDevicePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
