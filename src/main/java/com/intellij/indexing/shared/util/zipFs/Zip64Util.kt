package com.intellij.indexing.shared.util.zipFs

import com.intellij.util.io.zip.JBZipFile
import java.nio.file.Path

object Zip64Util {
  /** Opens (or creates) [file] for adding entries; zip64 sizes are used where entries need them. */
  @JvmStatic
  fun openZip64File(file: Path, readOnly: Boolean): JBZipFile = JBZipFile(file, readOnly)
}
