// Stand-in for the IDE platform's ApplicationManager: the one application, created on first use.
package com.intellij.openapi.application

import com.intellij.openapi.application.impl.ApplicationImpl

object ApplicationManager {
  @Volatile
  private var application: ApplicationImpl? = null

  @JvmStatic
  fun getApplication(): Application = application ?: synchronized(this) { application ?: ApplicationImpl().also { application = it } }
}
