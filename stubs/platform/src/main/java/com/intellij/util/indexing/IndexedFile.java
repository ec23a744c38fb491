// Stand-in for the IDE platform's IndexedFile: a file as an index sees it.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface IndexedFile extends UserDataHolder {
  VirtualFile getFile();

  String getFileName();

  FileType getFileType();
}
