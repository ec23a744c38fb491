/*
 * Turns an option's text into a Path with Paths.get, which throws InvalidPathException for text
 * the file system cannot represent.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.IStringConverter
import java.nio.file.Path
import java.nio.file.Paths

internal class ToPathConverter : IStringConverter<Path> {
  override fun convert(value: String): Path {
    return Paths.get(value)
  }
}
