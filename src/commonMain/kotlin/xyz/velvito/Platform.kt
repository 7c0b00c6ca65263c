/*
 * Declares a named platform and the expected getPlatform factory that each target supplies.
 */
package xyz.velvito

interface Platform {
    val name: String
}

expect fun getPlatform(): Platform
