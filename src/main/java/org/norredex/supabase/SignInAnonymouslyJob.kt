/*
 * Signs in anonymously with optional user metadata and a captcha token. Afterwards it reports the
 * client's current user and session, or the caught exception with both nulls.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SignInAnonymouslyJob(
  private val data: String?,
  private val supabaseAuth: SupabaseAuth,
  private val captchaToken: String?,
  private val callback: (UserInfo?, UserSession?, Throwable?) -> Void
) {

  suspend fun run() {
    try {
      val jsonData = if (this.data != null) {
        // The data must be a JSON object, so invalid or non-object JSON throws here and goes to
        // the callback as an error.
        Json.decodeFromString<JsonObject>(this.data)
      } else {
        null
      }
      supabaseAuth.auth.signInAnonymously(jsonData, captchaToken)
      // User and session are read from the client after sign-in, and either may be null.
      val user = supabaseAuth.auth.currentUserOrNull()
      val session = supabaseAuth.auth.currentSessionOrNull()
      callback(user, session, null)
    } catch (e: Exception) {
      callback(null, null, e)
    }
  }

}
