// Stand-in for the IDE platform's warmup ConsoleLog: messages of headless commands, printed to stdout
// and written to idea.log.
package com.intellij.warmup.util

import com.intellij.openapi.diagnostic.Logger

object ConsoleLog {
  private val LOG = Logger.getInstance(ConsoleLog::class.java)

  fun info(message: String) {
    println(message)
    LOG.info(message)
  }

  fun error(message: String, t: Throwable) {
    println("ERROR: $message")
    LOG.error(message, t)
  }
}
