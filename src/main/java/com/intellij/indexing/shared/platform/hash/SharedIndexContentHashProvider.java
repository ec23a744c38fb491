package com.intellij.indexing.shared.platform.hash;

import com.intellij.util.indexing.IndexedFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes one kind of {@link SharedIndexContentHash} for a file.
 */
public interface SharedIndexContentHashProvider {
  @NotNull SharedIndexContentHash getInfo();

  /**
   * @return the hash ({@link SharedIndexContentHash#getHashLength()} bytes), or null if this kind of hash does not apply to the file
   */
  byte @Nullable [] computeHash(@NotNull IndexedFile file);
}
