/*
 * Signs an API request with the device key, so the server can tell the request came from this
 * device. The signed text is five lines joined by "\n": the method, the path, the timestamp, the
 * nonce and the SHA-256 of the UTF-8 body as lowercase hex. The signature is SHA256withECDSA (DER),
 * in Base64.
 */
package rw.cozypalace.app.device

import android.util.Base64
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature

object RequestSigner {
    fun signRequest(
        privateKey: PrivateKey,
        method: String,
        path: String,
        timestamp: String,
        nonce: String,
        body: String,
    ): String {
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val text = listOf(method, path, timestamp, nonce, bodyHash).joinToString("\n")
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        signer.update(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }
}
