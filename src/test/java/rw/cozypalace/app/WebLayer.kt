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
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var lastId = 0
    private val answers = HashMap<String, JSONObject>()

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
            answered(id)?.let { return it }
            Thread.sleep(10)
            idle()
        }
        throw AssertionError("no answer to call $id")
    }

    /** The answer to call [id] if the WebView has been handed it, else null. */
    fun answered(id: String): JSONObject? {
        record()
        return answers[id]
    }

    /** Keeps the answer in the last script the bridge handed the WebView: only the last is kept there. */
    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return
        if (!script.startsWith("window.Capacitor.fromNative(")) return
        val answer = JSONObject(script.substringAfter("(").substringBeforeLast(")"))
        answers[answer.getString("callbackId")] = answer
    }

    /** Runs what is queued on the plugins' thread, then each task on the main thread. */
    fun idle() {
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        val main = shadowOf(Looper.getMainLooper())
        while (!main.isIdle) {
            main.runOneTask()
            record()
        }
    }
}
