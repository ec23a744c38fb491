/*
 * Abstract source of XZ filter options that subclasses must build.
 */
package com.intellij.indexing.shared.cdn

import org.tukaani.xz.FilterOptions

abstract class SharedIndexesXZCompressorSettings {
  companion object {
  }

  abstract fun newCompressorOptions(): FilterOptions
}
