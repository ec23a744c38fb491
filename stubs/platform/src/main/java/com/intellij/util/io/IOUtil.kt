// Stand-in for the IDE platform's IOUtil.
package com.intellij.util.io

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ThrowableComputable

object IOUtil {
  private val LOG = Logger.getInstance(IOUtil::class.java)

  /** Opens a storage; when that fails, [reset] clears it and it is opened once more. */
  @JvmStatic
  fun <T, E : Throwable> openCleanOrResetBroken(open: ThrowableComputable<T, E>, reset: Runnable): T =
    try {
      open.compute()
    }
    catch (e: Exception) {
      LOG.warn("Cannot open the storage, it is reset: $e")
      reset.run()
      open.compute()
    }
}
