// Stand-in for the IDE platform's Logger: every logger appends to `idea.log` in PathManager.getLogPath()
// (the `idea.log.path` system property); errors are also printed to stderr. Debug and trace are off.
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
  private static Writer ourWriter;
  private static Path ourLogFile;

  private final String myCategory;

  protected Logger(String category) {
    myCategory = category;
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> cl) {
    return getInstance("#" + cl.getName());
  }

  public boolean isDebugEnabled() {
    return false;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(String message) { }

  public void debug(String message) { }

  public void debug(String message, Throwable t) { }

  public void info(String message) {
    log("INFO", message, null);
  }

  public void info(Throwable t) {
    log("INFO", String.valueOf(t.getMessage()), t);
  }

  public void info(String message, Throwable t) {
    log("INFO", message, t);
  }

  public void warn(String message) {
    log("WARN", message, null);
  }

  public void warn(String message, Throwable t) {
    log("WARN", message, t);
  }

  public void error(String message) {
    error(message, (Throwable)null);
  }

  public void error(Throwable t) {
    error(String.valueOf(t.getMessage()), t);
  }

  public void error(String message, Throwable t) {
    log("ERROR", message, t);
    System.err.println("ERROR: " + message);
    if (t != null) t.printStackTrace();
  }

  public void error(String message, Attachment... attachments) {
    // This stub logs only the first attachment's throwable; the platform keeps every attachment
    // with the error report.
    error(message, attachments.length > 0 ? attachments[0].getThrowable() : null);
  }

  private void log(String level, String message, Throwable t) {
    // The bracketed number here is the thread id, where the platform's idea.log shows milliseconds
    // since start.
    StringBuilder line = new StringBuilder()
      .append(LocalDateTime.now().format(TIME))
      .append(" [").append(String.format("%7d", Thread.currentThread().getId())).append("] ")
      .append(String.format("%5s", level)).append(" - ").append(myCategory).append(" - ").append(message)
      .append('\n');
    if (t != null) {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      line.append(trace);
    }
    write(line.toString());
  }

  private static synchronized void write(String text) {
    try {
      Path file = Path.of(PathManager.getLogPath(), "idea.log");
      if (!file.equals(ourLogFile)) {
        if (ourWriter != null) ourWriter.close();
        Files.createDirectories(file.getParent());
        ourWriter = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ourLogFile = file;
      }
      ourWriter.write(text);
      ourWriter.flush();
    }
    catch (IOException e) {
      System.err.print(text);
    }
  }
}
