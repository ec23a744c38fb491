// Stand-in for the IDE platform's ComponentManager: the application or a project, holding services
// and a message bus.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
  /** The service registered for (or light service of) this class, created on first request; null if there is none. */
  <T> T getService(Class<T> serviceClass);

  <T> T getServiceIfCreated(Class<T> serviceClass);

  MessageBus getMessageBus();

  boolean isDisposed();
}
