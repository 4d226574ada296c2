/*
 * Takes one fresh collection through insert, query, count, update, read and delete. The random
 * UUID in its name keeps runs apart, and the space in it tests path encoding. The first document's
 * id, taken from insertedIds, is reused by GetDoc and DeleteDoc.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoSqlTest {
  @Test
  public void documentsAreInsertedQueriedCountedUpdatedReadAndDeleted() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseNoSQL nosql = new CloudBaseNoSQL(form);
    nosql.EnvironmentId(RecordingForm.ENV_ID);
    nosql.AccessToken(RecordingForm.TOKEN);
    String people = "people " + UUID.randomUUID();

    nosql.InsertDocs(people, "{\"name\":\"张三\",\"age\":18}");
    String id = new JSONObject((String) form.next("InsertSuccess")[1]).getJSONArray("insertedIds").getString(0);
    nosql.InsertDocs(people, "[{\"name\":\"b\",\"age\":20},{\"name\":\"c\",\"age\":20}]");
    form.next("InsertSuccess");

    nosql.QueryDocs(people, "{\"age\":20}");
    Object[] found = form.next("QuerySuccess");
    JSONArray docs = new JSONObject((String) found[1]).getJSONArray("data");
    assertEquals("b", docs.getJSONObject(0).getString("name"));
    assertEquals("c", docs.getJSONObject(1).getString("name"));
    // Only b and c have age 20, so the match count is 2.
    assertEquals(2, found[2]);
    nosql.CountDocs(people, "");
    // An empty filter counts all three documents.
    assertEquals(3, form.next("QuerySuccess")[2]);

    // Only the first document has that name, so only its age changes to 19.
    nosql.UpdateDocs(people, "{\"name\":\"张三\"}", "{\"$set\":{\"age\":19}}");
    form.next("UpdateSuccess");
    nosql.GetDoc(people, id);
    assertEquals(19, new JSONObject((String) form.next("QuerySuccess")[1]).getJSONObject("data").getInt("age"));

    nosql.DeleteDoc(people, id);
    form.next("DeleteSuccess");
    nosql.GetDoc(people, id);
    Object[] failed = form.next("RequestFailed");
    // A read after deletion fails as operation "Get" with 404.
    assertEquals("Get", failed[0]);
    assertEquals(404, failed[1]);
  }
}
