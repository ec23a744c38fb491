// Stand-in for the IDE platform's PluginId: a plugin's id string.
package com.intellij.openapi.extensions;

public final class PluginId {
  private final String myIdString;

  private PluginId(String idString) {
    myIdString = idString;
  }

  public static PluginId getId(String idString) {
    return new PluginId(idString);
  }

  public String getIdString() {
    return myIdString;
  }

  @Override
  public String toString() {
    return myIdString;
  }
}
