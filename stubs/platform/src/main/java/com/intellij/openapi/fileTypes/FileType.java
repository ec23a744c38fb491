// Stand-in for the IDE platform's FileType: a kind of file, told by its name.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();

  boolean isBinary();
}
