// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What a component is created in: its screen. */
public interface ComponentContainer {
  /**
   * App Inventor's container also adds child components and sets their sizes; this one only gives
   * its screen and context.
   */
  Form $form();

  Activity $context();
}
