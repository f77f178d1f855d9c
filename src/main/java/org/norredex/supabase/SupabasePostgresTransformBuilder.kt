/*
 * Holds a pending PostgREST request until execute: either an Rpc or a Query that describes the
 * operation. It also keeps two ordered lists of lambdas, filters and transformations. applyFilters
 * and applyTransformation replay these on supabase-kt's builders in the order they were added.
 * select, order, limit and single only append to the transformations list and return this for
 * chaining. execute launches executeRequest on this instance's own scope and returns at once.
 */
package org.norredex.supabase

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import io.github.jan.supabase.postgrest.query.PostgrestRequestBuilder
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class SupabasePostgresTransformBuilder(
  val postgrest: Postgrest,
  val rpc: Rpc? = null,
  val query: Query? = null
) {
  class Rpc(
    val fn: String,
    val args: String?,
    val get: Boolean?,
    val head: Boolean?,
    val countOption: SupabaseClient.CountOption?
  )

  class Query(
    val builder: PostgrestQueryBuilder,
    val insert: Insert? = null,
    val update: Update? = null,
    val upsert: Upsert? = null,
    val delete: Delete? = null,
    val select: Select? = null
  )

  class Insert(val value: JsonElement?, val defaultToNull: Boolean?, val count: SupabaseClient.CountOption?)
  class Update(val value: JsonElement?, val count: SupabaseClient.CountOption?)
  class Upsert(
    val value: JsonElement?,
    val onConflict: String?,
    val ignoreDuplicates: Boolean?,
    val count: SupabaseClient.CountOption?
  )
  class Delete(val count: SupabaseClient.CountOption?)
  class Select(val column: String?, val head: Boolean?, val count: SupabaseClient.CountOption?)

  private val scope = CoroutineScope(Dispatchers.Default + Job())
  /**
   * internal so that SupabasePostgresFilterBuilder, in the same module, can append to it.
   */
  internal val filters = mutableListOf<PostgrestFilterBuilder.() -> Unit>()
  private val transformations = mutableListOf<PostgrestRequestBuilder.() -> Unit>()

  fun applyFilters(builder: PostgrestFilterBuilder) {
    filters.forEach { builder.it() }
  }

  fun applyTransformation(builder: PostgrestRequestBuilder) {
    transformations.forEach { builder.it() }
  }

  @JvmOverloads
  fun select(columns: String = "*"): SupabasePostgresTransformBuilder {
    transformations.add { select(Columns.raw(columns)) }
    return this
  }

  @JvmOverloads
  fun order(column: String, ascending: Boolean = true): SupabasePostgresTransformBuilder {
    transformations.add { order(column, if (ascending) Order.ASCENDING else Order.DESCENDING) }
    return this
  }

  fun limit(count: Long): SupabasePostgresTransformBuilder {
    transformations.add { limit(count) }
    return this
  }

  fun single(): SupabasePostgresTransformBuilder {
    transformations.add { single() }
    return this
  }

  /**
   * Returns before the request is sent, because the coroutine runs later on Dispatchers.Default.
   * Callers that need the result must wait for the callback, as the tests do with a future.
   */
  fun execute(callback: (JsonObject) -> Void?) {
    scope.launch {
      executeRequest(callback)
    }
  }
}
