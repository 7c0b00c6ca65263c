// Shared helpers of the small working stand-in for the Supabase backend, used by the tests and the start
// command. It is not the real service.
package xyz.velvito.stub

import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An HTTP answer: a status and an optional JSON body. */
internal class Reply(val status: Int, val body: JsonElement? = null)

/** Ends a request with [status] and the error [body]. */
internal class HttpError(val status: Int, val body: JsonObject) : RuntimeException("HTTP $status $body")

/** A PostgREST error body. */
internal fun pgError(message: String, code: String, details: String? = null, hint: String? = null) = buildJsonObject {
    put("message", message)
    put("code", code)
    put("details", details)
    put("hint", hint)
}

/** The current time as ISO-8601 UTC, at microsecond precision like Postgres. */
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()

internal fun uuid(): String = UUID.randomUUID().toString()

/** A value as its JSON text (strings unquoted); null for SQL null or a missing column. */
internal fun text(value: JsonElement?): String? = when (value) {
    null, JsonNull -> null
    is JsonPrimitive -> value.content
    else -> value.toString()
}

/** Compares as instants when both are timestamps, as numbers when both are numbers, else as text. */
internal fun compareText(a: String, b: String): Int {
    // Postgres compares by column type; here the type is guessed from the text, so digit-only text
    // compares as numbers.
    val (instantA, instantB) = instantOrNull(a) to instantOrNull(b)
    if (instantA != null && instantB != null) return instantA.compareTo(instantB)
    val (numberA, numberB) = a.toBigDecimalOrNull() to b.toBigDecimalOrNull()
    if (numberA != null && numberB != null) return numberA.compareTo(numberB)
    return a.compareTo(b)
}

private fun instantOrNull(value: String): Instant? =
    if (value.getOrNull(10) != 'T') null else runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
