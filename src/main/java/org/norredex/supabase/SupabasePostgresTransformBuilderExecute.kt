/*
 * Runs one PostgREST request described by the builder's `rpc` or `query` settings and reports the
 * outcome to a callback as one JSON object with `data`, `count`, `status`-style keys or an `error`
 * entry. An RPC setting takes precedence, and the function returns once it is handled, so a table
 * query is never run alongside it. For table queries, the first configured write or read operation
 * that yields a response is used. Its response body then goes through a fixed series of decode
 * attempts until one fits. Every request built here gets the same `applyFilters` and
 * `applyTransformation` steps.
 */
package org.norredex.supabase

import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.RpcMethod
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Executes the configured RPC call or table query and converts the result to JSON.
 *
 * Handles RPC calls as well as insert, update, upsert, delete, and select operations.
 * Nothing is reported when neither an RPC call nor a query is configured.
 *
 * @param callback Called with the resulting JsonObject
 */
internal suspend fun SupabasePostgresTransformBuilder.executeRequest(callback: (JsonObject) -> Void?) {
    // Handle RPC calls separately
    rpc?.let { rpcParams ->
        val rpcFn = rpcParams.fn
        // The args are kept as a JSON text string and parsed only here, just before the call.
        val argsStr = rpcParams.args

        // Parse args JSON if provided
        val args = argsStr?.let {
            try {
                // A malformed args string is reported as an invalid request, and no call goes out.
                Json.decodeFromString<JsonObject>(it)
            } catch (e: Exception) {
                // The error object nests a `message` field, the same shape the table branch uses
                // for an unusable query.
                callback(JsonObject(mapOf("error" to JsonObject(mapOf("message" to JsonPrimitive("Invalid request"))))))
                return
            }
        }

        // This map is shared by the success path and the error path. Whichever path runs passes it
        // to the callback once.
        val result = mutableMapOf<String, JsonElement>()

        try {
            // With no args, the argument-less `rpc` overload is used. Both builder blocks set up
            // count, method, filters and transformation identically.
            val rpcResult = args?.let { jsonArgs ->
                postgrest.rpc(rpcFn, jsonArgs) {
                    rpcParams.countOption?.option?.let { count(it) }
                    if (rpcParams.get == true) method = RpcMethod.GET
                    // If both `get` and `head` are true, HEAD wins because it is assigned last.
                    if (rpcParams.head == true) method = RpcMethod.HEAD
                    filter {
                        applyFilters(this)
                    }
                    applyTransformation(this)
                }
            } ?: postgrest.rpc(rpcFn) {
                rpcParams.countOption?.option?.let { count(it) }
                if (rpcParams.get == true) method = RpcMethod.GET
                if (rpcParams.head == true) method = RpcMethod.HEAD
                filter {
                    applyFilters(this)
                }
                applyTransformation(this)
            }

            // Add count if available
            rpcResult.countOrNull()?.let { count ->
                result["count"] = JsonPrimitive(count)
            }

            // Decode data based on format
            var dataDecoded = false

            // String
            try {
                // This succeeds only when the body decodes as a single JSON string. Arrays and
                // objects throw and fall through to the next attempt.
                val decoded = rpcResult.decodeAs<String>()
                result["data"] = JsonPrimitive(decoded)
                dataDecoded = true
            } catch (e: Exception) { /* continue */ }

            // JsonArray, falling back to a list of primitives
            try {
                if (!dataDecoded) {
                    val decoded = rpcResult.decodeAs<JsonArray>()
                    result["data"] = decoded
                    dataDecoded = true
                }
            } catch (e: Exception) {
                // Reached only when the array decode threw. Once a result has been decoded, the
                // guarded block is skipped and nothing throws.
                try {
                    val decoded = rpcResult.decodeList<JsonPrimitive>()
                    result["data"] = JsonArray(decoded)
                    dataDecoded = true
                } catch (e2: Exception) { /* continue */ }
            }

            // JsonObject
            try {
                if (!dataDecoded) {
                    val decoded = rpcResult.decodeAsOrNull<JsonObject>()
                    if (decoded != null) {
                        result["data"] = decoded
                        dataDecoded = true
                    }
                }
            } catch (e: Exception) { /* continue */ }

            // First of a list of primitives
            try {
                if (!dataDecoded) {
                    // This is tried after array and object decoding have failed.
                    val first = rpcResult.decodeSingleOrNull<JsonPrimitive>()
                    if (first != null) {
                        result["data"] = first
                        dataDecoded = true
                    }
                }
            } catch (e: Exception) { /* continue */ }

            // Default fallback
            if (!dataDecoded) {
                // Unlike the table branch, the raw body is stored even when it is empty.
                result["data"] = JsonPrimitive(rpcResult.data)
            }

            // Extract status and statusCode from the data if available
            try {
                // This is a second, independent parse. Only a body that is a JSON object
                // contributes `status` or `statusCode`, copied as they appear in it. Array or
                // string bodies throw here and are skipped.
                val dataJson = Json.decodeFromString<JsonObject>(rpcResult.data)
                dataJson["status"]?.let { result["status"] = it }
                dataJson["statusCode"]?.let { result["statusCode"] = it }
            } catch (e: Exception) {
                // Not a valid JSON object, skip
            }

            callback(JsonObject(result))
        } catch (e: Exception) {
            // A non-REST failure produces an empty `error` object with no status.
            val errorInfo = mutableMapOf<String, JsonElement>()
            if (e is RestException) {
                errorInfo["status"] = JsonPrimitive(e.statusCode)
                // Under `statusCode` the value is the text from `localizedStringForStatusCode`,
                // not the number. The number goes under `status`.
                errorInfo["statusCode"] = JsonPrimitive(
                    SupabasePostgresFilterBuilder.localizedStringForStatusCode(e.statusCode)
                )
            }
            result["error"] = JsonObject(errorInfo)
            callback(JsonObject(result))
        }
        return
    }

    if (query == null) return

    val result = mutableMapOf<String, JsonElement>()
    var statusCode: Int? = null

    // The operations are tried in the order insert, update, upsert, delete, select, and only the
    // first one yielding a response runs. For example, an insert whose value is a JsonPrimitive
    // produces no request, so control falls through to update.
    try {
        // 1. Insert
        var response: PostgrestResult? = query.insert?.let { insertParams ->
            (insertParams.value as? JsonArray)?.let { values ->
                query.builder.insert(values) {
                    // When `defaultToNull` is unset, it defaults to true.
                    defaultToNull = insertParams.defaultToNull ?: true
                    insertParams.count?.option?.let { count(it) }
                    filter {
                        applyFilters(this)
                    }
                    applyTransformation(this)
                }
            } ?: (insertParams.value as? JsonObject)?.let { value ->
                query.builder.insert(value) {
                    defaultToNull = insertParams.defaultToNull ?: true
                    insertParams.count?.option?.let { count(it) }
                    filter {
                        applyFilters(this)
                    }
                    applyTransformation(this)
                }
            }
        }
        // Any successfully decoded body below resets statusCode to 200.
        if (response != null && query.insert != null) statusCode = 201

        // 2. Update
        if (response == null) {
            // Only a JsonObject value is accepted for update. Any other shape leaves the response
            // null and moves on to upsert.
            response = query.update?.let { updateParams ->
                (updateParams.value as? JsonObject)?.let { value ->
                    query.builder.update(value) {
                        updateParams.count?.option?.let { count(it) }
                        filter {
                            applyFilters(this)
                        }
                        applyTransformation(this)
                    }
                }
            }
        }
        if (response != null && query.update != null) statusCode = 204

        // 3. Upsert
        if (response == null) {
            response = query.upsert?.let { upsertParams ->
                (upsertParams.value as? JsonObject)?.let { value ->
                    query.builder.upsert(value) {
                        upsertParams.ignoreDuplicates?.let { ignoreDuplicates = it }
                        // `onConflict` is assigned even when it is null, unlike
                        // `ignoreDuplicates`, which is only set when present.
                        onConflict = upsertParams.onConflict
                        upsertParams.count?.option?.let { count(it) }
                        filter {
                            applyFilters(this)
                        }
                        applyTransformation(this)
                    }
                }
            }
        }
        if (response != null && query.upsert != null) statusCode = 201

        // 4. Delete
        if (response == null) {
            // Delete takes no value, so a configured delete always produces a request at this
            // point.
            response = query.delete?.let { deleteParams ->
                query.builder.delete {
                    deleteParams.count?.option?.let { count(it) }
                    filter {
                        applyFilters(this)
                    }
                    applyTransformation(this)
                }
            }
        }
        if (response != null && query.delete != null) statusCode = 204

        // 5. Select
        if (response == null) {
            response = query.select?.let { selectParams ->
                val columns = selectParams.column ?: "*"
                query.builder.select(Columns.raw(columns)) {
                    // `head` is only overridden when it is explicitly set.
                    selectParams.head?.let { head = it }
                    selectParams.count?.option?.let { count(it) }
                    filter {
                        applyFilters(this)
                    }
                    applyTransformation(this)
                }
            }
        }
        if (response != null && query.select != null) statusCode = 200

        // Reached when no operation is configured, or when every configured one had a value of an
        // unaccepted shape.
        if (response == null) {
            result["error"] = JsonObject(mapOf("message" to JsonPrimitive("Invalid request")))
            callback(JsonObject(result))
            return
        }

        // A count is present only when a count option was requested and the response carries one.
        response.countOrNull()?.let { result["count"] = JsonPrimitive(it) }

        // Handle String or JSON data
        var handled = false
        try {
            val parsed = response.decodeAs<String>()
            result["data"] = JsonPrimitive(parsed)
            statusCode = 200
            handled = true
        } catch (e: Exception) { /* ignore */ }

        try {
            if (!handled) {
                // This is the first of the remaining decode steps, tried in the same order as the
                // RPC branch: array, primitive list, object, single primitive.
                val parsed = response.decodeAs<JsonArray>()
                result["data"] = parsed
                statusCode = 200
                handled = true
            }
        } catch (e: Exception) {
            // Not a JsonArray, try a list of JsonPrimitive
            try {
                val parsedList = response.decodeList<JsonPrimitive>()
                result["data"] = JsonArray(parsedList)
                statusCode = 200
                handled = true
            } catch (e2: Exception) { /* ignore */ }
        }

        try {
            if (!handled) {
                val parsed = response.decodeAsOrNull<JsonObject>()
                if (parsed != null) {
                    result["data"] = parsed
                    statusCode = 200
                    handled = true
                }
            }
        } catch (e: Exception) { }

        try {
            if (!handled) {
                val first = response.decodeSingleOrNull<JsonPrimitive>()
                if (first != null) {
                    result["data"] = first
                    statusCode = 200
                    handled = true
                }
            }
        } catch (e: Exception) { }

        // An empty body adds no `data` key and leaves `statusCode` as the operation set it. For
        // example, a delete whose body is empty reports status 204.
        if (!handled && response.data.isNotEmpty()) {
            result["data"] = JsonPrimitive(response.data)
            statusCode = 200
        }

        // Add status
        // With no operation status and no decoded data, status and statusText are omitted.
        statusCode?.let {
            result["status"] = JsonPrimitive(it)
            result["statusText"] = JsonPrimitive(SupabasePostgresFilterBuilder.localizedStringForStatusCode(it))
        }

        // On success, the result holds `data` when a decode fits, plus optional `count`, `status`
        // and `statusText`.
        callback(JsonObject(result))

    } catch (e: Exception) {
        // This catches failures from any of the five requests. A RestException contributes its
        // numeric status and the matching text, and any other exception gives an empty `error`
        // object.
        val errInfo = mutableMapOf<String, JsonElement>()
        if (e is RestException) {
            errInfo["status"] = JsonPrimitive(e.statusCode)
            errInfo["statusCode"] = JsonPrimitive(
                SupabasePostgresFilterBuilder.localizedStringForStatusCode(e.statusCode)
            )
        }
        result["error"] = JsonObject(errInfo)
        callback(JsonObject(result))
    }
}
