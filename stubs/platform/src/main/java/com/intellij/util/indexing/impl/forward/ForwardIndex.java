// Stand-in for the IDE platform's ForwardIndex: the stored data of each input (file) of an index.
package com.intellij.util.indexing.impl.forward;

import java.io.IOException;

public interface ForwardIndex<Key, Value> {
  Value get(Key key) throws IOException;

  void put(Key key, Value value) throws IOException;

  void force();

  void clear() throws IOException;

  void close() throws IOException;

  default boolean isDirty() {
    return false;
  }

  default boolean isClosed() {
    return false;
  }
}
