// Stand-in for the IDE platform's progress helpers for collections: a sub-indicator that maps its
// fraction into a range of its parent and passes texts through.
package com.intellij.openapi.progress

import com.intellij.openapi.progress.util.ProgressIndicatorBase

object ProgressIndicatorForCollections {
  @JvmStatic
  fun scaleFraction(parent: ProgressIndicator, lower: Double, upper: Double): ProgressIndicator = object : ProgressIndicatorBase() {
    override fun setFraction(fraction: Double) {
      super.setFraction(fraction)
      parent.fraction = lower + fraction * (upper - lower)
    }

    override fun setText(text: String?) {
      super.setText(text)
      parent.text = text
    }

    override fun setText2(text: String?) {
      super.setText2(text)
      parent.text2 = text
    }
  }
}

/** Runs [action] for each element with a sub-indicator covering its share of [indicator]. */
fun <Y> Collection<Y>.forEachWithProgress(indicator: ProgressIndicator, action: (Y, ProgressIndicator) -> Unit) {
  indicator.pushState()
  try {
    indicator.isIndeterminate = false
    forEachIndexed { i, item ->
      indicator.checkCanceled()
      action(item, ProgressIndicatorForCollections.scaleFraction(indicator, i.toDouble() / size, (i + 1).toDouble() / size))
    }
  }
  finally {
    indicator.popState()
  }
}

/** Runs blocking code from a coroutine; the stand-in host needs nothing around it. */
fun <T> blockingContext(action: () -> T): T = action()
