// Stand-in for the IDE platform's Attachment: a named piece of data sent with an error report.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final String myPath;
  private final Throwable myThrowable;

  public Attachment(String path, Throwable throwable) {
    myPath = path;
    myThrowable = throwable;
  }

  public String getPath() {
    return myPath;
  }

  public Throwable getThrowable() {
    return myThrowable;
  }
}
