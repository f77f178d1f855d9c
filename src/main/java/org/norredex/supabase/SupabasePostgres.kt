/*
 * Holds a Postgrest plugin as a public property alongside a private coroutine scope on the Default
 * dispatcher.
 */
package org.norredex.supabase

import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SupabasePostgres(val postgres: Postgrest) {
  private val scope = CoroutineScope(Dispatchers.Default + Job())
}
