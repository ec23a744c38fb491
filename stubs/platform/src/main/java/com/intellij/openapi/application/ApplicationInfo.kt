// Stand-in for the IDE platform's ApplicationInfo: the product's build and version, read from the IDE
// home (PathManager.getHomePath()): `build.txt` and `product-info.json` (`version`, `buildNumber`,
// `productCode`). Without them the build is a development snapshot.
package com.intellij.openapi.application

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.util.BuildNumber
import java.nio.file.Files
import java.nio.file.Path

class ApplicationInfo private constructor(private val home: Path) {
  private val productInfo = home.resolve("product-info.json").takeIf { Files.isRegularFile(it) }?.let { ObjectMapper().readTree(it.toFile()) }

  val build: BuildNumber = home.resolve("build.txt").takeIf { Files.isRegularFile(it) }?.let { BuildNumber.fromString(Files.readString(it)) }
                           ?: productInfo?.let { BuildNumber.fromString(it.path("productCode").asText("") + "-" + it.path("buildNumber").asText()) }
                           ?: BuildNumber("IU", listOf(999), snapshot = true)

  /** e.g. "2024.3", from product-info.json; for a snapshot build "<baseline>.SNAPSHOT". */
  val fullVersion: String = productInfo?.path("version")?.asText()?.takeIf { it.isNotEmpty() } ?: build.asStringWithoutProductCode()

  companion object {
    @Volatile
    private var instance: ApplicationInfo? = null

    @JvmStatic
    fun getInstance(): ApplicationInfo {
      val home = Path.of(PathManager.getHomePath())
      return instance?.takeIf { it.home == home } ?: ApplicationInfo(home).also { instance = it }
    }
  }
}
