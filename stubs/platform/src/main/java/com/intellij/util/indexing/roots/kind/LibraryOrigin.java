// Stand-in for the IDE platform's LibraryOrigin: files of a library's class roots.
package com.intellij.util.indexing.roots.kind;

import com.intellij.openapi.vfs.pointers.VirtualFilePointer;

import java.util.List;

public interface LibraryOrigin extends IndexableSetOrigin {
  String getLibraryName();

  List<VirtualFilePointer> getClassRootUrls();
}
