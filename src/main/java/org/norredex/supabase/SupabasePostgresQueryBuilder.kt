/*
 * Starts a table request. Each method records one operation (select, insert, update, upsert or
 * delete) and its options in a Query, then returns a new filter builder for it. Filters,
 * transformations and execution are left to that builder. The wrapped PostgrestQueryBuilder
 * travels inside the Query, and its postgrest instance goes to the new builder. Row values arrive
 * as JSON text and are parsed here.
 */
package org.norredex.supabase

import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SupabasePostgresQueryBuilder(private val query: PostgrestQueryBuilder) {

  /**
   * JvmOverloads gives Java callers forms that drop trailing arguments, so select(),
   * select(columns), select(columns, head) and select(columns, head, count) all exist.
   */
  @JvmOverloads
  fun select(
    columns: String? = null,
    head: Boolean? = null,
    count: SupabaseClient.CountOption? = null
  ): SupabasePostgresFilterBuilder {
    return builder(SupabasePostgresTransformBuilder.Query(query, select = SupabasePostgresTransformBuilder.Select(columns, head, count)))
  }

  @JvmOverloads
  fun insert(
    values: String,
    defaultToNull: Boolean? = null,
    count: SupabaseClient.CountOption? = null
  ): SupabasePostgresFilterBuilder {
    return builder(SupabasePostgresTransformBuilder.Query(query, insert = SupabasePostgresTransformBuilder.Insert(parse(values), defaultToNull, count)))
  }

  @JvmOverloads
  fun update(value: String, count: SupabaseClient.CountOption? = null): SupabasePostgresFilterBuilder {
    return builder(SupabasePostgresTransformBuilder.Query(query, update = SupabasePostgresTransformBuilder.Update(parse(value), count)))
  }

  @JvmOverloads
  fun upsert(
    value: String,
    onConflict: String? = null,
    ignoreDuplicates: Boolean? = null,
    count: SupabaseClient.CountOption? = null
  ): SupabasePostgresFilterBuilder {
    return builder(
      SupabasePostgresTransformBuilder.Query(
        query,
        upsert = SupabasePostgresTransformBuilder.Upsert(parse(value), onConflict, ignoreDuplicates, count)
      )
    )
  }

  @JvmOverloads
  fun delete(count: SupabaseClient.CountOption? = null): SupabasePostgresFilterBuilder {
    return builder(SupabasePostgresTransformBuilder.Query(query, delete = SupabasePostgresTransformBuilder.Delete(count)))
  }

  /**
   * Each call makes a fresh builder with empty filter and transformation lists, so two requests
   * started from the same query builder don't share filters.
   */
  private fun builder(query: SupabasePostgresTransformBuilder.Query): SupabasePostgresFilterBuilder {
    return SupabasePostgresFilterBuilder(this.query.postgrest, query)
  }

  /**
   * JSON that does not parse gives null, which execute reports as an invalid request.
   */
  private fun parse(json: String): JsonElement? {
    return try {
      Json.parseToJsonElement(json)
    } catch (e: Exception) {
      null
    }
  }
}
