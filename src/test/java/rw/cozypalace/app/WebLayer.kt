package rw.cozypalace.app

import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as Android does and calls its plugin as the web layer does: a JSON message to
 * the bridge's message handler, the answer read from the script the bridge hands the WebView.
 */
class WebLayer {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var lastId = 0

    /** Sends the call and returns its callback id, without waiting for an answer. */
    fun send(method: String, options: String = "{}"): String {
        val id = (++lastId).toString()
        handler.postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"CozyDevice","methodName":"$method","options":$options}""",
        )
        idle()
        return id
    }

    /** Calls [method] and waits for its answer, as the web layer gets it from fromNative. */
    fun call(method: String, options: String = "{}"): JSONObject = answer(send(method, options))

    /** The answer to call [id], waiting up to ten seconds for work on the plugin's own threads. */
    fun answer(id: String): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.startsWith("window.Capacitor.fromNative(")) {
                val message = JSONObject(script.substringAfter("(").substringBeforeLast(")"))
                if (message.getString("callbackId") == id) return message
            }
            Thread.sleep(10)
            idle()
        }
        throw AssertionError("no answer to call $id")
    }

    /** Runs what is queued on the plugins' thread, then on the main thread. */
    fun idle() {
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
