// Stand-in for the IDE platform's FileBasedIndexExtension: an index over file contents (the host's own
// indexes and plugin.xml `<fileBasedIndex>` extensions): which files it takes, how it maps a file's
// content to entries and how keys and values are written.
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;

public abstract class FileBasedIndexExtension<K, V> {
  public static final ExtensionPointName<FileBasedIndexExtension<?, ?>> EXTENSION_POINT_NAME =
    new ExtensionPointName<>("com.intellij.fileBasedIndex");

  public abstract ID<K, V> getName();

  public abstract int getVersion();

  public abstract DataIndexer<K, V, FileContent> getIndexer();

  public abstract KeyDescriptor<K> getKeyDescriptor();

  public abstract DataExternalizer<V> getValueExternalizer();

  public abstract FileBasedIndex.InputFilter getInputFilter();

  public boolean dependsOnFileContent() {
    return true;
  }
}
