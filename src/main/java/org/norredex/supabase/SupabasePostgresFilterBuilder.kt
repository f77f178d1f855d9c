/*
 * Adds row filters to a pending table query or database function call, and returns the same
 * instance so calls can be chained. Each filter is kept as a lambda that applyFilters later
 * replays on Postgrest's filter builder. The first constructor is for function calls, the second
 * for table queries.
 */
package org.norredex.supabase

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.ktor.http.HttpStatusCode

class SupabasePostgresFilterBuilder : SupabasePostgresTransformBuilder {
  constructor(
    postgrest: Postgrest,
    fn: String,
    args: String?,
    get: Boolean?,
    head: Boolean?,
    countOption: SupabaseClient.CountOption?
  ) : super(postgrest, rpc = Rpc(fn, args, get, head, countOption))

  constructor(postgrest: Postgrest, query: Query) : super(postgrest, query = query)

  fun eq(column: String, value: Any): SupabasePostgresFilterBuilder {
    filters.add { eq(column, value) }
    return this
  }

  fun filter(column: String, operator: String, value: Any?): SupabasePostgresFilterBuilder {
    // operator must equal some FilterOperator identifier, such as gt or in; first throws
    // NoSuchElementException for any other, at this call rather than at execute.
    val filterOperator = FilterOperator.entries.first { it.identifier == operator }
    filters.add { filter(column, filterOperator, value) }
    return this
  }

  companion object {
    @JvmStatic
    fun localizedStringForStatusCode(statusCode: Int): String {
      return HttpStatusCode.fromValue(statusCode).description
    }
  }
}
