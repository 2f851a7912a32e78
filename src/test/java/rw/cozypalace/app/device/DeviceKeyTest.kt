package rw.cozypalace.app.device

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rw.cozypalace.app.WebLayer
import rw.cozypalace.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
    private lateinit var app: WebLayer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        app = WebLayer()
    }

    private fun data(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.optJSONObject("data") ?: JSONObject()
    }

    private fun errorCode(answer: JSONObject): String {
        assertFalse(answer.getBoolean("success"))
        return answer.getJSONObject("error").getString("code")
    }

    @Test
    fun ensureKeyMakesTheKeyOnceAndKeepsIt() {
        val first = data(app.call("ensureKey", """{"challenge":"pairing-1"}"""))
        val second = data(app.call("ensureKey"))
        assertTrue(first.getBoolean("created"))
        assertFalse(second.getBoolean("created"))
        assertEquals(first.getString("publicKey"), second.getString("publicKey"))
        assertTrue(publicKey(first) is ECPublicKey)
        assertTrue(first.getJSONArray("attestationChain").length() > 0)
    }

    @Test
    fun signRequestSignsTheCanonicalTextWithTheDeviceKey() {
        val key = publicKey(data(app.call("ensureKey")))
        val request = """{"method":"POST","path":"/orders","timestamp":"1765000000","nonce":"n-1","body":"{\"table\":12}"}"""
        val signature = Base64.decode(data(app.call("signRequest", request)).getString("signature"), Base64.DEFAULT)
        assertTrue(verifies(key, "POST\n/orders\n1765000000\nn-1\n" + sha256Hex("{\"table\":12}"), signature))
        assertFalse(verifies(key, "POST\n/orders\n1765000000\nn-1\n" + sha256Hex("{\"table\":13}"), signature))
    }

    @Test
    fun signRequestRejectsMissingFieldsAndAMissingKey() {
        app.call("ensureKey")
        assertEquals("bad_request", errorCode(app.call("signRequest", """{"method":"GET","path":"/","timestamp":"1"}""")))
        data(app.call("deleteKey"))
        val request = """{"method":"GET","path":"/","timestamp":"1","nonce":"n"}"""
        assertEquals("sign_failed", errorCode(app.call("signRequest", request)))
    }

    @Test
    fun secureStorageKeepsValuesEncrypted() {
        data(app.call("secureSet", """{"key":"session","value":"tok-4242-secret"}"""))
        assertEquals("tok-4242-secret", data(app.call("secureGet", """{"key":"session"}""")).getString("value"))
        val prefs = app.activity.getSharedPreferences("cozy_secure", Context.MODE_PRIVATE).all.values
        assertFalse(prefs.any { it.toString().contains("tok-4242-secret") })
        data(app.call("secureRemove", """{"key":"session"}"""))
        assertEquals(JSONObject.NULL, data(app.call("secureGet", """{"key":"session"}""")).get("value"))
    }

    @Test
    fun secureStorageRejectsAMissingKeyOrValue() {
        assertEquals("bad_request", errorCode(app.call("secureSet", """{"value":"v"}""")))
        assertEquals("bad_request", errorCode(app.call("secureSet", """{"key":"k"}""")))
        assertEquals("bad_request", errorCode(app.call("secureGet")))
    }

    private fun publicKey(key: JSONObject): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(key.getString("publicKey"), Base64.DEFAULT)))

    private fun verifies(key: PublicKey, text: String, signature: ByteArray): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(text.toByteArray())
            verify(signature)
        }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
