/*
 * Splits at the first colon and trims both sides, so "E: gone" yields code E and detail gone.
 */
package text

// Reads a failure message "CODE: detail" into a status; without a colon the detail is empty.
object StatusParser {
    class Status(@JvmField val code: String, @JvmField val detail: String)

    @JvmStatic
    fun parse(message: String) = Status(message.substringBefore(':').trim(), message.substringAfter(':', "").trim())
}
