/*
 * Text helpers: a blank test and a builder that appends a number and a suffix.
 */
package text

object Strings {
    /** True for null, empty or whitespace-only text. */
    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()

    object StringFormat {
        /** Appends [value] then [suffix] to [builder] and returns the built text. */
        @JvmStatic
        fun appendAndBuild(builder: StringBuilder, value: Long, suffix: String): String =
            builder.append(value).append(suffix).toString()
    }
}
