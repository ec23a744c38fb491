// Stand-in for the IDE platform's MessageBus: synchronous publish/subscribe by Topic.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
  /** A proxy that calls every subscriber of the topic (plugin.xml listeners and connections) in turn. */
  <L> L syncPublisher(Topic<L> topic);

  MessageBusConnection connect();

  MessageBusConnection connect(Disposable parentDisposable);
}
