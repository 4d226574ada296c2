/*
 * Runs one scenario on both SQL components, calling their blocks by name through reflection so one
 * loop covers both classes. Each pass tags its rows with a random eight-character prefix, so it
 * sees only its own rows in the shared items table, and it deletes them at the end.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudBaseMySQL and CloudBasePgSQL against the stand-in gateway on MariaDB and PostgreSQL. */
@RunWith(RobolectricTestRunner.class)
public class SqlTest {
  private RecordingForm form;

  private CloudBaseCore[] components() throws Exception {
    // Replaces form with a new screen, so components() must run before call(), which reads events
    // from this field.
    form = RecordingForm.create();
    CloudBaseCore[] components = {new CloudBaseMySQL(form), new CloudBasePgSQL(form)};
    for (CloudBaseCore component : components) {
      component.EnvironmentId(RecordingForm.ENV_ID);
      component.AccessToken(RecordingForm.TOKEN);
    }
    return components;
  }

  /** Calls a block by name, as the screen's blocks do, and returns the arguments of the event. */
  private Object[] call(Object component, String block, String event, Object... args) throws Exception {
    // Matches by name and argument count only, so every such overload is invoked. Boxed ints are
    // unboxed by invoke.
    for (Method method : component.getClass().getMethods()) {
      if (method.getName().equals(block) && method.getParameterCount() == args.length) {
        method.invoke(component, args);
      }
    }
    return form.next(event);
  }

  @Test
  public void rowsAreInsertedQueriedCountedUpdatedAndDeleted() throws Exception {
    for (CloudBaseCore sql : components()) {
      String tag = UUID.randomUUID().toString().substring(0, 8);
      Object[] one = call(sql, "Insert", "InsertSuccess", "items", "{\"name\":\"" + tag + "-a\",\"age\":30}");
      // Index 0 is the HTTP status, 1 the returned rows and 2 the affected-row count.
      assertEquals(201, one[0]);
      assertEquals(1, one[2]);
      assertEquals(30, new JSONArray((String) one[1]).getJSONObject(0).getInt("age"));
      Object[] many = call(sql, "Insert", "InsertSuccess", "items", "[{\"name\":\"" + tag + "-b\",\"age\":20},"
          + "{\"name\":\"" + tag + "-c\",\"age\":40},{\"name\":\"" + tag + "-d\",\"age\":50}]");
      assertEquals(3, many[2]);
      assertEquals(tag + "-d", new JSONArray((String) many[1]).getJSONObject(2).getString("name"));

      // The filter matches rows whose name starts with the tag and whose age is at least 25:
      // a(30), c(40) and d(50).
      String where = "name=like." + tag + "*&age=gte.25";
      Object[] page = call(sql, "Query", "QuerySuccess", "items", where, "name,age", "age.desc", 2, 1);
      // Age descending gives d, c, a. Offset 1 skips d and limit 2 keeps c and a, while page[2] is
      // still the full count of 3.
      assertEquals("[{\"name\":\"" + tag + "-c\",\"age\":40},{\"name\":\"" + tag + "-a\",\"age\":30}]", page[1]);
      assertEquals(3, page[2]);
      assertEquals(3, call(sql, "Count", "QuerySuccess", "items", where)[2]);

      Object[] updated = call(sql, "Update", "UpdateSuccess", "items", "name=eq." + tag + "-b", "{\"age\":26}");
      assertEquals(1, updated[2]);
      // b's age went from 20 to 26, so it now passes age>=25.
      assertEquals(4, call(sql, "Count", "QuerySuccess", "items", where)[2]);

      // DeleteSuccess carries the count of removed rows at index 1.
      assertEquals(4, call(sql, "Delete", "DeleteSuccess", "items", "name=like." + tag + "*")[1]);
      assertEquals("[]", call(sql, "QuerySimple", "QuerySuccess", "items", "name=like." + tag + "*")[1]);
    }
  }

  @Test
  public void wrongTokenIsRefused() throws Exception {
    for (CloudBaseCore sql : components()) {
      // Only this component's token changes, and List's failure reports under "Query".
      sql.AccessToken("wrong-token");
      Object[] failed = call(sql, "List", "RequestFailed", "items", 1);
      assertEquals("Query", failed[0]);
      assertEquals(401, failed[1]);
    }
  }
}
