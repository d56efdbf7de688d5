// Stands in for an outside supplier class; type 10 gives the share file provider's authority.
package androidx.lifecycle

import android.content.Context
import app.plugins.ServiceHandler

class AuthoritySupplier(@JvmField val handler: ServiceHandler, @JvmField val type: Int) : () -> Any? {
    override fun invoke(): Any? = (handler.first as Context).packageName + ".shareprovider"
}
