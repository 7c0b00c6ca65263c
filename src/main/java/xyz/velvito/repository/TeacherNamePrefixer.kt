package xyz.velvito.repository

/**
 * Prepends pair.first to each filter, joining them with a dot unless the filter is parenthesised.
 */
internal class TeacherNamePrefixer(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence = buildString {
        append(pair.first)
        // Filters already wrapped in parentheses are appended without a dot.
        if (!(filter.startsWith("(") && filter.endsWith(")"))) {
            append(".")
        }

        append(filter)
    }


}
