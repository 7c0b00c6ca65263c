/*
 * Prefixes each entry of pair.second with pair.first and joins them with commas, so ("x", [a, b])
 * gives "x.a,x.b".
 */
package xyz.velvito.repository

internal object SubjectNamesJoiner : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence = pair.second.joinToString(
        separator = ",",
        transform = SubjectNamePrefixer(pair)
    )
}
