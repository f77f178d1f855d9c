/*
 * Builds one supabase-kt client from a project URL and key, with the Auth, Postgrest and Functions
 * plugins installed, and wraps each plugin for callers that use callbacks. CountOption maps the
 * names that callers pass to Postgrest's Count values.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Count

class SupabaseClient(supabaseUrl: String, supabaseKey: String) {
  enum class CountOption(val option: Count) {
    exact(Count.EXACT),
    planned(Count.PLANNED),
    estimated(Count.ESTIMATED)
  }

  val client = createSupabaseClient(supabaseUrl, supabaseKey) {
    install(Auth)
    install(Postgrest)
    install(Functions)
  }

  val auth = SupabaseAuth(client.auth)
  val functions = SupabaseFunctions(client.functions)
  val rest = SupabasePostgresClient(this, null)
}
