// Stand-in for the IDE platform's StartupActivity: a blocking activity run after a project opens.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
  void runActivity(Project project);

  interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
  }
}
