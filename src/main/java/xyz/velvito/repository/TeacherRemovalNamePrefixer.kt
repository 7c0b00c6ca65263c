package xyz.velvito.repository

/**
 * Prefixes a filter with pair.first, inserting a dot unless the filter is wrapped in parentheses.
 */
internal class TeacherRemovalNamePrefixer(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence {
        return buildString {
            append(pair.first)
            // Filters already wrapped in parentheses are appended without a dot.
            if (!(filter.startsWith("(") && filter.endsWith(")"))) {
                append(".")
            }
            append(filter)
        }


    }


}
