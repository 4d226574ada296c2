// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.annotations;

/**
 * Only BEHAVIOR, unlike App Inventor's larger enum.
 */
public enum PropertyCategory {
  BEHAVIOR
}
