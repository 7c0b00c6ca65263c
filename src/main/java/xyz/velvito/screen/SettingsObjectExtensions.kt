/*
 * Saves any serializable value in Settings as a JSON string and reads it back by key, using the
 * same Json instance for both directions.
 */
package xyz.velvito.screen

import com.russhwolf.settings.Settings
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

inline fun <reified T> Settings.getObjectOrNull(
    key: String,
    json: Json = Json.Default
): T? {
    val rawValue = getStringOrNull(key) ?: return null
    // Any exception while decoding, such as from malformed JSON, gives null rather than
    // propagating.
    return runCatching { json.decodeFromString<T>(rawValue) }.getOrNull()
}

inline fun <reified T> Settings.putObject(
    key: String,
    value: T,
    json: Json = Json.Default
) {
    putString(key, json.encodeToString(value))
}
