// Stand-in for the IDE platform's FileBasedIndex: the host's index service (see FileBasedIndexImpl).
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;

public abstract class FileBasedIndex {
  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  public static FileBasedIndex getInstance() {
    return FileBasedIndexImpl.getInstanceImpl();
  }

  public static int getFileId(VirtualFile file) {
    return ((VirtualFileWithId)file).getId();
  }

  /** The stand-in's indexes keep no data between runs, so there is nothing to bring up to date. */
  public <K> void ensureUpToDate(ID<K, ?> indexId, Project project, com.intellij.psi.search.GlobalSearchScope filter) {
  }

  /** Nothing to redo: see ensureUpToDate. */
  public void requestReindex(VirtualFile file) {
  }
}
