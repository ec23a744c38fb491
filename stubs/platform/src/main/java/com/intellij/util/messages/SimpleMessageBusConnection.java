// Stand-in for the IDE platform's SimpleMessageBusConnection: subscriptions that end on disconnect.
package com.intellij.util.messages;

public interface SimpleMessageBusConnection {
  <L> void subscribe(Topic<L> topic, L handler);

  void disconnect();
}
