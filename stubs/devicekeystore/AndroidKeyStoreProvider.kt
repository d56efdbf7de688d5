// Stands in for the device's AndroidKeyStore provider, absent under Robolectric: keys made by the
// JVM's providers, kept in memory. Register: Security.addProvider(AndroidKeyStoreProvider()).
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.*

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1", "In-memory device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", PairGenerator::class.java.name)
        put("KeyGenerator.AES", SecretGenerator::class.java.name)
    }

    companion object {
        /**
         * Keys live only in this static map for the life of the process, shared by every instance;
         * the device's AndroidKeyStore keeps them across restarts.
         */
        val keys = ConcurrentHashMap<String, Any>()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSize() = keys.size
        override fun engineAliases() = keys.keys()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias].let { if (it is KeyPair) it.private else it as Key? }
        override fun engineGetCertificate(alias: String): Certificate? = (keys[alias] as? KeyPair)?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { unsupported() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) { unsupported() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { unsupported() }
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineStore(stream: OutputStream, password: CharArray?) { unsupported() }
    }

    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) { unsupported() }
        override fun verify(key: PublicKey, sigProvider: String) { unsupported() }
        override fun toString() = "Certificate of $key"
    }

    class PairGenerator : KeyPairGeneratorSpi() {
        private lateinit var alias: String
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun initialize(keysize: Int, random: SecureRandom?) { unsupported() }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair().also { keys[alias] = it }
    }

    class SecretGenerator : KeyGeneratorSpi() {
        private lateinit var alias: String
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) { unsupported() }
        override fun engineInit(keysize: Int, random: SecureRandom?) { unsupported() }
        /**
         * This always makes a 256-bit software key whatever the spec asks, without its
         * authentication or purpose limits and with readable encoded bytes; the device keystore
         * enforces the spec and returns no key bytes.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").run { init(256); generateKey() }.also { keys[alias] = it }
    }
}
