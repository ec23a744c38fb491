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

  /** Indexes the project's files that the index takes and hasn't indexed yet (see FileBasedIndexImpl). */
  public abstract <K> void ensureUpToDate(ID<K, ?> indexId, Project project, com.intellij.psi.search.GlobalSearchScope filter);
}
