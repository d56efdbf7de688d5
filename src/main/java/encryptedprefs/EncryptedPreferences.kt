/*
 * Wraps SharedPreferences so strings are encrypted on write and decrypted on read. Every other
 * call goes straight to the plain store.
 */
package encryptedprefs

import android.content.SharedPreferences
import android.util.Base64
import ciphers.StorageCipher

// The older store: its string values are kept encrypted with cipher (Base64).
class EncryptedPreferences(private val plain: SharedPreferences, private val cipher: StorageCipher) :
    SharedPreferences by plain {

    /**
     * Every stored value is cast to String, so a non-string entry throws.
     */
    override fun getAll(): Map<String, *> = plain.all.mapValues { decrypt(it.value as String) }

    override fun getString(key: String?, defValue: String?) = plain.getString(key, null)?.let(::decrypt) ?: defValue

    override fun edit(): SharedPreferences.Editor = Editor(plain.edit())

    private fun decrypt(value: String) = String(cipher.decrypt(Base64.decode(value, Base64.DEFAULT)))

    inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor by editor {
        // Returns this wrapper, so chained puts still encrypt. A null value is passed on as null.
        override fun putString(key: String?, value: String?) = apply {
            editor.putString(key, value?.let { Base64.encodeToString(cipher.encrypt(it.toByteArray()), Base64.DEFAULT) })
        }
    }
}
