// Stands in for a storage reference and the server behind it: holds object names and lists them a
// page at a time. Names ending in "/" are prefixes, the others items; a page token is the index of
// the next name.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class StorageReference(@JvmField val names: List<String>, @JvmField val pageSize: Int) {
    /**
     * This has no range check on maxResults, while Firebase's StorageReference.list rejects counts
     * outside 1 to 1000.
     */
    fun listPage(maxResults: Int?, pageToken: String?): Task<ListResult> = try {
        val start = pageToken?.toInt() ?: 0
        val end = minOf(start + (maxResults ?: pageSize), names.size)
        val page = names.subList(start, end)
        val next = if (end < names.size) end.toString() else null
        Tasks.forResult(ListResult(page.filterNot { it.endsWith("/") }, page.filter { it.endsWith("/") }, next))
    } catch (e: RuntimeException) {
        // An unknown page token fails the page.
        Tasks.forException(e)
    }
}
