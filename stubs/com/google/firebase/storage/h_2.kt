// Stands in for the storage SDK's list result: items (a), prefixes (b) and the next page token (c).
package com.google.firebase.storage

class h_2(@JvmField val a: List<Any?>, @JvmField val b: List<Any?>, @JvmField val c: String?)
