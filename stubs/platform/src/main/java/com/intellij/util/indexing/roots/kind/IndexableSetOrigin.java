// Stand-in for the IDE platform's IndexableSetOrigin: where a set of indexable files comes from.
package com.intellij.util.indexing.roots.kind;

public interface IndexableSetOrigin {
}
