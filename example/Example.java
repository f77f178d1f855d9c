/*
 * Runs a fixed sequence of library calls against one SupabaseClient, built from the URL and key on
 * the command line or from defaults. The sequence is sign up, insert two rows, select them back,
 * call a database function, invoke an edge function, then refresh the session. Each step goes
 * through await, which hands the call a fresh future and blocks until the callback completes it
 * through print. So the steps run strictly one after another, even though the library answers on
 * its own threads. The listener registered first prints each auth event it receives along the way.
 */
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.norredex.supabase.ExtensionsKt;
import org.norredex.supabase.SupabaseClient;
import org.norredex.supabase.SupabaseFunctions.InvokeOptions;

/** The library as its host uses it: one client, each job in turn, each result printed as it comes. */
public class Example {
  /**
   * done.get has no timeout, so a callback that never completes the future leaves main waiting
   * here for good.
   */
  static void await(Consumer<CompletableFuture<Void>> call) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    call.accept(done);
    done.get();
  }

  /**
   * Returns Void so that it can be the last expression of callbacks whose Kotlin type returns
   * Void.
   */
  static Void print(CompletableFuture<Void> done, String line) {
    System.out.println(line);
    done.complete(null);
    return null;
  }

  public static void main(String[] args) throws Exception {
    SupabaseClient client = new SupabaseClient(
        args.length > 0 ? args[0] : "http://localhost:54321", args.length > 1 ? args[1] : "anon-key");
    client.getAuth().onAuthStateChange(event -> { System.out.println("auth event: " + event); return null; });

    String email = "ada" + System.currentTimeMillis() + "@example.com";
    // On failure the user can be null, so reading its email would throw inside the callback before
    // the future is completed.
    await(f -> client.getAuth().signUp(email, "secret", "{\"name\":\"Ada\"}", null, null, (user, session, error) ->
        print(f, "signed up: " + (error != null ? error : user.getEmail() + " " + user.getUserMetadata()))));

    String rows = "[{\"owner\":\"" + email + "\",\"title\":\"first\"},{\"owner\":\"" + email + "\",\"title\":\"second\"}]";
    await(f -> client.getRest().from("notes").insert(rows).execute(result -> print(f, "inserted: " + result)));
    await(f -> client.getRest().from("notes").select("title").eq("owner", email).order("id", true)
        .execute(result -> print(f, "selected: " + result)));
    await(f -> client.getRest().rpc("note_count", "{\"owner_email\":\"" + email + "\"}")
        .execute(result -> print(f, "rpc note_count: " + result)));

    await(f -> client.getFunctions().invoke("echo", new InvokeOptions("{\"hello\":\"world\"}"), (response, error) -> {
      if (error != null) return print(f, "echo failed: " + error);
      // The body is read asynchronously as well, so the future is completed by the inner toJSON
      // callback, not when invoke answers; the outer lambda returns without completing it.
      ExtensionsKt.toJSON(response, (json, jsonError) -> print(f, "echo answered: " + (jsonError != null ? jsonError : json)));
      return null;
    }));

    await(f -> client.getAuth().refreshSession(null, (session, error) ->
        print(f, "refreshed: " + (error != null ? error : "new access token " + session.getAccessToken()))));
    // Gives the auth listener a moment to print the refresh event before System.exit ends the
    // process, whatever threads are still running.
    Thread.sleep(500);
    System.exit(0);
  }
}
