/*
 * A mutable holder whose two fields start null until set.
 */
package authutil

// The app's package name and the SHA-1 hex of its signing certificate (null when unknown).
class PackageIdentity {
    @JvmField var packageName: String? = null
    @JvmField var certHash: String? = null
}
