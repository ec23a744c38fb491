// Stand-in for the IDE platform's Application: the headless application of the stand-in host.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  <T> T runReadAction(Computable<T> computation);

  Future<?> executeOnPooledThread(Runnable action);
}
