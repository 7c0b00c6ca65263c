/*
 * Names the Android platform by its SDK level, for example "Android 34".
 */
package xyz.velvito

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
