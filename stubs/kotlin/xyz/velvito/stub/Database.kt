// The PostgREST tables of a small working stand-in for the Supabase backend, used by the tests and the start
// command. It is not the real service.
package xyz.velvito.stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A table's primary key, the defaults the server fills on insert, and its integer columns. */
private class TableSpec(
    val key: List<String>,
    val defaults: Map<String, () -> JsonElement> = emptyMap(),
    val intColumns: Set<String> = emptySet(),
)

private val newId = "id" to { JsonPrimitive(uuid()) }
private val createdNow = "created_at" to { JsonPrimitive(now()) }
private val nullValue = { JsonNull }

private val specs = mapOf(
    "profiles" to TableSpec(
        listOf("user_id"),
        mapOf("avatar_url" to nullValue, "role" to { JsonPrimitive("student") }, "affiliate_enabled" to { JsonPrimitive(false) }, createdNow),
    ),
    "subjects" to TableSpec(listOf("id"), mapOf(newId, "description" to nullValue)),
    "courses" to TableSpec(listOf("id"), mapOf(newId, createdNow)),
    "course_subjects" to TableSpec(listOf("course_id", "subject_id")),
    "subject_teachers" to TableSpec(listOf("subject_id", "teacher_id")),
    "enrollments" to TableSpec(
        listOf("user_id", "course_id"),
        mapOf("completed" to { JsonPrimitive(false) }, "enrolled_at" to { JsonPrimitive(now()) }),
    ),
    "group_lessons" to TableSpec(
        listOf("id"),
        mapOf(newId, createdNow, "description" to nullValue, "link" to nullValue),
        intColumns = setOf("duration"),
    ),
    "questions" to TableSpec(
        listOf("id"),
        mapOf(newId, createdNow, "general_explanation" to nullValue, "comment" to nullValue, "is_deleted" to { JsonPrimitive(false) }),
    ),
    "repetition_queue" to TableSpec(
        listOf("user_id", "question_id"),
        mapOf(
            "last_answered_timestamp" to nullValue,
            "current_interval_seconds" to { JsonPrimitive(0) },
            "ease_factor" to { JsonPrimitive(2.5) },
            "lapses" to { JsonPrimitive(0) },
            "status" to { JsonPrimitive("NEW") },
            "learning_step" to { JsonPrimitive(0) },
        ),
        intColumns = setOf("current_interval_seconds", "lapses", "learning_step"),
    ),
)

/** Query parameters that are not column filters. */
private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")
/**
 * Only these five operators are accepted here, and any other, such as gt or like, is rejected with
 * a 400, whereas PostgREST supports them.
 */
private val operators = setOf("eq", "neq", "lte", "is", "in")

/** In-memory tables, each a list of JSON rows, with the PostgREST query subset the app uses. */
internal class Database {

    private val tables = specs.keys.associateWith { mutableListOf<JsonObject>() }

    fun table(name: String): MutableList<JsonObject> =
        tables[name] ?: throw HttpError(404, pgError("relation \"public.$name\" does not exist", "42P01"))

    /** Inserts [items] with defaults filled; with [merge], a row whose key exists gets the sent columns instead. */
    fun insert(name: String, items: List<JsonObject>, merge: Boolean): List<JsonObject> {
        val rows = table(name)
        val spec = specs.getValue(name)
        val staged = rows.toMutableList()
        val written = items.map { item ->
            val sent = coerce(spec, item)
            val full = JsonObject(spec.defaults.filterKeys { it !in sent }.mapValues { it.value() } + sent)
            val existing = staged.indexOfFirst { old -> spec.key.all { text(old[it]) == text(full[it]) } }
            when {
                existing < 0 -> full.also { staged += it }
                merge -> JsonObject(staged[existing] + sent).also { staged[existing] = it }
                else -> throw HttpError(409, pgError(
                    "duplicate key value violates unique constraint \"${name}_pkey\"", "23505",
                    "Key (${spec.key.joinToString()})=(${spec.key.joinToString { text(full[it]).orEmpty() }}) already exists.",
                ))
            }
        }
        rows.clear()
        rows += staged
        return written
    }

    fun select(name: String, query: List<Pair<String, String>>): List<JsonObject> {
        val params = query.toMap()
        var rows = matching(name, query)
        params["order"]?.let { rows = rows.sortedWith(ordering(it)) }
        val offset = params["offset"]?.toInt() ?: 0
        val limit = params["limit"]?.toInt() ?: Int.MAX_VALUE
        // The select list is plain column names only, and a name the row lacks comes back as null,
        // whereas PostgREST rejects an unknown column with an error and also supports embedding,
        // aliases and casts.
        return rows.drop(offset).take(limit).map { project(it, params["select"] ?: "*") }
    }

    /** Sets the [patch] columns on every matching row and returns the updated rows. */
    fun update(name: String, query: List<Pair<String, String>>, patch: JsonObject): List<JsonObject> {
        val rows = table(name)
        val set = coerce(specs.getValue(name), patch)
        val tests = filters(query)
        val updated = mutableListOf<JsonObject>()
        rows.replaceAll { row -> if (tests.all { it(row) }) JsonObject(row + set).also { updated += it } else row }
        return updated
    }

    /** Removes every matching row and returns the removed rows. */
    fun delete(name: String, query: List<Pair<String, String>>): List<JsonObject> {
        val removed = matching(name, query)
        table(name).removeAll { it in removed }
        return removed
    }

    private fun matching(name: String, query: List<Pair<String, String>>): List<JsonObject> {
        val tests = filters(query)
        return table(name).filter { row -> tests.all { it(row) } }
    }

    /** Integer columns sent as text (e.g. "duration":"120") are stored as numbers, as Postgres would. */
    private fun coerce(spec: TableSpec, row: JsonObject) = JsonObject(row.mapValues { (column, value) ->
        val raw = text(value)
        if (column !in spec.intColumns || raw == null) value
        else JsonPrimitive(raw.toIntOrNull() ?: throw HttpError(400, pgError("invalid input syntax for type integer: \"$raw\"", "22P02")))
    })
}

/** Keeps the listed columns of [row]; "*" keeps all. */
internal fun project(row: JsonObject, columns: String): JsonObject =
    if (columns.trim() == "*") row
    else JsonObject(columns.split(',').map { it.trim() }.associateWith { row[it] ?: JsonNull })

private fun filters(query: List<Pair<String, String>>): List<(JsonObject) -> Boolean> =
    query.filter { it.first !in reserved }.map { (column, expression) -> condition(column, expression) }

/** One filter: `col=[not.]op.value`, or `or=(a.eq.x,b.eq.y)` / `and=(...)` groups. */
private fun condition(column: String, expression: String): (JsonObject) -> Boolean {
    if (column == "or" || column == "and") {
        val parts = splitTopLevel(expression.removeSurrounding("(", ")"))
            .map { condition(it.substringBefore('.'), it.substringAfter('.')) }
        return if (column == "or") { row -> parts.any { it(row) } } else { row -> parts.all { it(row) } }
    }
    val negated = expression.startsWith("not.")
    val operator = expression.removePrefix("not.").substringBefore('.')
    val argument = expression.removePrefix("not.").substringAfter('.', "")
    if (operator !in operators) throw HttpError(400, pgError("Unsupported filter \"$column=$expression\"", "PGRST100"))
    return { row ->
        // SQL semantics: a comparison with null is unknown, and so is its negation.
        val result = test(operator, text(row[column]), argument)
        if (negated) result == false else result == true
    }
}

private fun test(operator: String, value: String?, argument: String): Boolean? = when {
    operator == "is" -> if (argument == "null") value == null else value == argument
    value == null -> null
    operator == "eq" -> value == argument
    operator == "neq" -> value != argument
    operator == "lte" -> compareText(value, argument) <= 0
    else -> value in splitTopLevel(argument.removeSurrounding("(", ")")).map { it.trim().removeSurrounding("\"") }
}

/** Splits on commas that are not inside parentheses. */
private fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    text.forEachIndexed { i, c ->
        when {
            c == '(' -> depth++
            c == ')' -> depth--
            c == ',' && depth == 0 -> parts += text.substring(start, i).also { start = i + 1 }
        }
    }
    return parts + text.substring(start)
}

/** `order=col.asc|desc[.nullsfirst|.nullslast],...` with Postgres' default null placement. */
private fun ordering(order: String): Comparator<JsonObject> = order.split(',').map { term ->
    val parts = term.trim().split('.')
    val descending = "desc" in parts
    val nullsFirst = "nullsfirst" in parts || (descending && "nullslast" !in parts)
    Comparator<JsonObject> { a, b ->
        val x = text(a[parts[0]])
        val y = text(b[parts[0]])
        when {
            x == null && y == null -> 0
            x == null -> if (nullsFirst) -1 else 1
            y == null -> if (nullsFirst) 1 else -1
            descending -> compareText(y, x)
            else -> compareText(x, y)
        }
    }
}.reduce { first, second -> first.thenComparing(second) }
