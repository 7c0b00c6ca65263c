// A small working stand-in for the Supabase backend (auth, a PostgREST subset and the app's rpc functions),
// used by the tests and the start command. It is not the real service.
package xyz.velvito.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Serves /auth/v1, /rest/v1 and /rest/v1/rpc on 127.0.0.1 over in-memory data loaded from [seedPath].
 * One lock guards all data, so concurrent requests from the app's client are handled one at a time.
 */
class SupabaseStandIn(seedPath: String = System.getProperty("velvito.stub.seed", "stubs/seed.json")) {

    private val lock = Any()
    private val auth = AuthService()
    private val db = Database()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val seed = Json.parseToJsonElement(File(seedPath).readText()).jsonObject
        seed["users"]?.jsonArray?.forEach { element ->
            val user = element.jsonObject
            auth.addUser(
                email = text(user["email"]).orEmpty(),
                password = text(user["password"]).orEmpty(),
                id = text(user["id"]) ?: uuid(),
                createdAt = text(user["created_at"]) ?: now(),
            )
        }
        seed["tables"]?.jsonObject?.forEach { (table, rows) ->
            db.insert(table, rows.jsonArray.map { it.jsonObject }, merge = false)
        }
    }

    /** Binds 127.0.0.1 ([port] 0 picks a free one) and returns the base URL, e.g. "http://127.0.0.1:54321". */
    fun start(port: Int = 0): String {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "supabase-stand-in").apply { isDaemon = true } }
        httpServer.executor = pool
        httpServer.createContext("/") { exchange -> serve(exchange) }
        httpServer.start()
        server = httpServer
        executor = pool
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** A snapshot of [table]'s rows. */
    fun rows(table: String): List<JsonObject> = synchronized(lock) { db.table(table).toList() }

    /** Inserts [row] into [table] with the server defaults filled in and returns the stored row. */
    fun insert(table: String, row: JsonObject): JsonObject =
        synchronized(lock) { db.insert(table, listOf(row), merge = false).single() }

    /** Creates a confirmed auth user and returns its id. */
    fun addUser(email: String, password: String): String = synchronized(lock) { auth.addUser(email, password).id }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val query = parseQuery(exchange.requestURI.rawQuery)
            // No apikey header is read or required here, while the hosted Supabase API rejects
            // requests that lack one.
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val prefer = exchange.requestHeaders.getFirst("Prefer").orEmpty()
            synchronized(lock) { route(exchange.requestMethod, exchange.requestURI.path, query, bearer, prefer, body) }
        } catch (e: HttpError) {
            Reply(e.status, e.body)
        } catch (e: Exception) {
            Reply(500, pgError(e.toString(), "XX000"))
        }
        val bytes = reply.body?.toString()?.encodeToByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(
        method: String,
        path: String,
        query: List<Pair<String, String>>,
        bearer: String?,
        prefer: String,
        body: String,
    ): Reply = when {
        path.startsWith("/auth/v1/") -> auth.handle(method, path.removePrefix("/auth/v1/"), query.toMap(), bearer, parseBody(body).jsonObject)
        path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), parseBody(body).jsonObject, bearer)
        // The bearer token is not passed to REST calls, so tables are read and written with no
        // row-level security, unlike Supabase, where PostgREST runs each query under the role in
        // the token.
        path.startsWith("/rest/v1/") -> rest(method, path.removePrefix("/rest/v1/"), query, prefer, body)
        else -> throw HttpError(404, pgError("Not found: $path", "PGRST125"))
    }

    private fun rest(method: String, table: String, query: List<Pair<String, String>>, prefer: String, body: String): Reply {
        fun written(status: Int, rows: List<JsonObject>): Reply {
            if ("return=representation" !in prefer) return Reply(status)
            val columns = query.firstOrNull { it.first == "select" }?.second ?: "*"
            return Reply(if (status == 204) 200 else status, JsonArray(rows.map { project(it, columns) }))
        }
        return when (method) {
            "GET" -> Reply(200, JsonArray(db.select(table, query)))
            "POST" -> {
                val items = when (val json = parseBody(body)) {
                    is JsonArray -> json.map { it.jsonObject }
                    else -> listOf(json.jsonObject)
                }
                written(201, db.insert(table, items, merge = "resolution=merge-duplicates" in prefer))
            }
            "PATCH" -> written(204, db.update(table, query, parseBody(body).jsonObject))
            "DELETE" -> written(204, db.delete(table, query))
            else -> throw HttpError(405, pgError("Unsupported method $method", "PGRST117"))
        }
    }

    private fun rpc(function: String, args: JsonObject, bearer: String?): Reply = when (function) {
        "get_all_users_paginated" -> {
            val page = text(args["p_page_number"])?.toIntOrNull() ?: 0
            val size = text(args["p_page_size_limit"])?.toIntOrNull() ?: 0
            val users = auth.users.sortedWith { a, b -> compareText(a.createdAt, b.createdAt) }
                .drop(page * size).take(size)
                .map { user ->
                    buildJsonObject {
                        put("id", user.id)
                        put("email", user.email)
                        put("created_at", user.createdAt)
                        put("last_sign_in_at", user.lastSignInAt)
                    }
                }
            Reply(200, JsonArray(users))
        }
        "delete_user_as_admin" -> {
            deleteAccount(text(args["target_user_id"]).orEmpty())
            Reply(204)
        }
        "delete_user" -> {
            val caller = auth.userForToken(bearer) ?: throw HttpError(401, pgError("Not authenticated", "42501"))
            val (profiles, users) = deleteAccount(caller.id)
            Reply(200, JsonArray(listOf(buildJsonObject {
                put("deleted_profile_count", profiles)
                put("deleted_user_count", users)
            })))
        }
        else -> throw HttpError(404, pgError("Could not find the function public.$function in the schema cache", "PGRST202"))
    }

    /** Deletes the user's profile row and auth user; returns how many of each were removed. */
    private fun deleteAccount(userId: String): Pair<Int, Int> {
        val profiles = db.table("profiles")
        val before = profiles.size
        profiles.removeAll { text(it["user_id"]) == userId }
        return (before - profiles.size) to (if (auth.deleteUser(userId)) 1 else 0)
    }

    private fun parseQuery(raw: String?): List<Pair<String, String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
            decode(part.substringBefore('=')) to decode(part.substringAfter('=', ""))
        }

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

    private fun parseBody(body: String) = try {
        if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body)
    } catch (e: Exception) {
        throw HttpError(400, pgError("Empty or invalid json", "PGRST102"))
    }
}
