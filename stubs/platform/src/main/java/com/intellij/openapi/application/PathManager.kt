// Stand-in for the IDE platform's PathManager: the IDE home, config, system and log directories, read
// from the system properties `idea.home.path`, `idea.config.path`, `idea.system.path` and
// `idea.log.path` (the defaults lie under java.io.tmpdir/stand-in-ide).
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private val defaultRoot: String get() = Path.of(System.getProperty("java.io.tmpdir"), "stand-in-ide").toString()

  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  @JvmStatic
  fun getBinPath(): String = Path.of(getHomePath(), "bin").toString()

  @JvmStatic
  fun getConfigPath(): String = System.getProperty("idea.config.path") ?: Path.of(defaultRoot, "config").toString()

  @JvmStatic
  fun getConfigDir(): Path = Path.of(getConfigPath())

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: Path.of(defaultRoot, "system").toString()

  @JvmStatic
  fun getSystemDir(): Path = Path.of(getSystemPath())

  @JvmStatic
  fun getLogPath(): String = System.getProperty("idea.log.path") ?: Path.of(getSystemPath(), "log").toString()

  @JvmStatic
  fun getLogDir(): Path = Path.of(getLogPath())

  @JvmStatic
  fun getIndexRoot(): Path = Path.of(getSystemPath(), "index")
}
