// Stand-in for the IDE platform's Comparing.
package com.intellij.openapi.util

object Comparing {
  @JvmStatic
  fun <T> equal(a: T?, b: T?): Boolean = a == b
}
