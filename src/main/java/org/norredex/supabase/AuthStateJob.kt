/*
 * Feeds the auth session status flow to the listener through an AuthStateCollector, unless the
 * listener was already removed.
 */
package org.norredex.supabase

class AuthStateJob(
  private val supabaseListener: SupabaseAuth.SupabaseListener,
  private val supabaseAuth: SupabaseAuth,
  private val listener: (SupabaseAuth.AuthChangeEvent) -> Void
) {

  suspend fun run() {
    // Removal is checked once, before collecting starts.
    if (supabaseListener.removed) return

    supabaseAuth.auth.sessionStatus.collect(AuthStateCollector(listener))
  }

}
