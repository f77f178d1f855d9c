/*
 * Entry point for table queries and remote procedure calls on a wrapped client, optionally tied to
 * a schema. from builds a schema-qualified query when a schema is set and a plain one otherwise.
 * schema returns a new client rather than changing this one, and rpc hands its arguments unchanged
 * to a filter builder.
 */
package org.norredex.supabase

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SupabasePostgresClient(val client: SupabaseClient, val schema: String?) {
  private val scope = CoroutineScope(Dispatchers.Default + Job())

  fun from(table: String): SupabasePostgresQueryBuilder {

    val query = schema?.let {
      client.client.from(it, table)
    } ?: client.client.from(table)

    return SupabasePostgresQueryBuilder(query)
  }

  fun schema(schema: String): SupabasePostgresClient {

    return SupabasePostgresClient(this.client, schema)
  }

  @JvmOverloads
  fun rpc(
    fn: String,
    args: String? = null,
    get: Boolean? = null,
    head: Boolean? = null,
    countOption: SupabaseClient.CountOption? = null
  ): SupabasePostgresFilterBuilder {

    return SupabasePostgresFilterBuilder(
      client.client.postgrest,
      fn,
      args,
      get,
      head,
      countOption
    )
  }
}
