/*
 * Builds the Coil image loader that App registers, with crossfade and debug logging enabled.
 */
package xyz.velvito

import android.content.Context
import coil3.ImageLoader
import coil3.request.crossfade
import coil3.util.DebugLogger

fun getAsyncImageLoader(context: Context): ImageLoader {
    return ImageLoader.Builder(context)
        .crossfade(true)
        .logger(DebugLogger())
        .build()
}
