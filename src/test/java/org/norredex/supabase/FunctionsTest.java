/*
 * Checks SupabaseFunctions.invoke through an echo function on the server that StandInTest starts.
 * That function is expected to answer with the body and Content-Type it received, and to report
 * the method and region in the x-method and x-region headers. The test also checks the
 * ExtensionsKt readers that turn a response into a ByteBuffer, JSON or text.
 */
package org.norredex.supabase;

import static org.junit.jupiter.api.Assertions.*;

import io.ktor.client.statement.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import org.junit.jupiter.api.Test;
import org.norredex.supabase.SupabaseFunctions.InvokeOptions;

class FunctionsTest extends StandInTest {
  record Result(Object value, Exception error) {}

  SupabaseFunctions functions = newClient().getFunctions();

  Result invoke(String name, InvokeOptions options) throws Exception {
    return await(f -> functions.invoke(name, options, (r, e) -> { f.complete(new Result(r, e)); return null; }));
  }

  HttpResponse echo(InvokeOptions options) throws Exception {
    return (HttpResponse) invoke("echo", options).value();
  }

  static String text(HttpResponse response) throws Exception {
    return StandInTest.<String>await(f -> ExtensionsKt.toText(response, (t, e) -> { f.complete(t); return null; }));
  }

  static Result json(HttpResponse response) throws Exception {
    return await(f -> ExtensionsKt.toJSON(response, (j, e) -> { f.complete(new Result(j, e)); return null; }));
  }

  static InvokeOptions bytes(String body, String contentType) {
    // A ByteBuffer body is sent as raw bytes, so the Content-Type set below is the one the echo
    // reports back.
    InvokeOptions options = new InvokeOptions(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
    options.setHeaders(Map.of("Content-Type", contentType));
    return options;
  }

  @Test
  void invokeSendsTheMethodHeadersAndBody() throws Exception {
    // With no options the call is expected to be a POST to the any region.
    HttpResponse plain = echo(null);
    assertEquals("POST", plain.getHeaders().get("x-method"));
    assertEquals("any", plain.getHeaders().get("x-region"));

    HttpResponse json = echo(new InvokeOptions("{\"a\":[1,2]}"));
    assertEquals("{\"a\":[1,2]}", text(json));
    assertTrue(json.getHeaders().get("Content-Type").startsWith("application/json"));

    HttpResponse file = echo(bytes("raw bytes", "text/plain"));
    assertEquals("raw bytes", text(file));
    assertEquals("text/plain", file.getHeaders().get("Content-Type"));

    // Only exact upper-case names are expected to count, so lower-case put falls back to POST.
    for (String method : new String[] {"PUT", "GET", "DELETE", "PATCH", "put"}) {
      InvokeOptions options = new InvokeOptions();
      options.setMethod(method);
      assertEquals(method.equals("put") ? "POST" : method, echo(options).getHeaders().get("x-method"));
    }

    Result unknown = invoke("missing", null);
    assertNull(unknown.value());
    assertNotNull(unknown.error());
  }

  @Test
  void responsesReadAsBufferJsonAndText() throws Exception {
    HttpResponse array = echo(bytes("[1,2]", "application/json"));
    ByteBuffer buffer = StandInTest.<ByteBuffer>await(f -> ExtensionsKt.toBuffer(array, (b, e) -> { f.complete(b); return null; }));
    // Capacity is used as the length and the buffer is rewound first, so this expects a buffer
    // sized exactly to the body.
    byte[] read = new byte[buffer.capacity()];
    buffer.rewind().get(read);
    assertEquals("[1,2]", new String(read, StandardCharsets.UTF_8));

    assertInstanceOf(JsonArray.class, json(array).value());
    JsonElement object = (JsonElement) json(echo(new InvokeOptions("{\"b\":true}"))).value();
    assertEquals("{\"b\":true}", ((JsonObject) object).toString());
    // A JSON content type over text that is not JSON is expected to give toJSON an error and no
    // value.
    Result neither = json(echo(bytes("plain words", "application/json")));
    assertNull(neither.value());
    assertNotNull(neither.error());

    assertEquals("plain words", text(echo(bytes("plain words", "text/plain"))));
  }
}
