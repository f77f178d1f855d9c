// Stand-in for PostgREST, for this library's tests and example only: it turns the requests that
// supabase-kt's Postgrest plugin sends into SQL on PostgreSQL, always with the values as
// parameters, and answers as PostgREST does. Served by SupabaseStandIn under /rest/v1.
package stubs

import com.sun.net.httpserver.Headers
import java.net.URLDecoder
import java.sql.Connection
import java.sql.SQLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException

class RestStandIn(private val db: Connection) {
  private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")
  private val operators = mapOf(
    "eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=",
    "like" to "LIKE", "ilike" to "ILIKE", "is" to "IS", "in" to "IN"
  )
  /**
   * Only these ten operators count as filters. Others PostgREST accepts, such as cs, fts or
   * not.eq, and its or and and parameters, don't match here. They fall into rpcArgs, which table
   * requests ignore, so no filter is applied for them.
   */
  private val filterValue = Regex("^(${operators.keys.joinToString("|")})\\..*", RegexOption.DOT_MATCHES_ALL)

  /**
   * handle reads no Authorization header and runs every statement on the one connection it was
   * given, unlike PostgREST, which switches to the role named in the request's JWT.
   */
  fun handle(path: String, method: String, headers: Headers, query: String?, body: ByteArray): Reply {
    val read = method == "GET" || method == "HEAD"
    val schema = headers.getFirst(if (read) "Accept-Profile" else "Content-Profile") ?: "public"
    val prefer = headers["Prefer"].orEmpty().flatMap { it.split(",") }.map { it.trim() }
    val single = headers["Accept"].orEmpty().any { it.contains("application/vnd.pgrst.object+json") }
    val params = query.orEmpty().split("&").filter { it.isNotEmpty() }.map {
      URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
    val param = { name: String -> params.firstOrNull { it.first == name }?.second }
    val (filters, rpcArgs) = params.filter { it.first !in reserved }.partition { filterValue.matches(it.second) }
    val rpc = path.startsWith("rpc/")
    val input = if (body.isEmpty()) null else Json.parseToJsonElement(body.decodeToString())
    val values = mutableListOf<String?>()
    val rowsOf = { json: JsonElement? -> if (json is JsonArray) json.map { it.jsonObject } else listOfNotNull(json?.jsonObject) }
    return try {
      // As PostgREST does, the request's method is readable in SQL as current_setting('request.method').
      query("SELECT set_config('request.method', ?, false)", listOf(method)) {}
      val core = if (rpc) {
        val function = path.removePrefix("rpc/")
        val args = if (read) {
          rpcArgs.map { (name, value) ->
            name to text(runCatching { Json.parseToJsonElement(value) }.getOrElse { JsonPrimitive(value) })
          }
        } else {
          rowsOf(input).firstOrNull().orEmpty().map { (name, value) -> name to text(value) }
        }
        values += args.map { it.second }
        val call = "${ident(schema)}.${ident(function)}(${args.joinToString { "${ident(it.first)} => ?" }})"
        if (!returnsSet(schema, function)) {
          val value = query("SELECT to_json($call)::text", values) { it.getString(1) ?: "null" }
          return json(200, Json.parseToJsonElement(value))
        }
        "SELECT * FROM $call${where(filters, values)}"
      } else {
        val table = "${ident(schema)}.${ident(path)}"
        when (method) {
          "GET", "HEAD" -> "SELECT * FROM $table${where(filters, values)}"
          "POST" -> insert(table, rowsOf(input), prefer, param("columns"), param("on_conflict"), values)
          "PATCH" -> {
            val set = input!!.jsonObject.entries.joinToString { (column, value) ->
              values += text(value)
              "${ident(column)} = ?"
            }
            "UPDATE $table SET $set${where(filters, values)} RETURNING *"
          }
          "DELETE" -> "DELETE FROM $table${where(filters, values)} RETURNING *"
          else -> return json(405, error("PGRST117", "Unsupported HTTP method: $method"))
        }
      }
      // select is only split on commas into quoted column names, so aliases, casts, JSON paths and
      // embedded resources, which PostgREST accepts, are taken as one column name each.
      val columns = param("select")?.takeIf { it != "*" }?.split(",")?.joinToString { ident(it.trim()) } ?: "*"
      val order = param("order")?.split(",")?.joinToString(", ", " ORDER BY ") { term ->
        val parts = term.split(".")
        ident(parts[0]) + parts.drop(1).joinToString("") {
          mapOf("asc" to " ASC", "desc" to " DESC", "nullsfirst" to " NULLS FIRST", "nullslast" to " NULLS LAST").getValue(it)
        }
      }.orEmpty()
      val offset = param("offset")?.toLong() ?: 0
      val limit = param("limit")?.toLong()?.let { " LIMIT $it" }.orEmpty()
      val sql = "WITH r AS ($core) SELECT coalesce(json_agg(x), '[]')::text, (SELECT count(*) FROM r) " +
        "FROM (SELECT $columns FROM r$order$limit OFFSET $offset) x"
      val (rows, total) = query(sql, values) { Json.parseToJsonElement(it.getString(1)).jsonArray to it.getLong(2) }
      val range = if (rows.isEmpty()) "*" else "$offset-${offset + rows.size - 1}"
      val counted = prefer.any { it.startsWith("count=") }
      val contentRange = mapOf("Content-Range" to "$range/${if (counted) total else "*"}")
      val representation = read || method == "POST" && rpc || "return=representation" in prefer
      val status = if (method == "POST" && !rpc) 201 else if (representation) 200 else 204
      when {
        !representation -> Reply(status, null, contentRange)
        single && rows.size != 1 -> json(
          406, error("PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains ${rows.size} rows")
        )
        single -> json(status, rows.single(), contentRange)
        else -> json(status, rows, contentRange)
      }
    } catch (e: SQLException) {
      // Only these states get their own status. PostgREST maps more of them, for example a foreign
      // key violation to 409 or a missing privilege to 401 or 403, where this gives 400.
      val status = when (e.sqlState) {
        "42P01", "42883" -> 404
        "23505" -> 409
        else -> 400
      }
      val message = (e as? PSQLException)?.serverErrorMessage
      json(status, error(e.sqlState, message?.message ?: e.message.orEmpty(), message?.detail, message?.hint))
    }
  }

  private fun insert(
    table: String,
    rows: List<JsonObject>,
    prefer: List<String>,
    columnsParam: String?,
    onConflict: String?,
    values: MutableList<String?>
  ): String {
    val columns = columnsParam?.split(",") ?: rows.flatMap { it.keys }.distinct()
    val missing = if ("missing=default" in prefer) "DEFAULT" else "NULL"
    val rowsSql = rows.joinToString { row ->
      columns.joinToString(", ", "(", ")") { column ->
        row[column]?.let { values += text(it); "?" } ?: missing
      }
    }
    val conflict = when {
      "resolution=ignore-duplicates" in prefer -> " ON CONFLICT (${conflictColumns(table, onConflict)}) DO NOTHING"
      "resolution=merge-duplicates" in prefer -> " ON CONFLICT (${conflictColumns(table, onConflict)}) DO UPDATE SET " +
        columns.joinToString { "${ident(it)} = EXCLUDED.${ident(it)}" }
      else -> ""
    }
    return "INSERT INTO $table (${columns.joinToString { ident(it) }}) VALUES $rowsSql$conflict RETURNING *"
  }

  /** The on_conflict columns, else the table's primary key, as PostgREST takes them. */
  private fun conflictColumns(table: String, onConflict: String?): String {
    val columns = onConflict?.split(",") ?: query(
      "SELECT string_agg(a.attname, ',') FROM pg_index i JOIN pg_attribute a " +
        "ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey) WHERE i.indrelid = ?::regclass AND i.indisprimary",
      listOf(table)
    ) { it.getString(1) }.split(",")
    return columns.joinToString { ident(it.trim()) }
  }

  private fun returnsSet(schema: String, function: String): Boolean =
    query("SELECT bool_or(proretset) FROM pg_proc WHERE proname = ? AND pronamespace = ?::regnamespace", listOf(function, ident(schema))) {
      it.getObject(1) as Boolean? ?: throw SQLException("Could not find the function $schema.$function", "42883")
    }

  private fun where(filters: List<Pair<String, String>>, values: MutableList<String?>): String =
    if (filters.isEmpty()) "" else filters.joinToString(" AND ", " WHERE ") { (column, filter) ->
      val operator = filter.substringBefore(".")
      val value = filter.substringAfter(".")
      when (operator) {
        "is" -> "${ident(column)} IS " + value.uppercase().also { require(it in setOf("NULL", "TRUE", "FALSE", "UNKNOWN")) }
        "in" -> {
          val items = Regex("\"(?:\\\\.|[^\"\\\\])*\"|[^,]+").findAll(value.removePrefix("(").removeSuffix(")")).map { unquote(it.value) }.toList()
          values += items
          "${ident(column)} IN (${items.joinToString { "?" }})"
        }
        else -> {
          values += unquote(value).let { if (operator.endsWith("like")) it.replace('*', '%') else it }
          "${ident(column)} ${operators.getValue(operator)} ?"
        }
      }
    }

  private fun <T> query(sql: String, values: List<String?>, read: (java.sql.ResultSet) -> T): T =
    db.prepareStatement(sql).use { statement ->
      values.forEachIndexed { index, value -> statement.setString(index + 1, value) }
      statement.executeQuery().use { result ->
        result.next()
        read(result)
      }
    }

  private fun error(code: String?, message: String, details: String? = null, hint: String? = null) = buildJsonObject {
    put("code", code)
    put("message", message)
    put("details", details)
    put("hint", hint)
  }

  private fun ident(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

  private fun unquote(value: String) =
    if (value.length > 1 && value.startsWith("\"") && value.endsWith("\"")) {
      value.substring(1, value.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
    } else {
      value
    }

  /** A JSON value as the text PostgreSQL reads for its column: strings bare, objects and arrays as JSON. */
  private fun text(value: JsonElement): String? = when (value) {
    is JsonNull -> null
    is JsonPrimitive -> value.content
    else -> value.toString()
  }
}
