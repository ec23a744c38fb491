// Stand-in for the IDE platform's Disposer: a tree of Disposables; disposing a parent disposes its
// children first (last registered first).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val parents = HashMap<Disposable, Disposable>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      // A disposed parent gives IllegalStateException here, unlike the platform's
      // IncorrectOperationException; a disposable registered to itself is accepted here but
      // refused by the platform.
      if (parent in disposed) throw IllegalStateException("Parent is already disposed: $parent")
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { ArrayList() }.add(child)
      parents[child] = parent
    }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    for (child in kids.asReversed()) dispose(child)
    try {
      disposable.dispose()
    }
    catch (t: Throwable) {
      Logger.getInstance(Disposer::class.java).error("Failed to dispose $disposable", t)
    }
  }
}
