/*
 * Exercises, under Robolectric, a storage layer that picks key and storage algorithms from names
 * saved in a pair of preference files, builds ciphers on keys from the in-memory keystore
 * provider, and moves data into new stores. The primary prefs of the shared pair hold the saved
 * names and the migration flag, and the secondary prefs are read for biometric names. Migrations
 * write into the "new" prefs, and read decrypts their "k" entry to check what landed there.
 */
package app.plugins

import android.util.Base64
import channels.PreferencePair
import ciphers.*
import devicekeystore.AndroidKeyStoreProvider
import encryptedprefs.EncryptedPreferences
import java.security.Security
import javax.crypto.Cipher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.Deferred
import securestorage.*
import shared.BiometricStorageCipher

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pair = PreferencePair(prefs("p"), prefs("s"))
    private val gcm = "AES_GCM_NoPadding"
    private val bio = gcm + "_BIOMETRIC"
    /**
     * A GCM Cipher that is never initialised; it is passed where a ready cipher is wanted, and the
     * biometric migration is expected to fail with it.
     */
    private val any = Cipher.getInstance("AES/GCM/NoPadding")

    /**
     * Runs for every test instance; Security.addProvider leaves the list unchanged when a provider
     * of that name is already present, so one copy stays registered.
     */
    init {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun prefs(name: String) = context.getSharedPreferences(name, 0)
    /**
     * The storage name defaults to the key name, and the options' second flag is true only for the
     * biometric name; config(gcm) asks for GCM key and storage with that flag false.
     */
    private fun config(key: String, storage: String = key) = ServiceHandler(pair, key, storage, StorageOptions(false, key == bio))
    private val target = prefs("new")
    /**
     * Decrypts the Base64 value under "k" in the target prefs; the cipher must not be null and the
     * entry must exist.
     */
    private fun read(cipher: StorageCipher?) = String(cipher!!.decrypt(Base64.decode(target.getString("k", null), 0)))
    /**
     * An encrypt-mode GCM Cipher built on the key of the handler's own biometric cipher, which
     * migration accepts as authenticated.
     */
    private fun authenticated(config: ServiceHandler) = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, (config.createCipher(context) as BiometricKeyCipher).key) }

    @Test
    fun algorithms() {
        // Nothing saved: the fallback pair counts as saved; the requested one is written.
        var handler = config(gcm)
        assertEquals(listOf(KeyAlgorithm.RSA_ECB_PKCS1Padding, StorageAlgorithm.AES_CBC_PKCS7Padding, true), listOf(handler.first, handler.second, handler.hasKeyTypeChanged()))
        handler = config(gcm, "AES_CBC_PKCS7Padding")
        assertEquals(listOf(KeyAlgorithm.AES_GCM_NoPadding, false, true), listOf(handler.first, handler.hasKeyTypeChanged(), handler.hasAlgorithmChanged()))
        // Only the GCM name is saved at this point, so the second handler, which asked for CBC
        // storage, did not overwrite the names the first one wrote.
        assertEquals(setOf(gcm), pair.primary.all.values.toSet())
        // Biometric names saved in the secondary prefs read as the plain GCM pair.
        val names = pair.primary.all.keys
        // Clearing the primary first leaves the names only in the secondary prefs, so the handler
        // must find them there.
        pair.primary.edit().clear().apply()
        for (name in names) pair.secondary.edit().putString(name, bio).apply()
        assertFalse(config(bio).hasAlgorithmChanged())
    }

    @Test
    fun ciphers() {
        val handler = config(gcm)
        // A new cipher unwraps the saved key. CBC: IV 16 + block; GCM: IV 12 + 3 + tag 16.
        for ((make, size) in listOf({ handler.createSavedCipherStorage(context, any) } to 32, { handler.createCipherStorageWith(context, any) } to 31)) {
            val sealed = make().encrypt("abc".toByteArray())
            assertEquals(listOf("abc", size), listOf(String(make().decrypt(sealed)), sealed.size))
        }
    }

    @Test
    fun encryptedPreferencesMigration() {
        val handler = config(gcm)
        val old = EncryptedPreferences(prefs("old"), handler.createSavedCipherStorage(context, any))
        old.edit().putString("k", "v").apply()
        val flag = SecureStorage.MIGRATION_FLAG
        pair.primary.edit().putBoolean(flag, true).apply()
        val storage = SecureStorage(context, handler, null, null)
        // Each call builds a fresh type-15 handler tied to a new Deferred, drives one outcome on
        // it, then calls get() on that Deferred.
        val migrate = { run: (ServiceHandler) -> Unit -> Deferred().also { run(ServiceHandler(old, target, pair, it, storage, 15)) }.get() }
        // A cipher error, or migrate failing (no cipher), keeps the old store.
        migrate { it.onError(Exception()) }
        val kept = storage.preferences
        // Cleared so the next assertion shows a failed migration putting the old store back rather
        // than leaving the field alone.
        storage.preferences = null
        migrate { it.onSuccess(null) }
        assertEquals(listOf(old, old, "v", true), listOf(kept, storage.preferences, old.getString("k", null), pair.primary.contains(flag)))
        storage.storageCipher = handler.createCipherStorageWith(context, any)
        migrate { it.onSuccess(null) }
        assertEquals(listOf(target, "v", false), listOf(storage.preferences, read(storage.storageCipher), pair.primary.contains(flag)))
    }

    @Test
    fun biometricMigration() {
        val biometric = config(bio)
        val before = config(gcm).createCipherStorageWith(context, any)
        SecureStorage.encryptAll(mapOf("k" to "v"), target, before)
        val storage = SecureStorage(context, biometric, target, before)
        val done = BiometricStorageCipher(context, authenticated(biometric), null)
        // The map carries the plaintext of the existing entry, read with the old cipher, for the
        // handler to write again.
        val migration = { cipher: Cipher? -> ServiceHandler(cipher, hashMapOf("k" to read(before)), target, done, storage, 16) }
        migration(null).onError(Exception())
        assertTrue(done.result!!.isFailure)
        // An unauthenticated Cipher fails; the old cipher stays.
        done.result = null
        migration(any).onSuccess(null)
        assertTrue(done.result!!.isFailure && storage.storageCipher === before)
        migration(authenticated(biometric)).onSuccess(null)
        assertTrue(done.result!!.isSuccess && storage.storageCipher is BiometricStorageCipher)
        assertEquals("v", read(storage.storageCipher))
    }
}
