// Stand-in for the IDE platform's PlaybackContext: what a playback (performance test) script runs in.
package com.intellij.openapi.ui.playback;

import com.intellij.openapi.project.Project;

public class PlaybackContext {
  private final Project myProject;

  public PlaybackContext(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
