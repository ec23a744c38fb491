// Stand-in for the IDE platform's ZipHandlerBase: whether archive entries report their CRC as their
// timestamp (system property `zip.handler.uses.crc.instead.of.timestamp`).
package com.intellij.openapi.vfs.impl

object ZipHandlerBase {
  @JvmStatic
  fun getUseCrcInsteadOfTimestampPropertyValue(): Boolean = System.getProperty("zip.handler.uses.crc.instead.of.timestamp").toBoolean()
}
