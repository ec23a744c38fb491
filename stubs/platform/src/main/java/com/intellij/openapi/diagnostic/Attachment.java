// Stand-in for the IDE platform's Attachment: a named piece of data sent with an error report.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final Throwable myThrowable;

  public Attachment(String path, Throwable throwable) {
    myThrowable = throwable;
  }

  public Throwable getThrowable() {
    return myThrowable;
  }
}
