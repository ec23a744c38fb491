// Stand-in for the IDE platform's OS: the operating system the host runs on (from os.name).
package com.intellij.util.system;

import java.util.Locale;

public enum OS {
  Windows, macOS, Linux, Other;

  public static final OS CURRENT = fromName(System.getProperty("os.name"));

  private static OS fromName(String name) {
    String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
    if (value.startsWith("windows")) return Windows;
    if (value.startsWith("mac")) return macOS;
    if (value.startsWith("linux")) return Linux;
    return Other;
  }
}
