/*
 * Runs an action over every element of a collection on a fixed number of coroutine workers and
 * blocks the caller until all are done. One producer coroutine feeds elements into a bounded
 * channel, and the workers drain it, updating the optional progress indicator before each action.
 * Action failures go to onError, but a ControlFlowException is rethrown and cancels the whole
 * scope. The first overload adapts Java functional interfaces to the Kotlin one.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.progress.SubTaskProgressIndicator

import java.util.concurrent.atomic.AtomicInteger
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

fun <T> parallelFor(
  collection: Collection<T>,
  parallelWorkers: Int? = null,
  progressIndicator: ProgressIndicator,
  elementPresenter: Function<T, String>?,
  onError: BiConsumer<T, Throwable>,
  action: Consumer<T>
) {
  // A null presenter stays null, so no element text is shown.
  collection.parallelFor(parallelWorkers, progressIndicator, elementPresenter?.let { presenter -> { t: T -> presenter.apply(t) } }, onError::accept, action::accept)
}

fun <T> Collection<T>.parallelFor(
  parallelWorkers: Int? = null,
  progressIndicator: ProgressIndicator? = null,
  elementPresenter: ((T) -> String)? = null,
  onError: (T, Throwable) -> Unit,
  action: (T) -> Unit
) {
  // Paired with popState in the finally block, so the indicator's earlier state comes back even on
  // cancellation or failure.
  progressIndicator?.pushState()
  try {
    progressIndicator?.isIndeterminate = false
    val counter = AtomicInteger()
    val size = size.toDouble()
    // With 8 processors and no explicit count, there are 8 workers and the channel holds 256
    // elements.
    val workers = parallelWorkers ?: Runtime.getRuntime().availableProcessors()

    // -- buffers up to (workers * 32) pending elements
    val ch = Channel<T>(workers * 32)

    runBlocking {
      withContext(Dispatchers.IO) {
        coroutineScope {
          launch {
            try {
              for (item in this@parallelFor) {
                ch.send(item)
              }
            }
            catch (e: Throwable) {
              // Closing the channel before rethrowing lets the workers' loops end instead of
              // waiting forever.
              ch.close()
              throw e
            }
            ch.close()
          }

          repeat(workers) {
            launch {
              for (t in ch) {
                progressIndicator?.checkCanceled()
                if (progressIndicator != null) {
                  // The count rises before the action runs, so the fraction tracks started
                  // elements: the 3rd of 12 gives 0.25.
                  val currentChunk = counter.incrementAndGet()
                  progressIndicator.fraction = (currentChunk / size)
                }

                runCatching {
                  if (progressIndicator != null && elementPresenter != null) {
                    val elementText = elementPresenter(t)
                    if (progressIndicator is SubTaskProgressIndicator) {
                      progressIndicator.setText(elementText)
                    }
                    else {
                      progressIndicator.setText2(elementText)
                    }
                  }

                  action(t)
                }.onFailure { e ->
                  if (e is ControlFlowException) throw e
                  // Exceptions from onError itself are discarded, so the worker keeps going.
                  runCatching {
                    onError(t, e)
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  finally {
    progressIndicator?.popState()
  }
}
