// The auth (GoTrue) part of a small working stand-in for the Supabase backend, used by the tests and the
// start command. It is not the real service.
package xyz.velvito.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class AuthUser(
    val id: String,
    val email: String,
    val password: String,
    val createdAt: String,
    var lastSignInAt: String? = null,
)

/**
 * Email/password accounts with opaque tokens. Accounts count as confirmed at once, but sign-up answers
 * without a session, as Supabase does when email confirmation is on.
 */
internal class AuthService {

    private class Session(val userId: String, val accessToken: String, var refreshToken: String?, val expiresAtMillis: Long)

    private val expiresInSeconds = 3600L
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val sessions = mutableListOf<Session>()
    val users = mutableListOf<AuthUser>()

    fun addUser(email: String, password: String, id: String = uuid(), createdAt: String = now()): AuthUser =
        AuthUser(id, email.trim().lowercase(), password, createdAt).also { users += it }

    fun deleteUser(id: String): Boolean {
        sessions.removeAll { it.userId == id }
        return users.removeAll { it.id == id }
    }

    fun userForToken(accessToken: String?): AuthUser? {
        val session = sessions.find { it.accessToken == accessToken && it.expiresAtMillis > System.currentTimeMillis() }
        return users.find { it.id == session?.userId }
    }

    fun handle(method: String, path: String, query: Map<String, String>, bearer: String?, body: JsonObject): Reply = when {
        method == "POST" && path == "signup" -> signUp(body)
        method == "POST" && path == "token" && query["grant_type"] == "password" -> signIn(body)
        method == "POST" && path == "token" && query["grant_type"] == "refresh_token" -> refresh(body)
        method == "POST" && path == "logout" -> {
            // The scope query is ignored here: only the session holding this access token ends,
            // and that token stops working at once. Supabase access tokens are JWTs that stay
            // valid until they expire.
            sessions.removeAll { it.accessToken == bearer }
            Reply(204)
        }
        method == "GET" && path == "user" ->
            Reply(200, userInfo(userForToken(bearer) ?: throw authError(401, "no_authorization", "This endpoint requires a valid Bearer token")))
        else -> throw authError(404, "not_found", "Unsupported auth request: $method $path")
    }

    private fun signUp(body: JsonObject): Reply {
        val email = text(body["email"]).orEmpty().trim()
        val password = text(body["password"]).orEmpty()
        if (!emailPattern.matches(email)) {
            throw authError(400, "validation_failed", "Unable to validate email address: invalid format")
        }
        if (password.length < 6) {
            throw HttpError(422, buildJsonObject {
                put("code", 422)
                put("error_code", "weak_password")
                put("msg", "Password should be at least 6 characters.")
                putJsonObject("weak_password") { putJsonArray("reasons") { add("length") } }
            })
        }
        if (users.any { it.email.equals(email, ignoreCase = true) }) {
            throw authError(422, "user_already_exists", "User already registered")
        }
        val info = userInfo(addUser(email, password))
        return Reply(200, JsonObject(info + ("confirmation_sent_at" to info.getValue("created_at"))))
    }

    private fun signIn(body: JsonObject): Reply {
        val email = text(body["email"]).orEmpty().trim()
        val user = users.find { it.email.equals(email, ignoreCase = true) && it.password == text(body["password"]) }
            ?: throw authError(400, "invalid_credentials", "Invalid login credentials")
        user.lastSignInAt = now()
        return newSession(user)
    }

    /** Refresh tokens are single-use; the old access token stays valid until it expires. */
    private fun refresh(body: JsonObject): Reply {
        val token = text(body["refresh_token"])
        val session = sessions.find { token != null && it.refreshToken == token }
        val user = users.find { it.id == session?.userId }
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        // Supabase by default still accepts a used refresh token within a short reuse interval;
        // this stub refuses a second use at once.
        session!!.refreshToken = null
        return newSession(user)
    }

    private fun newSession(user: AuthUser): Reply {
        val session = Session(user.id, token(), token(), System.currentTimeMillis() + expiresInSeconds * 1000)
        sessions += session
        return Reply(200, buildJsonObject {
            put("access_token", session.accessToken)
            put("token_type", "bearer")
            put("expires_in", expiresInSeconds)
            put("expires_at", session.expiresAtMillis / 1000)
            put("refresh_token", session.refreshToken)
            put("user", userInfo(user))
        })
    }

    private fun token() = (uuid() + uuid()).replace("-", "")

    private fun userInfo(user: AuthUser) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.createdAt)
        put("confirmed_at", user.createdAt)
        put("last_sign_in_at", user.lastSignInAt)
        put("created_at", user.createdAt)
        put("updated_at", user.lastSignInAt ?: user.createdAt)
        putJsonObject("app_metadata") {
            put("provider", "email")
            putJsonArray("providers") { add("email") }
        }
        putJsonObject("user_metadata") {}
    }

    private fun authError(status: Int, errorCode: String, message: String) = HttpError(status, buildJsonObject {
        put("code", status)
        put("error_code", errorCode)
        put("msg", message)
    })
}
