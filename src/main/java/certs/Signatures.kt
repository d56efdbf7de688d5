/*
 * Reads a package's signing certificate and hashes bytes to upper-case hex SHA-1.
 */
package certs

import android.content.Context
import android.content.pm.PackageManager
import com.google.common.io.BaseEncoding
import java.security.MessageDigest

object Signatures {
    // The bytes of the package's signing certificate, or null unless it has exactly one.
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun certificateBytes(context: Context, packageName: String): ByteArray? {
        val signatures = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        // A missing signatures array and more than one signer both give null.
        return if (signatures?.size == 1) signatures[0].toByteArray() else null
    }

    @JvmStatic
    fun sha1Hex(bytes: ByteArray): String = BaseEncoding.base16().encode(MessageDigest.getInstance("SHA-1").digest(bytes))
}
