// Stand-in for the IDE platform's Module: a part of a project with its own libraries.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public interface Module {
  String getName();

  Project getProject();
}
