/*
 * Serves as the screen for the tests. dispatchEvent stores every event as its name followed by its
 * arguments, and next() hands them out in arrival order while running the main looper so posted
 * events get delivered. Tests use create() rather than new, because it starts the gateway and runs
 * the activity lifecycle through Robolectric.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloudbase.gateway.Gateway;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/** A screen that records the events dispatched to it, for the tests. */
public class RecordingForm extends Form {
  static final String ENV_ID = "demo-env";
  static final String TOKEN = "demo-token";

  private final List<Object[]> events = new ArrayList<>();

  /** A new screen, with the stand-in gateway running. */
  static RecordingForm create() throws Exception {
    Gateway.start(ENV_ID, TOKEN);
    return Robolectric.buildActivity(RecordingForm.class).setup().get();
  }

  @Override
  public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    // Example: QuerySuccess with 200, "[]" and 0 is stored as {"QuerySuccess", 200, "[]", 0}.
    Object[] event = new Object[args.length + 1];
    event[0] = eventName;
    System.arraycopy(args, 0, event, 1, args.length);
    events.add(event);
    return true;
  }

  /** Runs the main looper until the next event arrives and returns it: name, then arguments. */
  Object[] next() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    // Idling runs posted callbacks, which call dispatchEvent. The sleep lets background requests
    // finish and post, for up to 20 seconds.
    while (events.isEmpty()) {
      if (System.currentTimeMillis() > deadline) {
        fail("no event arrived");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return events.remove(0);
  }

  /** The next event, which must be the named one; its arguments. */
  Object[] next(String eventName) throws InterruptedException {
    Object[] event = next();
    if (!event[0].equals(eventName)) {
      fail("expected " + eventName + " but got " + Arrays.toString(event));
    }
    // The name is dropped, so callers index arguments from 0.
    return Arrays.copyOfRange(event, 1, event.length);
  }

  /**
   * True means nothing is queued after the pending posts have run, not that no event will come
   * later.
   */
  boolean idle() {
    shadowOf(Looper.getMainLooper()).idle();
    return events.isEmpty();
  }
}
