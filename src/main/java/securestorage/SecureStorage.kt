/*
 * Migration re-encrypts every value from an older encrypted store into SharedPreferences with the
 * current cipher and then empties the old store. A flag marks a pending migration until it is
 * cleared, and MigrationCallback reports the outcome.
 */
package securestorage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.plugins.ServiceHandler
import channels.PreferencePair
import ciphers.StorageCipher
import encryptedprefs.EncryptedPreferences

// biometric: the AES_GCM_NoPadding key cipher is the one whose key needs the user.
class StorageOptions(@JvmField val skipAlgorithmSave: Boolean, @JvmField val biometric: Boolean)

interface MigrationCallback {
    fun onSuccess(result: Any?)
    fun onError(exc: Exception)
}

// Values kept in preferences encrypted with storageCipher (Base64); config is the type-17 handler.
class SecureStorage(
    @JvmField val context: Context,
    @JvmField val config: ServiceHandler,
    @JvmField var preferences: SharedPreferences?,
    @JvmField var storageCipher: StorageCipher?
) {
    fun migrate(from: EncryptedPreferences?, to: SharedPreferences, cipher: StorageCipher?) {
        encryptAll(from!!.all, to, cipher)
        // Clearing runs only after encryptAll returns, so a cipher that throws leaves the old
        // store intact. from must not be null.
        from.edit().clear().apply()
    }

    companion object {
        // Kept in the pair's primary preferences while values wait in the older store.
        const val MIGRATION_FLAG = "migrationPending"

        fun encryptAll(values: Map<*, *>, prefs: SharedPreferences, cipher: StorageCipher?) {
            val editor = prefs.edit()
            // Each value is turned into text first, so numbers and booleans come back as strings
            // and null as the text null. A non-string key makes the cast throw.
            for ((key, value) in values) editor.putString(key as String, Base64.encodeToString(cipher!!.encrypt("$value".toByteArray()), Base64.DEFAULT))
            editor.apply()
        }

        fun clearMigrationFlag(pair: PreferencePair?) = pair!!.primary.edit().remove(MIGRATION_FLAG).apply()
    }
}
