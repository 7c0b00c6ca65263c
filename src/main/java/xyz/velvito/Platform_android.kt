/*
 * Android actual for getPlatform; returns a new AndroidPlatform on each call.
 */
package xyz.velvito

actual fun getPlatform(): Platform = AndroidPlatform()
