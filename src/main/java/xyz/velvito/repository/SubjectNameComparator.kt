/*
 * Sorts subjects by name in ascending natural order through compareValues.
 */
package xyz.velvito.repository

import java.util.Comparator

import xyz.velvito.model.Subject

internal class SubjectNameComparator : Comparator<Subject> {
    override fun compare(first: Subject, second: Subject): Int = compareValues(first.name, second.name)
}
