/*
 * Turns each session status from the auth flow into at most one AuthChangeEvent for the listener.
 * Authenticated statuses are split by session source: anonymous, external and sign-in sources all
 * report signedIn, refresh reports tokenRefreshed, and a user change reports userUpdated.
 */
package org.norredex.supabase

import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

class AuthStateCollector(private val listener: (SupabaseAuth.AuthChangeEvent) -> Void) : FlowCollector<SessionStatus> {

  override suspend fun emit(value: SessionStatus) {
    when (value) {
      is SessionStatus.Authenticated -> {
        when (value.source) {
          SessionSource.AnonymousSignIn -> {
            listener(SupabaseAuth.AuthChangeEvent.signedIn)
          }
          SessionSource.External -> {
            // A new and an existing external session look the same to the listener.
            listener(SupabaseAuth.AuthChangeEvent.signedIn)
          }
          is SessionSource.Refresh -> {
            listener(SupabaseAuth.AuthChangeEvent.tokenRefreshed)
          }
          is SessionSource.SignIn -> {
            listener(SupabaseAuth.AuthChangeEvent.signedIn)
          }
          is SessionSource.SignUp, SessionSource.Storage, SessionSource.Unknown -> { }
          is SessionSource.UserChanged -> {
            listener(SupabaseAuth.AuthChangeEvent.userUpdated)
          }
          is SessionSource.UserIdentitiesChanged -> { }
        }
      }
      SessionStatus.Initializing -> {
        listener(SupabaseAuth.AuthChangeEvent.initialSession)
      }
      is SessionStatus.NotAuthenticated -> {
        // Only an explicit sign-out is reported, so other unauthenticated states, like refresh
        // failures, reach the listener as nothing.
        if (value.isSignOut) {
          listener(SupabaseAuth.AuthChangeEvent.signedOut)
        }
      }
      is SessionStatus.RefreshFailure -> { }
    }
  }
}
