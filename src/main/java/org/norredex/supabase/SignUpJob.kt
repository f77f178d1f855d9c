/*
 * Signs up with email and password, optional JSON metadata, a redirect target and a captcha token.
 * It passes the returned user and the current session to the callback, or the caught exception
 * with both nulls.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SignUpJob(
  private val data: String?,
  private val supabaseAuth: SupabaseAuth,
  private val redirectTo: String?,
  private val callback: (UserInfo?, UserSession?, Throwable?) -> Void,
  private val email: String,
  private val password: String,
  private val captchaToken: String?
) {

  suspend fun run() {
    try {
      val jsonData = if (this.data != null) {
        // Malformed or non-object JSON throws before any sign-up request is made.
        Json.decodeFromString<JsonObject>(this.data)
      } else {
        null
      }
      val user = supabaseAuth.auth.signUpWith(Email, redirectTo) {
        // The builder's own email, password and captchaToken shadow the job's fields, so those
        // fields are qualified with this@SignUpJob.
        this.email = this@SignUpJob.email
        this.password = this@SignUpJob.password
        this.data = jsonData
        this.captchaToken = this@SignUpJob.captchaToken
      }
      // The session is read separately and may be null after sign-up.
      callback(user, supabaseAuth.auth.currentSessionOrNull(), null)
    } catch (e: Exception) {
      callback(null, null, e)
    }
  }

}
