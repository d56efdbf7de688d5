/*
 * Caches the app's own version code and name after the first successful package lookup.
 */
package config

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

// Version facts of this app and of other packages, read from the package manager.
class AppMetadata(@JvmField val context: Context) {
    @JvmField var gmsVersionCode = 0
    @JvmField var appVersionName: String? = null
    private var versionCode: String? = null

    /**
     * An unknown package gives null instead of throwing NameNotFoundException.
     */
    fun getPackageInfo(name: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(name, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    @Synchronized
    fun appVersionCode(): String? {
        // If the app's own package cannot be read, versionCode stays null and each call tries
        // again.
        if (versionCode == null) loadVersionInfo()
        return versionCode
    }

    @Synchronized
    fun loadVersionInfo() {
        val info = getPackageInfo(context.packageName) ?: return
        versionCode = info.versionCode.toString()
        appVersionName = info.versionName
    }
}
