/*
 * Lists the three operating systems recognised by index infrastructure, maps the running OS onto
 * one of them, and parses names back case-insensitively.
 */
package com.intellij.indexing.shared.platform.api;

import com.intellij.util.system.OS;

import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum IndexInfrastructureOs {
  windows,
  mac,
  linux;

  public static @NotNull Set<String> textValues() {
    // TreeSet keeps the names sorted alphabetically: linux, mac, windows.
    Set<String> result = new TreeSet<>();
    for (IndexInfrastructureOs os : values()) {
      result.add(os.getOsName());
    }
    return result;
  }

  public @NotNull String getOsName() {
    return switch (this) {
      case windows -> "windows";
      case mac -> "mac";
      case linux -> "linux";
    };
  }

  public static @NotNull IndexInfrastructureOs getOs() {
    return switch (OS.CURRENT) {
      case Windows -> windows;
      case macOS -> mac;
      case Linux -> linux;
      // Any platform other than these three fails hard with an Error.
      default -> throw new Error("Unknown OS: " + OS.CURRENT);
    };
  }

  @Nullable
  public static IndexInfrastructureOs find(@NotNull String osName) {
    for (IndexInfrastructureOs value : values()) {
      if (value.getOsName().equalsIgnoreCase(osName)) {
        return value;
      }
    }
    return null;
  }
}
