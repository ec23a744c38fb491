// Stand-in for the IDE platform's FileBasedIndexExtension: an index over file contents (name and
// version; the host's own indexes and plugin.xml `<fileBasedIndex>` extensions).
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class FileBasedIndexExtension<K, V> {
  public static final ExtensionPointName<FileBasedIndexExtension<?, ?>> EXTENSION_POINT_NAME =
    new ExtensionPointName<>("com.intellij.fileBasedIndex");

  public abstract ID<K, V> getName();

  public abstract int getVersion();
}
