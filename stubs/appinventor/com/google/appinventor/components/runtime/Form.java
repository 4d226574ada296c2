// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen: the container of its components and the receiver of their events. A screen subclass
 * handles an event by overriding dispatchEvent, as the blocks of a compiled screen do.
 */
public class Form extends Activity implements ComponentContainer {
  @Override
  public Form $form() {
    return this;
  }

  @Override
  public Activity $context() {
    return this;
  }

  /** Returns whether a handler took the event; a screen without handlers takes none. */
  public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    return false;
  }
}
