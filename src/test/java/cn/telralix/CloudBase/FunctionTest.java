/*
 * Calls a cloud function three ways. Padded name with JSON parameters: succeeds. Text that is not
 * JSON: fails with -1. Unknown function name: the gateway refuses it with 404.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {
  @Test
  public void callFunctionAnswersWithTheFunctionsResultOrFails() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseFunction function = new CloudBaseFunction(form);
    function.EnvironmentId(RecordingForm.ENV_ID);
    function.AccessToken(RecordingForm.TOKEN);
    // The name is trimmed, so " sum " reaches sum.
    function.CallFunction(" sum ", "{\"a\":2,\"b\":3.5}");
    assertArrayEquals(new Object[] {200, "{\"sum\":5.5}"}, form.next("FunctionSuccess"));

    function.CallFunction("sum", "a=2");
    Object[] failed = form.next("RequestFailed");
    assertEquals(-1, failed[1]);
    assertTrue(((String) failed[2]).startsWith("参数必须是有效的JSON格式"));
    function.CallFunction("missing", "");
    failed = form.next("RequestFailed");
    assertEquals("CallFunction", failed[0]);
    assertEquals(404, failed[1]);
  }
}
