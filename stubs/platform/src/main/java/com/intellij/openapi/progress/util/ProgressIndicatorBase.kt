// Stand-in for the IDE platform's ProgressIndicatorBase: keeps text, details and fraction (with a
// stack for pushState/popState) and reports text changes to onTextChanged, which subclasses may log.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

/**
 * checkCanceled here never throws and nothing can cancel this indicator, unlike the platform's
 * ProgressIndicatorBase, whose checkCanceled throws ProcessCanceledException once cancel() has
 * been called.
 */
open class ProgressIndicatorBase : ProgressIndicator {
  private class State(val text: String?, val text2: String?, val fraction: Double, val indeterminate: Boolean)

  private val states = ArrayDeque<State>()

  @Volatile private var text: String? = null
  @Volatile private var text2: String? = null
  @Volatile private var fraction = 0.0
  @Volatile private var indeterminate = true

  override fun checkCanceled() {}

  override fun setText(text: String?) {
    if (text != this.text) {
      this.text = text
      onTextChanged(text, text2)
    }
  }

  override fun getText() = text

  override fun setText2(text: String?) {
    if (text != this.text2) {
      this.text2 = text
      onTextChanged(this.text, text)
    }
  }

  override fun getText2() = text2

  override fun getFraction() = fraction

  override fun setFraction(fraction: Double) {
    this.fraction = fraction
  }

  @Synchronized
  override fun pushState() {
    states.addLast(State(text, text2, fraction, indeterminate))
  }

  @Synchronized
  override fun popState() {
    val state = states.removeLast()
    text = state.text
    text2 = state.text2
    fraction = state.fraction
    indeterminate = state.indeterminate
  }

  override fun isIndeterminate() = indeterminate

  override fun setIndeterminate(indeterminate: Boolean) {
    this.indeterminate = indeterminate
  }

  protected open fun onTextChanged(text: String?, text2: String?) {}
}
