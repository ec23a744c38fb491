// Stand-in for the IDE platform's NlsContexts: annotations telling where a localized string is shown.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsContexts {
  @Retention(RetentionPolicy.CLASS)
  public @interface NotificationContent { }
}
