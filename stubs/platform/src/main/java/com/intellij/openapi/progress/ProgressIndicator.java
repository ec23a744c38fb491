// Stand-in for the IDE platform's ProgressIndicator: text, details and fraction of a task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  /** Throws ProcessCanceledException when the indicator was cancelled (nothing cancels one in the stand-in host). */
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
}
