/*
 * Construction wraps and saves the new key at once, so each instance overwrites the wrapped key
 * stored under biometric.
 */
package shared

import android.content.Context
import android.util.Base64
import ciphers.AesStorageCipher
import ciphers.newAesKey
import javax.crypto.Cipher
import securestorage.MigrationCallback
import securestorage.StorageOptions

// AES/GCM under a new key that the authenticated cipher wraps into the key preferences. As the done
// callback of a migration it records the outcome in result.
class BiometricStorageCipher(context: Context, cipher: Cipher, options: StorageOptions?) :
    AesStorageCipher(newAesKey(), 1), MigrationCallback {
    @JvmField var result: Result<Any?>? = null

    init {
        // The IV goes first and the encrypted key bytes follow, so the stored value holds what
        // unwrapping needs. The cipher must already be initialised for encryption.
        val wrapped = Base64.encodeToString(cipher.iv + cipher.doFinal(key.encoded), Base64.DEFAULT)
        context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE).edit().putString("biometric", wrapped).apply()
    }

    override fun onSuccess(result: Any?) {
        // result keeps only the latest outcome; each call replaces it.
        this.result = Result.success(result)
    }

    override fun onError(exc: Exception) {
        result = Result.failure(exc)
    }
}
