// Stand-in for the IDE platform's PluginAware: an extension told which plugin declared it.
package com.intellij.openapi.extensions;

public interface PluginAware {
  void setPluginDescriptor(PluginDescriptor pluginDescriptor);
}
