/*
 * Wraps the supabase-kt Auth plugin for callers that use plain callbacks instead of coroutines.
 * Each public method launches a job on this instance's own scope, running on Dispatchers.Default,
 * and returns at once. The callback goes to that job. onAuthStateChange returns a
 * SupabaseListener; its remove sets removed and cancels the job that delivers the events.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupabaseAuth(val auth: Auth) {
  enum class AuthChangeEvent {
    initialSession,
    signedIn,
    signedOut,
    tokenRefreshed,
    userUpdated,
    userDeleted
  }

  class SupabaseListener {
    var removed = false
      private set
    internal var job: Job? = null

    fun remove() {
      removed = true
      job?.cancel()
    }
  }

  /**
   * A plain Job rather than a SupervisorJob is the parent of every launch here, so one child
   * failing with an exception cancels the whole scope and later calls launch nothing.
   */
  private val scope = CoroutineScope(Dispatchers.Default + Job())

  fun signUp(
    email: String,
    password: String,
    data: String?,
    redirectTo: String?,
    captchaToken: String?,
    callback: (UserInfo?, UserSession?, Throwable?) -> Void
  ) {
    scope.launch {
      SignUpJob(data, this@SupabaseAuth, redirectTo, callback, email, password, captchaToken).run()
    }
  }

  fun signInAnonymously(data: String?, captchaToken: String?, callback: (UserInfo?, UserSession?, Throwable?) -> Void) {
    scope.launch {
      SignInAnonymouslyJob(data, this@SupabaseAuth, captchaToken, callback).run()
    }
  }

  fun refreshSession(refreshToken: String?, callback: (UserSession?, Throwable?) -> Void) {
    scope.launch {
      RefreshSessionJob(refreshToken, this@SupabaseAuth, callback).run()
    }
  }

  fun onAuthStateChange(listener: (AuthChangeEvent) -> Void): SupabaseListener {
    val supabaseListener = SupabaseListener()
    supabaseListener.job = scope.launch {
      AuthStateJob(supabaseListener, this@SupabaseAuth, listener).run()
    }
    return supabaseListener
  }
}
