// Stand-in for the IDE platform's Topic: a message-bus channel named by its listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> myListenerClass;

  public Topic(Class<L> listenerClass) {
    myListenerClass = listenerClass;
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  @Override
  public String toString() {
    return myListenerClass.getSimpleName();
  }
}
