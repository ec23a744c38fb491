// Stand-in for the IDE platform's LibraryOrigin: files of a library's class roots.
package com.intellij.util.indexing.roots.kind;

public interface LibraryOrigin extends IndexableSetOrigin {
  String getLibraryName();
}
