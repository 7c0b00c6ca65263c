/*
 * Sorts courses newest first by swapping the arguments passed to compareValues on createdAt.
 */
package xyz.velvito.repository

import java.util.Comparator

import xyz.velvito.model.Course

internal class CourseCreatedAtDescendingComparator : Comparator<Course> {
    override fun compare(first: Course, second: Course): Int = compareValues(second.createdAt, first.createdAt)
}
