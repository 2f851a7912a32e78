/*
 * The device's signing key: an EC P-256 key pair made once in the Android keystore under a fixed
 * alias and kept there. The server pairs the device by its public key and attestation chain, and
 * checks each signed request against that key.
 */
package rw.cozypalace.app.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

object DeviceKey {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "cozy_device_key"

    /**
     * [spki] is the public key's SubjectPublicKeyInfo and [chain] each certificate of the key's
     * attestation chain, all as Base64 DER; [created] is true when this call made the key.
     */
    class Info(val spki: String, val chain: List<String>, val hardwareBacked: Boolean, val created: Boolean)

    /** Makes the key if there is none, the [challenge] going into its attestation, and describes it. */
    fun ensure(challenge: ByteArray?): Info {
        val store = keyStore()
        val created = !store.containsAlias(ALIAS)
        if (created) {
            val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .apply { if (challenge != null) setAttestationChallenge(challenge) }
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply { initialize(spec) }.generateKeyPair()
        }
        val chain = store.getCertificateChain(ALIAS)
        val key = store.getKey(ALIAS, null) as PrivateKey
        val info = KeyFactory.getInstance(key.algorithm, KEYSTORE).getKeySpec(key, KeyInfo::class.java)
        return Info(
            spki = base64(chain[0].publicKey.encoded),
            chain = chain.map { base64(it.encoded) },
            hardwareBacked = @Suppress("DEPRECATION") info.isInsideSecureHardware,
            created = created,
        )
    }

    fun delete() {
        keyStore().deleteEntry(ALIAS)
    }

    /** The key to sign with; throws when the device has none. */
    fun privateKey(): PrivateKey =
        keyStore().getKey(ALIAS, null) as? PrivateKey ?: throw IllegalStateException("The device has no key.")

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
