/*
 * Refreshes a session with the given refresh token, or the current one when none is given, and
 * passes the session or the caught exception to the callback.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.user.UserSession

class RefreshSessionJob(
  private val refreshToken: String?,
  private val supabaseAuth: SupabaseAuth,
  private val callback: (UserSession?, Throwable?) -> Void
) {

  suspend fun run() {
    try {
      val session = if (refreshToken != null) {
        supabaseAuth.auth.refreshSession(refreshToken)
      } else {
        supabaseAuth.auth.refreshCurrentSession()
        // The session is read back after the refresh and may be null.
        supabaseAuth.auth.currentSessionOrNull()
      }
      callback(session, null)
    } catch (e: Exception) {
      callback(null, e)
    }
  }

}
