// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.runtime;

/** Base of the components that are not shown on the screen. */
public abstract class AndroidNonvisibleComponent {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
