// Stand-in for the IDE platform's IndexableFilesIterator: walks one set of indexable files.
package com.intellij.util.indexing.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.util.indexing.roots.kind.IndexableSetOrigin;

import java.util.Set;

public interface IndexableFilesIterator {
  String getDebugName();

  String getIndexingProgressText();

  IndexableSetOrigin getOrigin();

  /** Visits the files and directories under the roots that the filter accepts; false if the iterator stopped. */
  boolean iterateFiles(Project project, ContentIterator fileIterator, VirtualFileFilter fileFilter);

  Set<String> getRootUrls(Project project);
}
