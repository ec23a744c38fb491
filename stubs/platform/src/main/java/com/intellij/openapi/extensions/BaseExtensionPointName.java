// Stand-in for the IDE platform's BaseExtensionPointName: the qualified name of an extension point.
package com.intellij.openapi.extensions;

public abstract class BaseExtensionPointName<T> {
  private final String myName;

  protected BaseExtensionPointName(String name) {
    myName = name;
  }

  public final String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
