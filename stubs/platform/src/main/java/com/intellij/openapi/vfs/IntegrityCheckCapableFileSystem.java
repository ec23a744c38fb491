// Stand-in for the IDE platform's IntegrityCheckCapableFileSystem: an archive file system that knows the
// CRC of every entry.
package com.intellij.openapi.vfs;

import java.util.Map;

public interface IntegrityCheckCapableFileSystem {
  /** CRC by entry path (relative to the archive root) of the archive whose root or local file is given. */
  Map<String, Long> getArchiveCrcHashes(VirtualFile file);
}
