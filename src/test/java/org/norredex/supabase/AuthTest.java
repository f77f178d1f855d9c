/*
 * Checks SupabaseAuth against the server that StandInTest starts. It covers the results of
 * sign-up, anonymous sign-in and refresh, and the events onAuthStateChange delivers until the
 * listener is removed. It also checks how AuthStateCollector turns each supabase-kt SessionStatus
 * into zero or one AuthChangeEvent. The static helpers turn each callback call into a Result
 * through the inherited await, so assertions run only after the callback has fired.
 */
package org.norredex.supabase;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jan.supabase.auth.SignOutScope;
import io.github.jan.supabase.auth.providers.builtin.Email;
import io.github.jan.supabase.auth.status.RefreshFailureCause;
import io.github.jan.supabase.auth.status.SessionSource;
import io.github.jan.supabase.auth.status.SessionStatus;
import io.github.jan.supabase.auth.user.UserInfo;
import io.github.jan.supabase.auth.user.UserSession;
import io.github.jan.supabase.exceptions.RestException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.SerializationException;
import org.junit.jupiter.api.Test;
import org.norredex.supabase.SupabaseAuth.AuthChangeEvent;

class AuthTest extends StandInTest {
  /**
   * One record serves all three auth calls; refresh has no user, so its Result carries null there.
   */
  record Result(UserInfo user, UserSession session, Throwable error) {}

  static Result signUp(SupabaseAuth auth, String email, String data) throws Exception {
    return await(f -> auth.signUp(email, "secret", data, null, null, (u, s, e) -> { f.complete(new Result(u, s, e)); return null; }));
  }

  static Result signInAnonymously(SupabaseAuth auth, String data) throws Exception {
    return await(f -> auth.signInAnonymously(data, null, (u, s, e) -> { f.complete(new Result(u, s, e)); return null; }));
  }

  static Result refresh(SupabaseAuth auth, String token) throws Exception {
    return await(f -> auth.refreshSession(token, (s, e) -> { f.complete(new Result(null, s, e)); return null; }));
  }

  @Test
  void signUpGivesTheUserWithItsMetadataAndASession() throws Exception {
    SupabaseAuth auth = newClient().getAuth();
    // Metadata goes in as JSON text and comes back as a JsonElement, so a string value prints with
    // its quotes.
    Result created = signUp(auth, "ann@example.com", "{\"nick\":\"ann\"}");
    assertNull(created.error());
    assertEquals("ann@example.com", created.user().getEmail());
    assertEquals("\"ann\"", created.user().getUserMetadata().get("nick").toString());
    assertNotNull(created.session().getAccessToken());

    // Signing up the same email again is expected to fail with a RestException and no user.
    Result taken = signUp(auth, "ann@example.com", null);
    assertInstanceOf(RestException.class, taken.error());
    assertNull(taken.user());

    // Metadata that is not JSON is expected to fail as a SerializationException, with no session.
    Result badData = signUp(auth, "bob@example.com", "not json");
    assertInstanceOf(SerializationException.class, badData.error());
    assertNull(badData.session());
  }

  @Test
  void signInAnonymouslyGivesANewAnonymousUser() throws Exception {
    SupabaseAuth auth = newClient().getAuth();
    Result signedIn = signInAnonymously(auth, "{\"plan\":\"free\"}");
    assertNull(signedIn.error());
    // An anonymous user is expected to have no email, while its id must match the session's user.
    assertNull(signedIn.user().getEmail());
    assertEquals("\"free\"", signedIn.user().getUserMetadata().get("plan").toString());
    assertEquals(signedIn.user().getId(), signedIn.session().getUser().getId());

    assertInstanceOf(SerializationException.class, signInAnonymously(auth, "[").error());
  }

  @Test
  void refreshSessionGivesANewSession() throws Exception {
    SupabaseAuth auth = newClient().getAuth();
    // The first sign-in sets the session that refresh with a null token is expected to refresh. An
    // explicit refresh token must be accepted and rotated, and an unknown one rejected.
    UserSession first = signInAnonymously(auth, null).session();

    UserSession current = refresh(auth, null).session();
    assertNotEquals(first.getAccessToken(), current.getAccessToken());
    // The new session is expected to become the plugin's current session too, not only to reach
    // the callback.
    assertEquals(current, auth.getAuth().currentSessionOrNull());

    UserSession explicit = refresh(auth, current.getRefreshToken()).session();
    assertNotEquals(current.getRefreshToken(), explicit.getRefreshToken());

    assertInstanceOf(RestException.class, refresh(auth, "unknown").error());
  }

  @Test
  void onAuthStateChangeReportsUntilRemoved() throws Exception {
    SupabaseAuth auth = newClient().getAuth();
    LinkedBlockingQueue<AuthChangeEvent> events = new LinkedBlockingQueue<>();
    SupabaseAuth.SupabaseListener listener = auth.onAuthStateChange(event -> {
      // initialSession is left out so that only events caused by the calls below reach the queue.
      if (event != AuthChangeEvent.initialSession) events.add(event);
      return null;
    });

    signInAnonymously(auth, null);
    assertEquals(AuthChangeEvent.signedIn, events.poll(10, TimeUnit.SECONDS));
    refresh(auth, null);
    assertEquals(AuthChangeEvent.tokenRefreshed, events.poll(10, TimeUnit.SECONDS));
    // Signs out through the supabase-kt plugin directly, since SupabaseAuth has no sign-out;
    // runBlocking lets Java call the suspend function by passing the continuation c.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> auth.getAuth().signOut(SignOutScope.LOCAL, c));
    assertEquals(AuthChangeEvent.signedOut, events.poll(10, TimeUnit.SECONDS));

    // After remove, a new sign-in must leave the queue empty for a full second.
    listener.remove();
    assertTrue(listener.getRemoved());
    signInAnonymously(auth, null);
    assertNull(events.poll(1, TimeUnit.SECONDS));
  }

  @Test
  void collectorMapsEachStatusAndSourceToItsEvent() throws Exception {
    // A real session is needed only to build Authenticated statuses; the collector is driven
    // directly through emit.
    UserSession session = signInAnonymously(newClient().getAuth(), null).session();
    // Sign-ins from any source give signedIn, Refresh gives tokenRefreshed and UserChanged gives
    // userUpdated. Sign-up, storage, unknown and identity changes give nothing. NotAuthenticated
    // gives signedOut only when its flag is true, and a refresh failure gives nothing.
    Map<SessionStatus, List<AuthChangeEvent>> expected = Map.ofEntries(
        Map.entry(authenticated(SessionSource.AnonymousSignIn.INSTANCE, session), List.of(AuthChangeEvent.signedIn)),
        Map.entry(authenticated(SessionSource.External.INSTANCE, session), List.of(AuthChangeEvent.signedIn)),
        Map.entry(authenticated(new SessionSource.SignIn(Email.INSTANCE), session), List.of(AuthChangeEvent.signedIn)),
        Map.entry(authenticated(new SessionSource.Refresh(session), session), List.of(AuthChangeEvent.tokenRefreshed)),
        Map.entry(authenticated(new SessionSource.UserChanged(session), session), List.of(AuthChangeEvent.userUpdated)),
        Map.entry(authenticated(new SessionSource.SignUp(Email.INSTANCE), session), List.of()),
        Map.entry(authenticated(SessionSource.Storage.INSTANCE, session), List.of()),
        Map.entry(authenticated(SessionSource.Unknown.INSTANCE, session), List.of()),
        Map.entry(authenticated(new SessionSource.UserIdentitiesChanged(session), session), List.of()),
        Map.entry(SessionStatus.Initializing.INSTANCE, List.of(AuthChangeEvent.initialSession)),
        Map.entry(new SessionStatus.NotAuthenticated(true), List.of(AuthChangeEvent.signedOut)),
        Map.entry(new SessionStatus.NotAuthenticated(false), List.of()),
        Map.entry(new SessionStatus.RefreshFailure(new RefreshFailureCause.NetworkError(new Exception())), List.of()));

    for (Map.Entry<SessionStatus, List<AuthChangeEvent>> entry : expected.entrySet()) {
      List<AuthChangeEvent> events = new ArrayList<>();
      // A fresh collector and list for each entry keep one status's events from counting for
      // another; the status text names any failing entry.
      AuthStateCollector collector = new AuthStateCollector(event -> { events.add(event); return null; });
      BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> collector.emit(entry.getKey(), c));
      assertEquals(entry.getValue(), events, entry.getKey().toString());
    }
  }

  static SessionStatus authenticated(SessionSource source, UserSession session) {
    return new SessionStatus.Authenticated(session, source);
  }
}
