// Stand-in for the IDE platform's VirtualFileWithId: a file with a numeric id in this run's VFS.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
