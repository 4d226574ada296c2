/*
 * Builds the example screen under Robolectric, so its onCreate runs. It then idles the main looper
 * every 5 ms until the screen reports finished or 30 seconds pass.
 */
package cn.telralix.CloudBase.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloudbase.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the example screen under Robolectric, with the stand-in gateway, until it has finished. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
  @Test
  public void run() throws Exception {
    // The gateway gets the same environment ID and token that the screen sets on its components.
    Gateway.start(ExampleScreen.ENV_ID, ExampleScreen.TOKEN);
    ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
    for (long deadline = System.currentTimeMillis() + 30000; !screen.finished()
        && System.currentTimeMillis() < deadline; Thread.sleep(5)) {
      // Events arrive through runOnUiThread and wait on the main looper until it is idled here.
      // The deadline stops a stalled run, and the assert below then fails.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("the example did not finish", screen.finished());
  }
}
