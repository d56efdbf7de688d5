// Stands in for the storage SDK's list result: items, prefixes and the next page token.
package com.google.firebase.storage

class ListResult(@JvmField val items: List<Any?>, @JvmField val prefixes: List<Any?>, @JvmField val pageToken: String?)
