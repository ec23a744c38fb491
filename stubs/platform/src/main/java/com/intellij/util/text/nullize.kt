// Stand-in for the IDE platform's String.nullize().
package com.intellij.util.text

/** Null for null or "" (or, with [nullizeSpaces], blank text); the text otherwise. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
