// Stand-in for the IDE platform's EmptyRunnable: a Runnable that does nothing.
package com.intellij.openapi.util

object EmptyRunnable : Runnable {
  @JvmField
  val INSTANCE: Runnable = this

  @JvmStatic
  fun getInstance(): Runnable = this

  override fun run() {}
}
