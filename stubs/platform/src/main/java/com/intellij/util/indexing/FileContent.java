// Stand-in for the IDE platform's FileContent: an IndexedFile with its bytes.
package com.intellij.util.indexing;

public interface FileContent extends IndexedFile {
  CharSequence getContentAsText();
}
