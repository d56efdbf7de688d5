/*
 * Encrypts stored data in two levels. A device key in the Android key store wraps a random 256-bit
 * AES key, and that AES key encrypts the data with a fresh IV per call. KeyAlgorithm builds the
 * wrapping KeyCipher and StorageAlgorithm builds the AesStorageCipher. The storage cipher loads
 * its wrapped key from preferences, or makes and saves one on first use.
 */
package ciphers

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import securestorage.StorageOptions

fun interface KeyCipherFactory {
    fun create(context: Context, options: StorageOptions?): KeyCipher
}

/**
 * Each constant pairs the lowest API level it needs with a factory for its KeyCipher. Only the AES
 * factory reads options.
 */
enum class KeyAlgorithm(@JvmField val minSdk: Int, @JvmField val factory: KeyCipherFactory) {
    RSA_ECB_PKCS1Padding(Build.VERSION_CODES.JELLY_BEAN_MR2, { _, _ ->
        val store = deviceKeys("rsa") {
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").run {
                initialize(it.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build())
                generateKeyPair()
            }
        }
        // Wraps with the certificate's public key and unwraps with the private key under the same
        // alias.
        KeyCipher("RSA/ECB/PKCS1Padding", store.getCertificate("rsa").publicKey, store.getKey("rsa", null))
    }),
    AES_GCM_NoPadding(Build.VERSION_CODES.M, { _, options ->
        val biometric = options?.biometric == true
        // Separate aliases keep a key that needs user authentication apart from one that does not.
        // Switching the option therefore never picks up a key made with the other setting.
        val alias = if (biometric) "biometric" else "aes"
        val key = deviceKeys(alias) {
            KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
                init(it.setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(biometric).build())
                generateKey()
            }
        }.getKey(alias, null)
        if (biometric) BiometricKeyCipher(key) else KeyCipher("AES/GCM/NoPadding", key, key)
    })
}

enum class StorageAlgorithm(@JvmField val minSdk: Int, mode: Int) {
    AES_CBC_PKCS7Padding(Build.VERSION_CODES.BASE, 0), AES_GCM_NoPadding(Build.VERSION_CODES.M, 1);

    @JvmField val factory: ((Context, KeyCipher, StorageOptions?) -> StorageCipher)? =
        { context, keyCipher, options -> AesStorageCipher(context, keyCipher, options, mode) }
}

// The device key store, holding a key under alias (made if missing).
private fun deviceKeys(alias: String, make: (KeyGenParameterSpec.Builder) -> Any): KeyStore {
    val store = KeyStore.getInstance("AndroidKeyStore")
    // A key store must be loaded before use; null passes no stream or password.
    store.load(null)
    if (!store.containsAlias(alias)) make(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT))
    return store
}

internal fun newAesKey(): Key = KeyGenerator.getInstance("AES").run { init(256); generateKey() }

// Wraps and unwraps a storage cipher's AES key with a device key (wrapKey: its public half for RSA).
open class KeyCipher(@JvmField val transformation: String, private val wrapKey: Key, @JvmField val key: Key) {
    /**
     * GCM stores its 12-byte IV ahead of the wrapped key. RSA has no IV, so the size is 0.
     */
    private val ivSize = if (transformation.contains("GCM")) 12 else 0

    fun wrap(secret: Key): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey)
        // The output is the cipher's IV (empty for RSA) followed by the encrypted key. A 32-byte
        // AES key gives 12 + 32 + 16 = 60 bytes under GCM, or one 256-byte block under 2048-bit
        // RSA.
        return (cipher.iv ?: ByteArray(0)) + cipher.doFinal(secret.encoded)
    }

    fun unwrap(wrapped: ByteArray): Key {
        val cipher = Cipher.getInstance(transformation)
        // Under GCM the first 12 bytes are read back as the IV, with a 128-bit tag. RSA takes no
        // parameters.
        cipher.init(Cipher.DECRYPT_MODE, key, if (ivSize > 0) GCMParameterSpec(128, wrapped, 0, ivSize) else null)
        return SecretKeySpec(cipher.doFinal(wrapped, ivSize, wrapped.size - ivSize), "AES")
    }
}

// Its device key needs the user: a Cipher over key works once they authenticate.
class BiometricKeyCipher(key: Key) : KeyCipher("AES/GCM/NoPadding", key, key)

interface StorageCipher {
    fun encrypt(input: ByteArray): ByteArray
    fun decrypt(input: ByteArray): ByteArray
}

// Mode 0 is CBC, 1 GCM; a result starts with its IV.
open class AesStorageCipher(@JvmField protected val key: Key, mode: Int) : StorageCipher {
    private val ivSize = if (mode == 0) 16 else 12

    // The key is kept wrapped by keyCipher in the key preferences, made on first use.
    constructor(context: Context, keyCipher: KeyCipher, options: StorageOptions?, mode: Int) :
        this(savedKey(context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE), keyCipher), mode)

    override fun encrypt(input: ByteArray): ByteArray {
        val iv = ByteArray(ivSize)
        // A fresh random IV on each call means equal inputs encrypt differently, as GCM requires.
        SecureRandom().nextBytes(iv)
        // For "secret" (6 bytes), GCM gives 12 + 6 + a 16-byte tag = 34 bytes. CBC pads to one
        // 16-byte block, giving 16 + 16 = 32.
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(input)
    }

    /**
     * The leading ivSize bytes are the IV and the rest is the ciphertext, so input must be at
     * least that long.
     */
    override fun decrypt(input: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, input.copyOf(ivSize)).doFinal(input, ivSize, input.size - ivSize)

    private fun cipher(opmode: Int, iv: ByteArray) =
        Cipher.getInstance(if (ivSize == 16) "AES/CBC/PKCS7Padding" else "AES/GCM/NoPadding").apply {
            init(opmode, key, if (ivSize == 16) IvParameterSpec(iv) else GCMParameterSpec(128, iv))
        }

    companion object {
        const val KEY_PREFERENCES = "SecureStorageKeys"

        private fun savedKey(prefs: SharedPreferences, keyCipher: KeyCipher): Key {
            // Keys are saved under the key cipher's transformation, so RSA- and GCM-wrapped keys
            // sit in separate entries of one file.
            val saved = prefs.getString(keyCipher.transformation, null)
            if (saved != null) return keyCipher.unwrap(Base64.decode(saved, Base64.DEFAULT))
            val key = newAesKey()
            prefs.edit().putString(keyCipher.transformation, Base64.encodeToString(keyCipher.wrap(key), Base64.DEFAULT)).apply()
            return key
        }
    }
}
