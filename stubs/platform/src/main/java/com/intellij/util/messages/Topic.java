// Stand-in for the IDE platform's Topic: a message-bus channel named by its listener interface.
package com.intellij.util.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Topic<L> {
  public enum BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
  public @interface AppLevel { }

  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
  public @interface ProjectLevel { }

  private final String myDisplayName;
  private final Class<L> myListenerClass;
  private final BroadcastDirection myBroadcastDirection;

  public Topic(String displayName, Class<L> listenerClass, BroadcastDirection broadcastDirection) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
    myBroadcastDirection = broadcastDirection;
  }

  public Topic(String displayName, Class<L> listenerClass) {
    this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public Topic(Class<L> listenerClass, BroadcastDirection broadcastDirection) {
    this(listenerClass.getSimpleName(), listenerClass, broadcastDirection);
  }

  public Topic(Class<L> listenerClass) {
    this(listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    return new Topic<>(displayName, listenerClass, direction);
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  public BroadcastDirection getBroadcastDirection() {
    return myBroadcastDirection;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
