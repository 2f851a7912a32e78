/*
 * Exposes device functions to the web layer as a Capacitor plugin: each annotated method reads its
 * arguments from the PluginCall and ends by resolving or rejecting it, and expected failures such
 * as no printer, no acquirer or a denied permission mostly resolve with a status instead of
 * rejecting. Work that can block, such as printing or a printer status check, runs on a new
 * thread. NFC reader mode, its timeout and the kiosk lock run through a main-looper Handler. Two
 * pieces of state outlive a single call: the one pending NFC read, and the acquirer settings
 * handed from startCardPayment to its activity callback. Built-in printers may first need the
 * Bluetooth permission, which re-enters through a permission callback that rebuilds the printer
 * from the same call's arguments.
 */
package rw.cozypalace.app.device

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONArray
import org.json.JSONObject
import rw.cozypalace.app.R
import rw.cozypalace.app.device.payments.AcquirerConfig
import rw.cozypalace.app.device.payments.AcquirerResultParser
import rw.cozypalace.app.device.print.NetworkEscPosPrinter
import rw.cozypalace.app.device.print.NoPrinter
import rw.cozypalace.app.device.print.PaxPrinter
import rw.cozypalace.app.device.print.PrintLine
import rw.cozypalace.app.device.print.PrintOutcome
import rw.cozypalace.app.device.print.ReceiptPrinter
import rw.cozypalace.app.device.print.SunmiInnerPrinter

/**
 * Device features for the web app: identity, the device key and request
 * signing, secure storage, the code scanner, the NFC reader, printing,
 * battery and screen, card payment and the kiosk lock.
 */
@CapacitorPlugin(
    name = "CozyDevice",
    permissions = [Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH_CONNECT])],
)
class CozyDevicePlugin : Plugin() {
    /**
     * Lazy, so the storage is built on the first secure-storage call, after the plugin has a
     * context, and not while the plugin object is being constructed.
     */
    private val secure by lazy { SecureStorage(context) }
    /**
     * Reader mode switching, the NFC timeout and the lock task calls are posted here. The timeout
     * therefore runs on the main thread, while tag callbacks come from the NFC system on another
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The single pending NFC read, or null. finishNfc clears it by identity, so whichever of a
     * tag, the timeout, cancelNfc or a newer read comes first resolves the call, and the others do
     * nothing.
     */
    private var nfcCall: PluginCall? = null
    /**
     * Set just before the payment app is launched and read back in the cardResult callback. A
     * second payment started before the first returns overwrites both fields.
     */
    private var acquirer: AcquirerConfig? = null
    private var acquirerCurrency = "RWF"

    // ---- identity ----

    @PluginMethod
    fun getInfo(call: PluginCall) {
        val pm = context.packageManager
        val pkg = pm.getPackageInfo(context.packageName, 0)
        // From API 28 the long version code is read. Older releases only have the int field, which
        // is widened to a Long.
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()
        call.resolve(
            JSObject().apply {
                // A fixed value. firebaseConfigured below is likewise always false and is not read
                // from the device.
                put("flavour", "guest")
                put("appId", context.packageName)
                put("versionName", pkg.versionName ?: "")
                put("versionCode", versionCode)
                put("platform", "android")
                put("manufacturer", Build.MANUFACTURER ?: "")
                put("model", Build.MODEL ?: "")
                put("osVersion", Build.VERSION.RELEASE ?: "")
                put("terminalBrand", terminalBrand())
                // This is true whenever a reader exists, even if it is switched off; readNfcTag
                // checks isEnabled separately.
                put("hasNfc", NfcAdapter.getDefaultAdapter(context) != null)
                put("hasCamera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                put("firebaseConfigured", false)
            },
        )
    }

    /** The built-in printer family this terminal brings, or JSON null if none. */
    private fun terminalBrand(): Any {
        // Matching is by lowercased substring, so any casing or a longer name containing the brand
        // text matches. If both brand texts appear, the first branch wins.
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        val brand = (Build.BRAND ?: "").lowercase()
        return when {
            "sunmi" in manufacturer || "sunmi" in brand -> "sunmi"
            "pax" in manufacturer || "pax" in brand -> "pax"
            else -> JSONObject.NULL
        }
    }

    // ---- the device key ----

    @PluginMethod
    fun ensureKey(call: PluginCall) {
        try {
            // The challenge is optional. When it is present, its UTF-8 bytes are passed on; when
            // it is absent, null is passed. Any failure from DeviceKey becomes the key_failed
            // code.
            val key = DeviceKey.ensure(call.getString("challenge")?.toByteArray(Charsets.UTF_8))
            call.resolve(
                JSObject().apply {
                    put("publicKey", key.spki)
                    put("attestationChain", JSArray(key.chain))
                    put("hardwareBacked", key.hardwareBacked)
                    put("created", key.created)
                },
            )
        } catch (e: Exception) {
            call.reject("This device could not make its key. Restart it and try again.", "key_failed", e)
        }
    }

    @PluginMethod
    fun deleteKey(call: PluginCall) {
        try {
            DeviceKey.delete()
            call.resolve()
        } catch (e: Exception) {
            call.reject("The device key could not be removed.", "key_failed", e)
        }
    }

    @PluginMethod
    fun signRequest(call: PluginCall) {
        val method = call.getString("method")
        val path = call.getString("path")
        val timestamp = call.getString("timestamp")
        val nonce = call.getString("nonce")
        val body = call.getString("body") ?: ""
        // The body defaults to an empty string, so a request without a body is still signed. The
        // other four fields are required and reject with bad_request.
        if (method == null || path == null || timestamp == null || nonce == null) {
            call.reject("A request to sign needs its method, path, time and nonce.", "bad_request")
            return
        }
        try {
            // A failure either in loading the stored key or in signing ends up in the same
            // sign_failed rejection.
            val privateKey = DeviceKey.privateKey()
            val signature = RequestSigner.signRequest(privateKey, method, path, timestamp, nonce, body)
            call.resolve(JSObject().apply { put("signature", signature) })
        } catch (e: Exception) {
            call.reject("This device could not sign the request. Pair it again.", "sign_failed", e)
        }
    }

    // ---- secure storage ----

    @PluginMethod
    fun secureSet(call: PluginCall) {
        // reject returns Unit, so the elvis branch both rejects and returns early from the method.
        val key = call.getString("key") ?: return call.reject("No key given.", "bad_request")
        val value = call.getString("value") ?: return call.reject("No value given.", "bad_request")
        try {
            secure.set(key, value)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not save securely on this device.", "storage_failed", e)
        }
    }

    @PluginMethod
    fun secureGet(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("No key given.", "bad_request")
        // A missing entry comes back as an explicit JSON null, not as an absent value key.
        call.resolve(JSObject().apply { put("value", secure.get(key) ?: JSONObject.NULL) })
    }

    @PluginMethod
    fun secureRemove(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("No key given.", "bad_request")
        secure.remove(key)
        call.resolve()
    }

    // ---- the 2D scanner ----

    @PluginMethod
    fun scanCode(call: PluginCall) {
        // Only three symbologies are decoded. The prompt falls back to a string resource, and
        // rotation is left free.
        val options =
            ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE", "DATA_MATRIX", "CODE_128")
                .setPrompt(call.getString("prompt") ?: context.getString(R.string.scan_prompt))
                .setBeepEnabled(true)
                .setOrientationLocked(false)
        // The last argument must match the @ActivityCallback method's name exactly, because
        // Capacitor looks up the callback by that name.
        startActivityForResult(call, ScanContract().createIntent(activity, options), "scanResult")
    }

    @ActivityCallback
    private fun scanResult(call: PluginCall?, result: ActivityResult) {
        // Capacitor may hand over no call if it could not restore the saved one. There is then
        // nothing to resolve.
        call ?: return
        val scan = ScanIntentResult.parseActivityResult(result.resultCode, result.data)
        // Contents are null when the scan screen is closed without a result, which yields value
        // null and cancelled true.
        val contents = scan.contents
        call.resolve(
            JSObject().apply {
                put("value", contents ?: JSONObject.NULL)
                put("cancelled", contents == null)
                put("format", scan.formatName ?: JSONObject.NULL)
            },
        )
    }

    // ---- the NFC reader ----

    /** Reader mode: returns the tag id as hex and the first NDEF record's
     * text. A pending read is cancelled; the read times out after
     * `timeoutSeconds` (default 30, kept within 5 to 120). */
    @PluginMethod
    @Synchronized
    fun readNfcTag(call: PluginCall) {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        if (adapter == null) {
            call.reject("This device has no NFC reader. Scan the code or type it.", "no_nfc")
            return
        }
        if (!adapter.isEnabled) {
            call.reject("NFC is switched off. Turn it on in the phone settings.", "nfc_off")
            return
        }
        // An earlier read still waiting is resolved as cancelled before the new call takes its
        // place, so no call is left unresolved.
        nfcCall?.let { finishNfc(it, null, null, cancelled = true) }
        nfcCall = call
        // The timeout is clamped to a range: 2 becomes 5, 300 becomes 120, and an absent value
        // gives 30.
        val timeoutSeconds = (call.getInt("timeoutSeconds") ?: 30).coerceIn(5, 120)
        // Reader mode is switched on from the main thread with the activity. All four NFC-A/B/F/V
        // technologies are polled, and the empty Bundle keeps the default options.
        main.post {
            adapter.enableReaderMode(
                activity,
                { tag -> onTag(tag) },
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V,
                Bundle(),
            )
        }
        // The delayed timeout captures this call, not the field. If the read already finished,
        // finishNfc's identity check turns it into a no-op, so it is never removed. For example,
        // 30 s becomes 30000 ms.
        main.postDelayed({ finishNfc(call, null, null, cancelled = true) }, timeoutSeconds * 1000L)
    }

    private fun onTag(tag: Tag) {
        // A tag arriving after the read finished or was cancelled finds nfcCall null and is
        // ignored.
        val pending = nfcCall ?: return
        var text: String? = null
        try {
            // use closes the Ndef connection even if reading throws. connect must come before the
            // message can be read.
            Ndef.get(tag)?.use { ndef ->
                ndef.connect()
                // The live read can give null, for example on an empty tag. In that case the
                // message cached when the tag was discovered is used.
                val message = ndef.ndefMessage ?: ndef.cachedNdefMessage
                // Only the first record is decoded, and its text stays null if there is no message
                // or no record.
                val record = message?.records?.firstOrNull()
                text = record?.let { NdefPayload.read(it.type, it.payload) }
            }
        } catch (_: Exception) {
            // a tag that will not expose NDEF still has its uid
        }
        // The tag id is always reported as hex, even when the NDEF read failed.
        finishNfc(pending, NdefPayload.hex(tag.id), text, cancelled = false)
    }

    @Synchronized
    private fun finishNfc(call: PluginCall, id: String?, text: String?, cancelled: Boolean) {
        if (nfcCall !== call) return // the other of the two already finished it
        // Clearing the field before anything else makes any later tag, timeout or cancel for this
        // call return early.
        nfcCall = null
        main.post {
            try {
                // Disabling is posted to the main thread, the same thread that enabled reader
                // mode. The result is resolved at once, without waiting for reader mode to stop.
                NfcAdapter.getDefaultAdapter(context)?.disableReaderMode(activity)
            } catch (_: Exception) {
                // the adapter may already be gone
            }
        }
        call.resolve(
            JSObject().apply {
                put("id", id ?: JSONObject.NULL)
                put("text", text ?: JSONObject.NULL)
                put("cancelled", cancelled)
            },
        )
    }

    @PluginMethod
    fun cancelNfc(call: PluginCall) {
        // cancelNfc resolves its own call whether or not a read was pending. The pending read, if
        // any, resolves with cancelled true.
        nfcCall?.let { finishNfc(it, null, null, cancelled = true) }
        call.resolve()
    }

    // ---- printing ----

    private fun printerFor(target: JSObject?): ReceiptPrinter {
        // A missing target means type "none", which gives a NoPrinter. Width defaults to 32 and is
        // passed to the network and first built-in printer.
        val type = target?.getString("type") ?: "none"
        val width = target?.getInteger("width") ?: 32
        return when (type) {
            "network" -> {
                val host = target?.getString("host")
                // A blank or missing host gives a NoPrinter with a settings hint, instead of
                // attempting a connection.
                if (host.isNullOrBlank()) {
                    NoPrinter("Set the network printer's address on the Settings page.")
                } else {
                    // The port defaults to 9100 when none is given.
                    NetworkEscPosPrinter(host, target?.getInteger("port") ?: 9100, width)
                }
            }
            "built_in" ->
                when (terminalBrand()) {
                    "sunmi" -> SunmiInnerPrinter(context, width)
                    "pax" -> PaxPrinter()
                    else -> NoPrinter("This device has no built-in printer. Choose a network printer instead.")
                }
            // "none" and anything unrecognised: no printer
            else -> NoPrinter()
        }
    }

    /**
     * Only the printer kind named here asks for BLUETOOTH_CONNECT, and only from Android 12 (API
     * S) on. Older releases and other kinds go straight to printing.
     */
    private fun needsBluetoothPermission(printer: ReceiptPrinter): Boolean =
        printer.kind == "sunmi" &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED

    @PluginMethod
    fun printerStatus(call: PluginCall) {
        val printer = printerFor(call.getObject("printer"))
        if (needsBluetoothPermission(printer)) {
            // Capacitor saves the call and later invokes the named callback, which rebuilds the
            // printer from the same call's printer object.
            requestPermissionForAlias("bluetooth", call, "printerStatusAfterPermission")
            return
        }
        // status() runs on a new thread so a slow printer does not hold up the caller. The call is
        // resolved from that thread.
        Thread { resolveStatus(call, printer.kind, printer.status()) }.start()
    }

    @PermissionCallback
    private fun printerStatusAfterPermission(call: PluginCall) {
        // The printer is rebuilt from the saved call's arguments, because the instance made before
        // the permission request is not kept.
        val printer = printerFor(call.getObject("printer"))
        Thread { resolveStatus(call, printer.kind, printer.status()) }.start()
    }

    private fun resolveStatus(call: PluginCall, kind: String, outcome: PrintOutcome) {
        call.resolve(
            JSObject().apply {
                // Only the status "printed" counts as available. Any other outcome reports false
                // together with that outcome's message.
                put("available", outcome.status == "printed")
                put("kind", kind)
                put("message", outcome.message)
            },
        )
    }

    @PluginMethod
    fun print(call: PluginCall) {
        val printer = printerFor(call.getObject("printer"))
        if (needsBluetoothPermission(printer)) {
            requestPermissionForAlias("bluetooth", call, "printAfterPermission")
            return
        }
        printNow(call, printer)
    }

    @PermissionCallback
    private fun printAfterPermission(call: PluginCall) {
        // A denied permission resolves with the same status/message shape as a print outcome, so
        // the web side handles it like a failed print.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.resolve(
                JSObject().apply {
                    put("status", "not_connected")
                    put("message", "Allow the app to use Bluetooth to reach the built-in printer.")
                },
            )
            return
        }
        printNow(call, printerFor(call.getObject("printer")))
    }

    private fun printNow(call: PluginCall, printer: ReceiptPrinter) {
        // Missing lines become an empty list. Parsing happens on the calling thread, and only the
        // print itself runs on the new thread.
        val lines = parseLines(call.getArray("lines") ?: JSArray())
        Thread {
            val outcome = printer.print(lines)
            call.resolve(
                JSObject().apply {
                    put("status", outcome.status)
                    put("message", outcome.message)
                },
            )
        }.start()
    }

    @PluginMethod
    fun printRaw(call: PluginCall) {
        val printer = printerFor(call.getObject("printer"))
        if (needsBluetoothPermission(printer)) {
            requestPermissionForAlias("bluetooth", call, "printRawAfterPermission")
            return
        }
        printRawNow(call, printer)
    }

    @PermissionCallback
    private fun printRawAfterPermission(call: PluginCall) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.resolve(
                JSObject().apply {
                    put("status", "not_connected")
                    put("message", "Allow the app to use Bluetooth to reach the built-in printer.")
                },
            )
            return
        }
        printRawNow(call, printerFor(call.getObject("printer")))
    }

    private fun printRawNow(call: PluginCall, printer: ReceiptPrinter) {
        // Malformed Base64 throws IllegalArgumentException and is turned into an empty array. It
        // then fails below exactly like a missing payload.
        val bytes = try {
            Base64.decode(call.getString("base64") ?: "", Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            ByteArray(0)
        }
        if (bytes.isEmpty()) {
            call.resolve(
                JSObject().apply {
                    put("status", "failed")
                    put("message", "The print job had no data.")
                },
            )
            return
        }
        Thread {
            val outcome = printer.printRaw(bytes)
            call.resolve(
                JSObject().apply {
                    put("status", outcome.status)
                    put("message", outcome.message)
                },
            )
        }.start()
    }

    // ---- power and screen ----

    @PluginMethod
    fun batteryStatus(call: PluginCall) {
        // Registering a null receiver returns the last sticky battery broadcast without actually
        // subscribing, or null if there is none.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        call.resolve(
            JSObject().apply {
                // The percent is left out when level or scale is unknown. It uses integer
                // division: level 45 and scale 50 give 90.
                if (level >= 0 && scale > 0) put("percent", level * 100 / scale)
                // A full battery is reported as charging, together with the charging state itself.
                put(
                    "charging",
                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL,
                )
            },
        )
    }

    @PluginMethod
    fun keepScreenOn(call: PluginCall) {
        // A missing flag counts as false and clears keep-screen-on.
        val enabled = call.getBoolean("enabled") ?: false
        // Window flags are changed on the UI thread, and the call is only resolved after the
        // change.
        activity.runOnUiThread {
            if (enabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve(JSObject().apply { put("enabled", enabled) })
        }
    }

    // Turns the web's line objects into PrintLines; unknown kinds are skipped.
    private fun parseLines(array: JSONArray): List<PrintLine> {
        // Entries that are not JSON objects are skipped. Inside the when, continue skips the add
        // for unknown kinds. Absent strings read as empty, alignment defaults to left, "large" is
        // the only size recognised, and a feed defaults to 1 line.
        val lines = ArrayList<PrintLine>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            lines.add(
                when (o.optString("kind")) {
                    "text" ->
                        PrintLine.Text(
                            o.optString("text"),
                            align =
                                when (o.optString("align")) {
                                    "center" -> PrintLine.Align.CENTER
                                    "right" -> PrintLine.Align.RIGHT
                                    else -> PrintLine.Align.LEFT
                                },
                            bold = o.optBoolean("bold"),
                            large = o.optString("size") == "large",
                        )
                    "pair" -> PrintLine.Pair(o.optString("left"), o.optString("right"), o.optBoolean("bold"))
                    "rule" -> PrintLine.Rule
                    "feed" -> PrintLine.Feed(o.optInt("lines", 1))
                    "qr" -> PrintLine.Qr(o.optString("data"))
                    else -> continue
                },
            )
        }
        return lines
    }

    // ---- card payment ----

    /** Hand the amount to the acquirer's own payment app and reduce whatever
     * comes back to a typed status. With no acquirer set up the method
     * resolves `not_configured` straight away. */
    @PluginMethod
    fun startCardPayment(call: PluginCall) {
        // parseAcquirer gives null when a required field is missing, which lands in the
        // not_configured branch.
        val config = call.getObject("acquirer")?.let { parseAcquirer(it) }
        if (config == null) {
            // No acquirer on this device: resolve, never reject.
            call.resolve(
                cardResult(
                    "not_configured",
                    "No card reader app is set up on this device. Take the card on the terminal and type the approval code.",
                ),
            )
            return
        }
        // The amount is read as a Long first and then as an Int, so either numeric form is
        // accepted. Null, zero or a negative amount resolves failed without launching anything.
        val amountMinor = call.getLong("amountMinor") ?: call.getInt("amountMinor")?.toLong()
        if (amountMinor == null || amountMinor <= 0L) {
            call.resolve(cardResult("failed", "There is no amount to take."))
            return
        }
        val currency = call.getString("currency") ?: "RWF"
        val intent = Intent(config.action)
        // With a package name set, the intent goes only to that app. Without one, any app handling
        // the action can receive it.
        config.packageName?.let { intent.setPackage(it) }
        // The acquirer config decides the amount's form. A Long is sent as a long extra, and any
        // other value is sent as its string.
        when (val amount = config.amountValue(amountMinor, currency)) {
            is Long -> intent.putExtra(config.amountExtra, amount)
            else -> intent.putExtra(config.amountExtra, amount.toString())
        }
        config.currencyExtra?.let { intent.putExtra(it, currency) }
        // The reference extra is sent as an empty string when the call gives none, but only if the
        // config names a reference extra.
        config.referenceExtra?.let { intent.putExtra(it, call.getString("reference") ?: "") }

        // Both fields are stored before launch so the activity callback can read them. The
        // callback cannot receive them any other way.
        acquirer = config
        acquirerCurrency = currency
        try {
            // If no app handles the action, ActivityNotFoundException is resolved as
            // not_configured, naming the acquirer from the config.
            startActivityForResult(call, intent, "cardResult")
        } catch (e: ActivityNotFoundException) {
            call.resolve(
                cardResult(
                    "not_configured",
                    config.name +
                        "'s payment app is not installed on this device. Take the card on the terminal and type the approval code.",
                ),
            )
        }
    }

    @ActivityCallback
    private fun cardResult(call: PluginCall?, result: ActivityResult) {
        call ?: return
        // If no acquirer settings are held when the result arrives, the call resolves failed
        // instead of guessing how to read the extras.
        val config = acquirer ?: return call.resolve(
            cardResult("failed", "The card reader settings were lost. Check the terminal slip."),
        )
        val extras = mutableMapOf<String, Any?>()
        // Every extra is copied into a plain map for the parser. A result with no data or no
        // extras gives an empty map.
        result.data?.extras?.let { data ->
            for (key in data.keySet()) extras[key] = bundleValue(data, key)
        }
        // The parser checks the result against the currency recorded at launch, not against
        // anything carried in the result.
        val outcome = AcquirerResultParser.parse(
            config = config,
            resultCode = result.resultCode,
            extras = extras,
            currency = acquirerCurrency,
        )
        call.resolve(
            JSObject().apply {
                put("status", outcome.status)
                put("message", outcome.message)
                // Optional fields are added only when the parser found them, so an absent field is
                // missing from the result rather than null.
                outcome.last4?.let { put("last4", it) }
                outcome.approvalCode?.let { put("approvalCode", it) }
                outcome.entryMode?.let { put("entryMode", it) }
                outcome.amountMinor?.let { put("amountMinor", it) }
                outcome.scheme?.let { put("scheme", it) }
            },
        )
    }

    /** A Bundle entry as whatever the Intent carries. */
    private fun bundleValue(bundle: Bundle, key: String): Any? = bundle.get(key)

    private fun cardResult(status: String, message: String): JSObject =
        JSObject().apply {
            put("status", status)
            put("message", message)
        }

    private fun parseAcquirer(o: JSObject): AcquirerConfig? {
        // name, action, amountExtra and resultStatusExtra are required, and any one missing gives
        // null. The other extras are optional, and amountFormat defaults to "minor".
        val name = o.getString("name") ?: return null
        val action = o.getString("action") ?: return null
        val amountExtra = o.getString("amountExtra") ?: return null
        val resultStatusExtra = o.getString("resultStatusExtra") ?: return null
        val approved = o.optJSONArray("approvedValues")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
            .orEmpty()
        // Without approved values no result could count as approved.
        if (approved.isEmpty()) return null
        return AcquirerConfig(
            name = name,
            action = action,
            packageName = o.getString("packageName"),
            amountExtra = amountExtra,
            amountFormat = o.getString("amountFormat") ?: "minor",
            currencyExtra = o.getString("currencyExtra"),
            referenceExtra = o.getString("referenceExtra"),
            resultStatusExtra = resultStatusExtra,
            approvedValues = approved,
            last4Extra = o.getString("last4Extra"),
            approvalCodeExtra = o.getString("approvalCodeExtra"),
            entryModeExtra = o.getString("entryModeExtra"),
            amountResultExtra = o.getString("amountResultExtra"),
            schemeExtra = o.getString("schemeExtra"),
        )
    }

    // ---- kiosk lock ----

    /** Pin the screen to this app. When lock task is permitted for the app
     * it is a full lock; otherwise it is screen pinning, and the message
     * says which. */
    @PluginMethod
    fun setKioskMode(call: PluginCall) {
        // A missing flag counts as false and stops the lock task.
        val enabled = call.getBoolean("enabled") ?: false
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Checked before posting. It only changes the message; the same startLockTask call runs
        // either way.
        val ownsDevice = dpm.isLockTaskPermitted(context.packageName)
        // Lock task calls are made on the main thread through the activity, and the call is
        // resolved from there.
        main.post {
            try {
                if (enabled) {
                    activity.startLockTask()
                } else {
                    activity.stopLockTask()
                }
                call.resolve(
                    JSObject().apply {
                        put("enabled", enabled)
                        put(
                            "message",
                            when {
                                !enabled -> "Kiosk mode is off."
                                ownsDevice -> "Kiosk mode is on. The device stays in the app."
                                else ->
                                    "The screen is pinned to the app. Ask IT to allow kiosk mode in the device manager for a full lock."
                            },
                        )
                    },
                )
            } catch (e: Exception) {
                // Any failure resolves with enabled false instead of rejecting, so the web side
                // always gets the same result shape.
                call.resolve(
                    JSObject().apply {
                        put("enabled", false)
                        put("message", "This device would not lock to the app.")
                    },
                )
            }
        }
    }
}
