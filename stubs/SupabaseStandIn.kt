// Stand-in for a Supabase project, for this library's tests and example only: one HTTP server on
// localhost that serves Auth under /auth/v1 (users and sessions held in memory), PostgREST under
// /rest/v1 (translated to SQL on PostgreSQL, see RestStandIn.kt) and Edge Functions under
// /functions/v1 (an echo function). It is not part of the library.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.sql.DriverManager
import java.time.Instant
import java.util.Properties
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Reply(val status: Int, val body: ByteArray? = null, val headers: Map<String, String> = emptyMap())

fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
  Reply(status, body.toString().toByteArray(), headers + ("Content-Type" to "application/json"))

class SupabaseStandIn @JvmOverloads constructor(
  port: Int = 54321,
  jdbcUrl: String = "jdbc:postgresql://localhost:5432/postgres",
  user: String = "postgres",
  password: String = "postgres"
) {
  private class Session(val accessToken: String, val refreshToken: String, val userId: String)

  private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
  private val connection = DriverManager.getConnection(jdbcUrl, Properties().apply {
    setProperty("user", user)
    setProperty("password", password)
    // Values are bound as untyped text, so PostgreSQL infers each one's type from its column.
    setProperty("stringtype", "unspecified")
  })
  private val rest = RestStandIn(connection)
  private val users = mutableMapOf<String, JsonObject>()
  private val sessions = mutableListOf<Session>()

  val url: String get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  fun stop() {
    server.stop(0)
    connection.close()
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val method = exchange.requestMethod
    val body = exchange.requestBody.readBytes()
    val reply = try {
      when {
        path.startsWith("/auth/v1/") -> auth(path.removePrefix("/auth/v1/"), exchange, body)
        path.startsWith("/rest/v1/") ->
          rest.handle(path.removePrefix("/rest/v1/"), method, exchange.requestHeaders, exchange.requestURI.rawQuery, body)
        path == "/functions/v1/echo" -> Reply(
          200, body,
          mapOf("x-method" to method, "x-region" to exchange.requestHeaders["x-region"].orEmpty().joinToString(",")) +
            listOfNotNull(exchange.requestHeaders.getFirst("Content-Type")?.let { "Content-Type" to it })
        )
        else -> json(404, buildJsonObject { put("error", "Not found: $path") })
      }
    } catch (e: Exception) {
      json(400, buildJsonObject { put("message", e.toString()) })
    }
    reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
    val bytes = reply.body
    if (bytes == null || bytes.isEmpty() || method == "HEAD") {
      exchange.sendResponseHeaders(reply.status, -1)
    } else {
      exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    }
  }

  private fun auth(route: String, exchange: HttpExchange, body: ByteArray): Reply {
    val request = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject
    val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val current = sessions.find { it.accessToken == bearer }
    return when (route) {
      "signup" -> signUp(request)
      "token" -> {
        if (exchange.requestURI.query != "grant_type=refresh_token") {
          return authError(400, "unsupported_grant_type", "Only the refresh_token grant is served")
        }
        val old = sessions.find { it.refreshToken == request["refresh_token"]?.jsonPrimitive?.contentOrNull }
          ?: return authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        sessions.remove(old)
        session(old.userId)
      }
      "user" -> current?.let { json(200, users.getValue(it.userId)) } ?: authError(401, "bad_jwt", "Invalid JWT")
      "logout" -> {
        sessions.remove(current)
        Reply(204)
      }
      else -> authError(404, "not_found", "Not found: $route")
    }
  }

  private fun signUp(request: JsonObject): Reply {
    val email = request["email"]?.jsonPrimitive?.contentOrNull
    if (email != null && users.values.any { it["email"]?.jsonPrimitive?.contentOrNull == email }) {
      return authError(422, "user_already_exists", "User already registered")
    }
    if (email != null && request["password"]?.jsonPrimitive?.contentOrNull.isNullOrEmpty()) {
      return authError(422, "validation_failed", "Signup requires a valid password")
    }
    val id = UUID.randomUUID().toString()
    users[id] = buildJsonObject {
      put("id", id)
      put("aud", "authenticated")
      put("role", "authenticated")
      put("email", email)
      put("is_anonymous", email == null)
      put("created_at", Instant.now().toString())
      put("app_metadata", buildJsonObject { put("provider", if (email == null) "anonymous" else "email") })
      put("user_metadata", request["data"] ?: JsonObject(emptyMap()))
    }
    return session(id)
  }

  private fun session(userId: String): Reply {
    // Access tokens here are random UUIDs, not the signed JWTs that Supabase Auth issues, so a
    // client cannot read claims from them.
    val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), userId)
    sessions += session
    return json(200, buildJsonObject {
      put("access_token", session.accessToken)
      put("refresh_token", session.refreshToken)
      put("token_type", "bearer")
      // Expiry is only reported and never enforced: a session stays valid until logout or refresh,
      // whereas Supabase rejects an expired access token.
      put("expires_in", 3600)
      put("expires_at", Instant.now().epochSecond + 3600)
      put("user", users.getValue(userId))
    })
  }

  private fun authError(status: Int, code: String, message: String) =
    json(status, buildJsonObject {
      put("code", status)
      put("error_code", code)
      put("msg", message)
    })

  companion object {
    /** Arguments, each optional: port, JDBC URL, user, password. */
    @JvmStatic
    fun main(args: Array<String>) {
      val standIn = SupabaseStandIn(
        args.getOrNull(0)?.toInt() ?: 54321,
        args.getOrNull(1) ?: "jdbc:postgresql://localhost:5432/postgres",
        args.getOrNull(2) ?: "postgres",
        args.getOrNull(3) ?: "postgres"
      )
      println("Supabase stand-in at ${standIn.url}")
    }
  }
}
