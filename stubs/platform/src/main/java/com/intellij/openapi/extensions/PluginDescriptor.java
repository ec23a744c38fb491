// Stand-in for the IDE platform's PluginDescriptor: what the host read of one plugin's plugin.xml.
package com.intellij.openapi.extensions;

import java.nio.file.Path;

public interface PluginDescriptor {
  PluginId getPluginId();

  /** The class-path root (directory or jar) holding the plugin's META-INF/plugin.xml. */
  Path getPluginPath();
}
