// Stand-in for the IDE platform's ModuleContentOrigin: files under a content root of the project.
package com.intellij.util.indexing.roots.kind;

public interface ModuleContentOrigin extends IndexableSetOrigin {
}
