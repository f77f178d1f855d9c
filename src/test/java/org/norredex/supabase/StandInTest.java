package org.norredex.supabase;

import io.github.jan.supabase.auth.status.SessionStatus;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.SupabaseStandIn;

/** Starts the stand-in server on a free port for a test class. */
abstract class StandInTest {
  static SupabaseStandIn standIn;

  @BeforeAll
  static void startStandIn() {
    // Port 0 lets the system choose a free port.
    standIn = new SupabaseStandIn(0);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop();
  }

  /** A new client, once its auth has loaded any session stored for this URL. */
  static SupabaseClient newClient() {
    SupabaseClient client = new SupabaseClient(standIn.getUrl(), "anon-key");
    // Waits until auth has finished loading, checking every 10 ms, so no test races with the
    // loading of a stored session.
    while (client.getAuth().getAuth().getSessionStatus().getValue() == SessionStatus.Initializing.INSTANCE) {
      LockSupport.parkNanos(10_000_000);
    }
    return client;
  }

  /** Starts a call whose callback completes the future, and waits for what it hands back. */
  static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
    CompletableFuture<T> future = new CompletableFuture<>();
    call.accept(future);
    // A callback that is never called fails the test after 20 s instead of hanging it.
    return future.get(20, TimeUnit.SECONDS);
  }
}
