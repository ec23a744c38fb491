// Stand-in for the IDE platform's VirtualFilePointer: a URL and the file it points to, if any.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.vfs.VirtualFile;

public interface VirtualFilePointer {
  String getUrl();

  VirtualFile getFile();
}
