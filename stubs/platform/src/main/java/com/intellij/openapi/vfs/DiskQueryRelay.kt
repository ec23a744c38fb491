// Stand-in for the IDE platform's DiskQueryRelay: runs a disk query; here on the calling thread.
package com.intellij.openapi.vfs

import com.intellij.openapi.progress.ProgressManager

class DiskQueryRelay<Param, Result>(private val function: (Param) -> Result) {
  fun accessDiskWithCheckCanceled(arg: Param): Result {
    ProgressManager.checkCanceled()
    return function(arg)
  }
}
