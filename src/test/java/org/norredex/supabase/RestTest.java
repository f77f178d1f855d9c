/*
 * Runs SupabasePostgresClient requests against the server that StandInTest starts. It checks the
 * JsonObject each execute hands back, and checks the rows by reading the database directly over
 * JDBC. Before every test the tables and functions are made again, so each test starts with
 * apple:3, pear:5, plum:7 in fruit and quince in other.fruit.
 */
package org.norredex.supabase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import kotlinx.serialization.json.JsonObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norredex.supabase.SupabaseClient.CountOption;

class RestTest extends StandInTest {
  SupabasePostgresClient rest = newClient().getRest();

  @BeforeEach
  void createTables() throws Exception {
    // fruit is dropped with CASCADE because fruit_over returns SETOF fruit and so depends on it;
    // that drop also removes fruit_over, which is why plain CREATE FUNCTION can make it again.
    sql("DROP SCHEMA IF EXISTS other CASCADE; CREATE SCHEMA other;"
        + "CREATE TABLE other.fruit (id int PRIMARY KEY, name text); INSERT INTO other.fruit VALUES (1, 'quince');"
        + "DROP TABLE IF EXISTS fruit CASCADE; CREATE TABLE fruit (id int PRIMARY KEY, name text UNIQUE, qty int DEFAULT 0);"
        + "INSERT INTO fruit VALUES (1, 'apple', 3), (2, 'pear', 5), (3, 'plum', 7);"
        + "CREATE FUNCTION fruit_over(n int) RETURNS SETOF fruit LANGUAGE sql AS 'SELECT * FROM fruit WHERE qty > n';"
        + "CREATE OR REPLACE FUNCTION add_numbers(a int DEFAULT 1, b int DEFAULT 2) RETURNS int LANGUAGE sql AS 'SELECT a + b';"
        + "CREATE OR REPLACE FUNCTION request_method() RETURNS text LANGUAGE sql AS $$SELECT current_setting('request.method')$$");
  }

  static String sql(String query) throws Exception {
    try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres")) {
      var statement = db.createStatement();
      // execute gives false when the first result is not a result set, as for the setup script,
      // and null is returned; otherwise only the first column of the first row is read.
      if (!statement.execute(query)) return null;
      ResultSet rows = statement.getResultSet();
      rows.next();
      return rows.getString(1);
    }
  }

  static String fruit() throws Exception {
    // Gives the rows as name:qty in id order, such as apple:3,pear:5,plum:7 after setup, so one
    // string comparison checks the whole table.
    return sql("SELECT string_agg(name || ':' || qty, ',' ORDER BY id) FROM fruit");
  }

  static JsonObject run(SupabasePostgresTransformBuilder builder) throws Exception {
    return StandInTest.<JsonObject>await(f -> builder.execute(json -> { f.complete(json); return null; }));
  }

  @Test
  void selectFiltersOrdersLimitsAndCounts() throws Exception {
    // qty > 3 leaves pear (5) and plum (7); descending qty with limit 1 keeps plum, while the
    // exact count still reports 2.
    JsonObject result = run(rest.from("fruit").select("id,name", null, CountOption.exact).filter("qty", "gt", 3).order("qty", false).limit(1));
    assertEquals("{\"count\":2,\"data\":[{\"id\":3,\"name\":\"plum\"}],\"status\":200,\"statusText\":\"OK\"}", result.toString());

    assertEquals("{\"id\":2,\"name\":\"pear\",\"qty\":5}", run(rest.from("fruit").select().eq("id", 2).single()).get("data").toString());

    JsonObject head = run(rest.from("fruit").select("*", true, CountOption.exact));
    assertEquals("3", head.get("count").toString());
    assertFalse(head.containsKey("data"));
  }

  @Test
  void insertAddsAnObjectOrAnArray() throws Exception {
    JsonObject one = run(rest.from("fruit").insert("{\"id\":4,\"name\":\"fig\",\"qty\":2}"));
    assertEquals("{\"status\":201,\"statusText\":\"Created\"}", one.toString());

    // lime has no qty and defaultToNull is false, so the column default 0 is expected rather than
    // null.
    JsonObject many = run(rest.from("fruit").insert("[{\"id\":5,\"name\":\"kiwi\",\"qty\":1},{\"id\":6,\"name\":\"lime\"}]", false, CountOption.exact).select());
    assertEquals("[{\"id\":5,\"name\":\"kiwi\",\"qty\":1},{\"id\":6,\"name\":\"lime\",\"qty\":0}]", many.get("data").toString());
    assertEquals("2", many.get("count").toString());
    assertEquals("apple:3,pear:5,plum:7,fig:2,kiwi:1,lime:0", fruit());
  }

  @Test
  void updateAndDeleteTouchOnlyTheFilteredRows() throws Exception {
    assertEquals("{\"status\":204,\"statusText\":\"No Content\"}", run(rest.from("fruit").update("{\"qty\":0}").eq("name", "pear")).toString());
    assertEquals("apple:3,pear:0,plum:7", fruit());
    // ids 1 and 3 go, leaving only pear, whose qty the update above set to 0.
    run(rest.from("fruit").delete().filter("id", "in", List.of(1, 3)));
    assertEquals("pear:0", fruit());
  }

  @Test
  void upsertUpdatesIgnoresOrInserts() throws Exception {
    // A conflict on id is merged (apple becomes 9), a conflict is ignored (pear keeps 5), and a
    // new id is inserted (fig).
    run(rest.from("fruit").upsert("{\"id\":1,\"name\":\"apple\",\"qty\":9}", "id", false));
    run(rest.from("fruit").upsert("{\"id\":2,\"name\":\"pear\",\"qty\":9}", "id", true));
    run(rest.from("fruit").upsert("{\"id\":4,\"name\":\"fig\",\"qty\":1}"));
    assertEquals("apple:9,pear:5,plum:7,fig:1", fruit());
  }

  @Test
  void rpcCallsTheFunction() throws Exception {
    assertEquals("\"5\"", run(rest.rpc("add_numbers", "{\"a\":2,\"b\":3}")).get("data").toString());
    assertEquals("[{\"id\":3,\"name\":\"plum\",\"qty\":7}]", run(rest.rpc("fruit_over", "{\"n\":3}").eq("name", "plum")).get("data").toString());
    // request_method returns the HTTP method, showing that true as the third argument makes the
    // call a GET and that the default is POST.
    assertEquals("\"GET\"", run(rest.rpc("request_method", null, true)).get("data").toString());
    assertEquals("\"POST\"", run(rest.rpc("request_method")).get("data").toString());
    assertEquals("{\"error\":{\"message\":\"Invalid request\"}}", run(rest.rpc("add_numbers", "not json")).toString());
  }

  @Test
  void schemaReadsThatSchemasTable() throws Exception {
    assertEquals("[{\"id\":1,\"name\":\"quince\"}]", run(rest.schema("other").from("fruit").select()).get("data").toString());
  }

  @Test
  void errorsReportTheStatus() throws Exception {
    // A missing table or function is expected to give 404 and a duplicate primary key 409; an
    // update given an array instead of an object gives Invalid request.
    assertEquals("{\"error\":{\"status\":404,\"statusCode\":\"Not Found\"}}", run(rest.from("nope").select()).toString());
    assertEquals("{\"error\":{\"status\":409,\"statusCode\":\"Conflict\"}}", run(rest.from("fruit").insert("{\"id\":1}")).toString());
    assertEquals("{\"error\":{\"status\":404,\"statusCode\":\"Not Found\"}}", run(rest.rpc("no_such_function")).toString());
    assertEquals("{\"error\":{\"message\":\"Invalid request\"}}", run(rest.from("fruit").update("[1]")).toString());
  }
}
