// Stand-in for the IDE platform's IdFilter: which file ids a query takes.
package com.intellij.util.indexing;

public abstract class IdFilter {
  public abstract boolean containsFileId(int id);
}
