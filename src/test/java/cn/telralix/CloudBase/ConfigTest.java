/*
 * Checks the rules every component gets from CloudBaseCore, against the gateway that
 * RecordingForm.create starts. sent() searches the CloudBase log tag, so a URL counts as sent when
 * any log line contains it.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What every component takes from CloudBaseCore: its checks, the Auth link and the Region. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  private static boolean sent(String url) {
    return ShadowLog.getLogsForTag("CloudBase").stream().anyMatch(log -> log.msg.contains(url));
  }

  @Test
  public void missingTableOrConfigIsReportedAndNothingIsSent() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseMySQL mysql = new CloudBaseMySQL(form);
    // No ID or token is set yet, but the reported message is about the table, so a blank table
    // name is refused before the settings check.
    mysql.Query(" ", "", "", "", 0, 0);
    assertArrayEquals(new Object[] {"Query", -1, "表名不能为空"}, form.next("RequestFailed"));
    mysql.Insert("items", "{\"age\":1}");
    // Neither value is set, and the environment ID is checked first.
    assertArrayEquals(new Object[] {"Insert", -1, "环境ID未配置"}, form.next("RequestFailed"));
    mysql.EnvironmentId(RecordingForm.ENV_ID);
    mysql.Count("items", "");
    // Count reports as "Query": the settings message comes from validateConfig, which names its
    // caller, so the check runs inside a method called Query.
    assertArrayEquals(new Object[] {"Query", -1, "AccessToken未配置"}, form.next("RequestFailed"));
    assertTrue(form.idle());
    assertFalse(sent("URL"));
  }

  @Test
  public void linkedAuthGivesItsEnvironmentIdAndAnEmptyAuthTokenLeavesTheOwnOne() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseAuth auth = new CloudBaseAuth(form);
    auth.EnvironmentId(RecordingForm.ENV_ID);
    CloudBaseMySQL mysql = new CloudBaseMySQL(form);
    mysql.EnvironmentId("another-env");
    mysql.AccessToken(RecordingForm.TOKEN);
    // The Auth ID replaces "another-env", while the Auth's empty token leaves this component's own
    // token. The 200 reply shows that both were used.
    mysql.CloudBaseAuth(auth);
    mysql.Count("items", "id=lt.0");
    // The filter id=lt.0 matches nothing, so the count is 0.
    assertArrayEquals(new Object[] {200, "[{\"count\":0}]", 0}, form.next("QuerySuccess"));
  }

  @Test
  public void internationalRegionSendsToTheInternationalGateway() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBasePgSQL pgsql = new CloudBasePgSQL(form);
    pgsql.EnvironmentId(RecordingForm.ENV_ID);
    pgsql.AccessToken(RecordingForm.TOKEN);
    pgsql.Region("international");
    pgsql.List("items", 1);
    assertEquals(200, form.next("QuerySuccess")[0]);
    // The second argument of List appears in the URL as limit=1.
    assertTrue(sent("https://demo-env.api.intl.tcloudbasegateway.com/v1/pgdb/rest/items?limit=1"));
  }
}
