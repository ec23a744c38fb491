// Stand-in for the IDE platform's ProgressIndicator: text, details, fraction and cancellation of a task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  /** Throws ProcessCanceledException when the indicator was cancelled. */
  void checkCanceled();

  void setText(String text);

  String getText();

  void setText2(String text);

  String getText2();

  double getFraction();

  void setFraction(double fraction);

  void pushState();

  void popState();

  boolean isIndeterminate();

  void setIndeterminate(boolean indeterminate);

  boolean isModal();
}
