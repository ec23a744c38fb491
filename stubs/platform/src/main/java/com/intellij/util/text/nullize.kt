// Stand-in for the IDE platform's String.nullize().
package com.intellij.util.text

/** Null for null or ""; the text otherwise. */
fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
