/*
 * Lets callers invoke edge functions through a callback instead of a suspend call. invoke launches
 * a coroutine on the wrapper's own scope and turns the optional InvokeOptions into request
 * settings: method, headers, and a JSON or byte body. It then adds an x-region header from the
 * plugin's default region and passes either the response or the thrown exception to the callback.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package org.norredex.supabase

import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.util.moveToByteArray
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SupabaseFunctions(private val functions: Functions) {
  class InvokeOptions() {
    constructor(fileBody: ByteBuffer) : this() {
      this.fileBody = fileBody
    }
    constructor(json: String) : this() {
      // Input that is not a JSON object throws here, before any request is made.
      this.jsonBody = Json.decodeFromString<JsonObject?>(json)
    }

    internal var _method: HttpMethod? = null
    /**
     * Only the five exact uppercase names map to a method; any other string, such as "post", sets
     * _method to null, which invoke treats as POST.
     */
    var method: String?
      get() {
        return when (_method) {
          HttpMethod.Post -> {
            "POST"
          }

          HttpMethod.Get -> {
            "GET"
          }

          HttpMethod.Put -> {
            "PUT"
          }

          HttpMethod.Delete -> {
            "DELETE"
          }

          HttpMethod.Patch -> {
            "PATCH"
          }

          else -> null
        }
      }
      set(value) {
        _method = when (value) {
          "POST" -> {
            HttpMethod.Post
          }

          "GET" -> {
            HttpMethod.Get
          }

          "PUT" -> {
            HttpMethod.Put
          }

          "DELETE" -> {
            HttpMethod.Delete
          }

          "PATCH" -> {
            HttpMethod.Patch
          }

          else -> null
        }
      }

    var headers: Map<String, String>? = null
    var fileBody: ByteBuffer? = null
    var jsonBody: JsonObject? = null
  }

  private val scope = CoroutineScope(Dispatchers.Default + Job())


  /**
   * Returns immediately; the callback later runs on a Default dispatcher thread with the response
   * and null on success, or null and the exception on failure.
   */
  fun invoke(functionName: String, options: InvokeOptions? = null, callback: (HttpResponse?, Exception?) -> Void?) {

    scope.launch {
      try{
        val region = functions.config.defaultRegion
        val response = functions.api.request(functionName) {
          method = HttpMethod.Post
          options?._method?.let {
            method = it
          }

          // Set when the caller's headers already include Content-Type, so the JSON step does not
          // append a second one.
          var isContentTypeSet = false

          options?.headers?.let { headers ->
            isContentTypeSet = headers.containsKey(HttpHeaders.ContentType)
            headers.forEach { (name, value) ->
              this.headers.append(name, value)
            }
          }

          options?.jsonBody?.let { jsonBody ->
            setBody(jsonBody)

            if(!isContentTypeSet) headers.append(HttpHeaders.ContentType, "application/json")
          }

          // Runs after the JSON step, so if both bodies are set the bytes are what is sent;
          // duplicate() leaves the caller's buffer position unchanged while its remaining bytes
          // are copied.
          options?.fileBody?.let { buffer ->
            setBody(buffer.duplicate().moveToByteArray())
          }

          // sets default region header
          header("x-region",region.value)
        }

        callback(response, null)
      } catch (e: Exception) {
        callback(null, e)
      }
    }
  }
}
