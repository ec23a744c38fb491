// Stand-in for the IDE platform's ExtensionPointListener. The stand-in host loads no plugin at run
// time, so listeners are kept but never called.
package com.intellij.openapi.extensions;

public interface ExtensionPointListener<T> {
  default void extensionAdded(T extension, PluginDescriptor pluginDescriptor) { }

  default void extensionRemoved(T extension, PluginDescriptor pluginDescriptor) { }
}
