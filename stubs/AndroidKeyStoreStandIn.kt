/*
 * STAND-IN for the device's Android keystore, which Robolectric does not have. A JCA provider
 * named "AndroidKeyStore" with only what DeviceKey and SecureStorage use: the KeyStore, an EC
 * key-pair generator and an AES key generator that take a KeyGenParameterSpec and its alias, and
 * the KeyFactory that answers KeyInfo (a software key, not inside secure hardware). Keys are made
 * by the JDK's own providers and kept in memory; an EC key's chain is one self-signed certificate.
 * The tests install it, as a device has its own; the app's code does not know of it.
 */
package rw.cozypalace.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.android.internal.org.bouncycastle.x509.X509V3CertificateGenerator
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    private class Entry(val key: Key, val chain: Array<Certificate>?)

    class Store : KeyStoreSpi() {
        /**
         * Any stream is ignored here, while the Android keystore's load rejects a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * This is always null here, while the Android keystore gives each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Importing a key throws here, while the Android keystore accepts imported private and
         * secret keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val name = X500Principal("CN=${spec.keystoreAlias}")
            val certificate = X509V3CertificateGenerator().apply {
                setSerialNumber(BigInteger.ONE)
                setSubjectDN(name)
                setIssuerDN(name)
                setNotBefore(Date())
                setNotAfter(Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000))
                setPublicKey(pair.public)
                setSignatureAlgorithm("SHA256withECDSA")
            }.generate(pair.private)
            entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(certificate))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            // The key's bytes can be read back from this SecretKeySpec, unlike an Android keystore
            // key, whose getEncoded gives null.
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    class Factory : KeyFactorySpi() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            // Every stored key gets the same fixed KeyInfo (signing, 256 bits, SHA-256), unlike
            // the Android keystore, which describes the key itself. A key not in the store throws
            // NoSuchElementException.
            val alias = entries.entries.first { it.value.key == key }.key
            return KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null, KeyProperties.PURPOSE_SIGN,
                arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(), false, 0, 0, false, false,
                false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            ) as T
        }

        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException()
    }

    companion object {
        private val entries = HashMap<String, Entry>()

        /** Installs the keystore, empty, as a new device has it. */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
