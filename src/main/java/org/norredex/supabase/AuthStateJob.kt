package org.norredex.supabase

class AuthStateJob(
  private val ret: SupabaseAuth.SupabaseListener,
  private val supabaseAuth: SupabaseAuth,
  private val listener: (SupabaseAuth.AuthChangeEvent) -> Void
) {

  suspend fun run() {
    // The removed flag is checked once before collecting; once collection starts it is not checked
    // again.
    if (ret.removed) return

    supabaseAuth.auth.sessionStatus.collect(AuthStateCollector(listener))
  }

}
