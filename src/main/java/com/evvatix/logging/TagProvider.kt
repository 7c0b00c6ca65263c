package com.evvatix.logging

import kotlin.Pair

/**
 * Implementations map a caller's full class name to the two tags attached to its log calls.
 */
public interface TagProvider {
    /**
     * Creates the tag pair used for logging calls from the given class.
     * @param fromClass the full name of the class from which the log method was called.
     * @return the pair of tags for that class.
     */
    public fun createTag(fromClass: String): Pair<String, String>
}
