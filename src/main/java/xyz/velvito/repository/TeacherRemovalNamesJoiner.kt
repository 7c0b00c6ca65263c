/*
 * Comma-joins pair.second through TeacherRemovalNamePrefixer, so ("x", [a, (b)]) gives "x.a,x(b)".
 * An empty list gives "".
 */
package xyz.velvito.repository

internal object TeacherRemovalNamesJoiner : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence {
        return pair.second.joinToString(
            separator = ",",
            transform = TeacherRemovalNamePrefixer(pair)
        )
    }
}
