/*
 * Pairs an integer value with the day label it belongs to.
 */
package unnamed

data class ActivityData(val value: Int, val dayLabel: String)
