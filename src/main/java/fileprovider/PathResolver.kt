/*
 * Holds a provider's roots and trims paths.
 */
package fileprovider

import android.content.Context
import java.io.File

// Content URI roots (name to directory) of the file provider under authority.
class PathResolver(@JvmField val authority: String, @JvmField val roots: Map<String, File>) {
    companion object {
        @JvmStatic
        fun forAuthority(context: Context, authority: String) =
            PathResolver(authority, mapOf("cache" to context.cacheDir.canonicalFile))

        @JvmStatic
        fun normalize(path: String) = path.trimEnd('/')
    }
}
