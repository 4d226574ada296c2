// Stand-in for the App Inventor runtime (the extension's host), with only what CloudBase uses.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

/**
 * No runtime retention here, unlike App Inventor's.
 */
public @interface DesignerComponent {
  int version();
  String versionName() default "";
  String description() default "";
  String helpUrl() default "";
  ComponentCategory category();
  boolean nonVisible() default false;
  String iconName() default "";
}
