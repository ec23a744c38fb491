// Stand-in for the IDE platform's Kotlin read action helpers: the stand-in application has no
// read-write lock, so each runs its action directly.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(runnable))

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> readActionBlocking(action: () -> T): T = action()
