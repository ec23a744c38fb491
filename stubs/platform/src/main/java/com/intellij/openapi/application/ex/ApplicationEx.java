// Stand-in for the IDE platform's ApplicationEx.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
  boolean isSaveAllowed();

  void setSaveAllowed(boolean value);
}
