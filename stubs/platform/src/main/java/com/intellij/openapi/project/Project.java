// Stand-in for the IDE platform's Project: a project directory opened by the stand-in host.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager {
  String getName();

  /** The project directory, system-independent. */
  String getBasePath();

  VirtualFile getBaseDir();

  /** A name + hash string that tells projects of the same name apart. */
  String getLocationHash();

  boolean isDefault();
}
