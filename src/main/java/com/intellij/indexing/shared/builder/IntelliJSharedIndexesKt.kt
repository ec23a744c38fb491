/*
 * Turns a non-zero exit code into an IllegalStateException naming the activity.
 */
package com.intellij.indexing.shared.builder

fun IntelliJSharedIndexes.Result.checkSuccessful(activity: String) {
  check(exitCode == 0) {
    "Non-zero exit code during $activity, see logs in $result"
  }
}
