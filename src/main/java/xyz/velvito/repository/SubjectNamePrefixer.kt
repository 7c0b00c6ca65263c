/*
 * Builds one qualified term by putting pair.first before a filter. With pair.first "x", filter
 * "id" becomes "x.id" and "(id)" becomes "x(id)". "(id" still gets a dot, because both parentheses
 * are needed to skip it.
 */
package xyz.velvito.repository

internal class SubjectNamePrefixer(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence = buildString {
        append(pair.first)

        val startsWithOpenParen = filter.startsWith("(")
        val endsWithCloseParen = filter.endsWith(")")

        // Filters already wrapped in parentheses are appended without a dot.
        if (!(startsWithOpenParen && endsWithCloseParen)) {
            append(".")
        }

        append(filter)
    }

}
