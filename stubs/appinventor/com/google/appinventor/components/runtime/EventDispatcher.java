// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the screen that holds the component. */
public final class EventDispatcher {
  private EventDispatcher() {
  }

  public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    // Goes straight to the screen's dispatchEvent, skipping App Inventor's lookup of the event
    // handlers registered for the component.
    return component.form.dispatchEvent(component, eventName, args);
  }
}
