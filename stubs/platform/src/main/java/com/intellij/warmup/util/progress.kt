// Stand-in for the IDE platform's warmup withLoggingProgresses: runs the action with a progress
// indicator whose texts go to ConsoleLog.
package com.intellij.warmup.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <Y> withLoggingProgresses(action: suspend CoroutineScope.(ProgressIndicator) -> Y): Y {
  val indicator = object : ProgressIndicatorBase() {
    override fun onTextChanged(text: String?, text2: String?) {
      if (text != null && text2 == null) ConsoleLog.info(text)
    }
  }
  return coroutineScope { action(indicator) }
}
