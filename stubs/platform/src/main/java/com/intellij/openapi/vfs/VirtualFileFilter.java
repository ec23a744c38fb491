// Stand-in for the IDE platform's VirtualFileFilter.
package com.intellij.openapi.vfs;

@FunctionalInterface
public interface VirtualFileFilter {
  boolean accept(VirtualFile file);
}
