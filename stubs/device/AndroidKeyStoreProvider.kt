// Stand-in for the phone's "AndroidKeyStore" security provider, which the JVM under Robolectric
// lacks: Amplify keeps its credentials in EncryptedSharedPreferences, whose master key lives there.
// Secret keys are held in memory for the life of the process. Installed through the JVM's
// java.security.properties (see pom.xml), before the Application starts.
package device

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the phone's key store") {
    init {
        put("KeyStore.AndroidKeyStore", KeyStoreEngine::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
    }

    class KeyStoreEngine : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys can be stored; a private key fails the cast, while Android's key
            // store also holds private keys with their certificate chain.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The creation date is the current time on every call, while Android's key store returns
         * the date the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Reads keystoreAlias and keySize from android's KeyGenParameterSpec, then stores the key. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keySize: Int, random: SecureRandom?) { size = keySize }
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec without getKeystoreAlias or getKeySize throws a reflection error here,
            // where Android rejects a spec that is not a KeyGenParameterSpec.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val specSize = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            if (specSize > 0) size = specSize
        }

        override fun engineGenerateKey(): SecretKey {
            // The generated key is an ordinary SunJCE key whose bytes can be read, unlike
            // Android's key store keys, whose getEncoded gives null.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }
}
