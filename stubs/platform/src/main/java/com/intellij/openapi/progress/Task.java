// Stand-in for the IDE platform's Task: work with a progress indicator, run by ProgressManager:
// Backgroundable tasks on a pooled thread, Modal ones on the calling thread (headless, no dialog).
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  private final String myTitle;

  protected Task(String title) {
    myTitle = title;
  }

  public abstract void run(ProgressIndicator indicator);

  public final String getTitle() {
    return myTitle;
  }

  public boolean isModal() {
    return false;
  }

  public void queue() {
    ProgressManager.getInstance().run(this);
  }

  public abstract static class Backgroundable extends Task {
    protected Backgroundable(Project project, String title) {
      super(title);
    }
  }

  public abstract static class Modal extends Task {
    protected Modal(Project project, String title, boolean canBeCancelled) {
      super(title);
    }

    @Override
    public boolean isModal() {
      return true;
    }
  }
}
