/*
 * Turns a shared-index metadata JSON object into a CdnSharedIndexMetadata and filters index items
 * by the IntelliJ version that produced them and by their age. The byte-array entry point parses
 * the bytes and hands the object to the ObjectNode overload. That overload reads the weak hash,
 * OS, product name, generation time and source kind, then picks a main path plus an ordered list
 * of index layout rules for that kind. Rules are added by copy-based helpers, so each chained call
 * returns a new MetadataLayoutRules. A missing hash or an unparseable date yields null, while any
 * other missing field throws.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.EXCLUDED_WEAK_HASHES
import com.intellij.indexing.shared.cdn.SUPPORTED_IJ_VERSIONS
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * Loads metadata, extracts index layout rules from it
 */
fun loadCdnSharedIndexMetadata(metadataFileBytes: ByteArray): Pair<CdnSharedIndexMetadata, ObjectNode>? {
  // When loadMetadata yields nothing, null is returned, so the pair only ever holds an object that
  // was actually parsed.
  val metadataObject = loadMetadata(metadataFileBytes) ?: return null
  return loadCdnSharedIndexMetadata(metadataObject)?.let { it to metadataObject }
}

fun loadCdnSharedIndexMetadata(metadataObject: ObjectNode): CdnSharedIndexMetadata? {
  // A missing weak hash returns null instead of throwing, unlike the required sources fields read
  // below.
  val weakIndexHash = metadataObject.get("indexes")?.get("weak_hash")?.asText()?.lowercase()
                      ?: return null

  val sourcesBlock = (metadataObject.get("sources") as? ObjectNode) ?: error("Metadata has no 'sources' block")
  val targetOS = sourcesBlock.get("os")?.asText()?.lowercase() ?: error("Metadata has no 'sources/os' block")
  val targetProduct = sourcesBlock.get("name")?.asText()?.lowercase()
                      ?: error("Metadata has no 'sources/name' block")

  val generatedFormatted = sourcesBlock.get("generated")?.asText() ?: return null
  // ISO_DATE_TIME is tried first and ISO_OFFSET_DATE_TIME only if it fails; when both fail,
  // getOrNull gives null and the whole metadata is rejected.
  val indexGenerated =
    runCatching { ZonedDateTime.parse(generatedFormatted, DateTimeFormatter.ISO_DATE_TIME.withLocale(Locale.US)) }
      .recoverCatching { ZonedDateTime.parse(generatedFormatted, DateTimeFormatter.ISO_OFFSET_DATE_TIME.withLocale(Locale.US)) }
      .getOrNull()?.toInstant() ?: return null


  // The kind may be null, in which case no named branch matches and the else branch throws.
  val sourceKind = sourcesBlock.get("kind")?.asText()?.lowercase()

  val layoutRules: MetadataLayoutRules = when (sourceKind) {
    "python" -> {
      val reason = "Metadata has no '%s' block for kind=$sourceKind"
      val pythonPkgBlock = sourcesBlock.get("python_package") ?: error(reason.format("sources/python_package"))
      val pythonPkgName = pythonPkgBlock.get("pkg_name")?.asText()?.lowercase() ?: error(reason.format("sources/python_package/pkg_name"))
      val pythonPkgVersion = pythonPkgBlock.get("pkg_version")?.asText()?.lowercase() ?: error(reason.format("sources/python_package/pkg_version"))
      // The main path is also registered as the first index rule, followed by a second path under
      // py_pkg/package.
      val pythonRules = MetadataLayoutRules("py_pkg/$pythonPkgName/$pythonPkgVersion")
        .withIndexRule(DefaultMetadataIndexLayoutRule("py_pkg/$pythonPkgName/$pythonPkgVersion"))
        .withIndexRule(DefaultMetadataIndexLayoutRule("py_pkg/package/$pythonPkgName/$pythonPkgVersion"))
      // When no major-minor value can be extracted, only the two fixed rules are kept.
      val majorMinor = PythonPackageMetadataMajorVersionIndexLayoutRule.extractMajorMinor(pythonPkgVersion)
      if (majorMinor == null) {
        pythonRules
      } else {
        pythonRules.withIndexRule(
          PythonPackageMetadataMajorVersionIndexLayoutRule(
            pkgName = pythonPkgName,
            pkgVersion = pythonPkgVersion,
            prefix = "py_pkg/major-minor-version",
            versionMajor = majorMinor
          )
        )
      }
    }
    "project-turbocharged" -> {
      val projectId = sourcesBlock.get("project_id")?.asText()?.lowercase()
                      ?: error("Metadata has no 'sources/project_id' block for kind=$sourceKind")

      MetadataLayoutRules("project-turbocharged/$projectId")
        .withIndexRule(ProjectMetadataIndexLayoutRule(vcsCommitId = null, "project-turbocharged/$projectId"))
    }
    "project" -> {
      // Either key is accepted, with project_vcs_commit_id winning when both exist. A blank commit
      // counts as absent. For example, project_id abc with commit f00 gives main path
      // project/abc/f00 and rules project/abc then project/abc/vcs/f00, while no commit gives main
      // path project/abc and only the first rule.
      val vcsCommitId = sourcesBlock.getIfDefined("project_vcs_commit_id", "vcs_commit_id")?.asText()
        ?.lowercase()?.takeIf { it.isNotBlank() }
      val projectId = sourcesBlock.get("project_id")?.asText()?.lowercase()
                      ?: error("Metadata has no 'sources/project_id' block for kind=$sourceKind")
      val mainRulePath = if (vcsCommitId != null) "project/$projectId/$vcsCommitId" else "project/$projectId"

      val baseRules = MetadataLayoutRules(mainRulePath)
        .withIndexRule(ProjectMetadataIndexLayoutRule(vcsCommitId = null, "project/$projectId"))

      if (vcsCommitId != null) {
        baseRules.withIndexRule(ProjectMetadataIndexLayoutRule(vcsCommitId = vcsCommitId, "project/$projectId/vcs/$vcsCommitId"))
      } else {
        baseRules
      }
    }
    "jdk" -> {
      val jdkHash = sourcesBlock.getIfDefined("jdk_hash", "hash")?.asText()?.lowercase()
                    ?: error("Metadata has no 'sources/hash' block for kind=$sourceKind")
      // Missing or non-array aliases become an empty set, because toStringSet returns null for
      // anything that is not an array.
      val jdkAliases = sourcesBlock.getIfDefined("jdk_aliases", "aliases").toStringSet() ?: emptySet()

      MetadataLayoutRules("jdk/$jdkHash")
        .withIndexRules(jdkAliases.map { it.lowercase().trim() }.distinct().map {
          DefaultMetadataIndexLayoutRule("$sourceKind/-$it")
        })
        .withIndexRule(DefaultMetadataIndexLayoutRule("jdk/$jdkHash"))
    }
    "mvn" -> {
      val packageCoordinates = sourcesBlock.get("maven_package")?.asText()?.lowercase()
                               ?: error("Metadata has no 'sources/maven_package' block for kind=$sourceKind")

      val packageComponents = packageCoordinates.split(":")
      // Exactly three colon-separated parts are required, so g:a or g:a:v:c throw.
      if (packageComponents.size != 3) {
        error("Cannot parse package coordinates: $packageCoordinates for $sourceKind")
      }

      val (mavenGroupId, mavenArtifactId, mavenVersion) = packageComponents
      // Version 1.2.3 gives major 1 and major-minor 1.2. A version without dots, such as 5, gives
      // 5 for both, so the two major-version rules then carry the same version part.
      val versionComponents = mavenVersion.split(".")
      val versionMajor = versionComponents.first()
      val versionMajorMinor = versionComponents.take(2).joinToString(".")

      MetadataLayoutRules("mvn/$mavenGroupId:$mavenArtifactId:$mavenVersion")
        .withIndexRule(DefaultMetadataIndexLayoutRule("mvn/package/$mavenGroupId:$mavenArtifactId:$mavenVersion"))
        .withIndexRule(
          MavenMetadataMajorVersionIndexLayoutRule(
            groupId = mavenGroupId,
            artifactId = mavenArtifactId,
            version = mavenVersion,
            prefix = "mvn/major-version",
            versionMajor = versionMajor
          )
        )
        .withIndexRule(
          MavenMetadataMajorVersionIndexLayoutRule(
            groupId = mavenGroupId,
            artifactId = mavenArtifactId,
            version = mavenVersion,
            prefix = "mvn/major-minor-version",
            versionMajor = versionMajorMinor
          )
        )
    }
    "php-predefined" -> {
      val reason = "Metadata has no '%s' block for kind=$sourceKind"
      val phpPkgBlock = sourcesBlock.get("php_package") ?: error(reason.format("sources/php_package"))
      val phpPkgName = phpPkgBlock.get("pkg_name")?.asText()?.lowercase() ?: error(reason.format("sources/php_package/pkg_name"))
      val phpPkgVersion = phpPkgBlock.get("pkg_version")?.asText()?.lowercase() ?: error(reason.format("sources/php_package/pkg_version"))
      val mainLayout = MetadataLayoutRules("php_pkg/$phpPkgName/$phpPkgVersion")
        .withIndexRule(DefaultMetadataIndexLayoutRule("php_pkg/package/$phpPkgName/$phpPkgVersion"))

      // An extra rule is added only when a dot exists past the first character and the cut differs
      // from the full version. For 8.1.3, dotIndex is 1 and the cut is 8.1, adding
      // php_pkg/package/name/8.1. Version 8.1 cuts to itself and adds nothing.
      val dotIndex = phpPkgVersion.indexOf('.')
      if (dotIndex > 0) {
        val majorPkgVersion = phpPkgVersion.substring(0, dotIndex + 2)
        if (majorPkgVersion != phpPkgVersion) {
          mainLayout.withIndexRule(DefaultMetadataIndexLayoutRule("php_pkg/package/$phpPkgName/$majorPkgVersion"))
        } else {
          mainLayout
        }
      } else {
        mainLayout
      }
    }
    else -> error("Metadata has unknown kind: $sourceKind")
  }

  require(layoutRules.rules.isNotEmpty()) { "there must be non-empty layout rules" }

  return CdnSharedIndexMetadata(
    weakVersion = weakIndexHash,
    generated = indexGenerated,
    entryName = targetProduct,
    kind = sourceKind ?: error("Metadata has unknown kind: $sourceKind"),
    os = targetOS,
    supportedOs = metadataObject.get("indexes")?.get("os").toStringSet() ?: emptySet(),
    layout = layoutRules,
  )
}

private fun ObjectNode.getIfDefined(vararg childNodeNames: String): JsonNode? {
  // The first name that is present wins, so argument order sets priority between the newer and
  // older key names.
  return childNodeNames.firstNotNullOfOrNull { this.get(it) }
}

private fun JsonNode?.toStringSet(): Set<String>? {
  // Elements are trimmed, lowercased, stripped of blanks and collected into a sorted set, which
  // also merges duplicates. A null or non-array node returns null.
  return (this as? ArrayNode)?.mapNotNull { it.asText()?.trim()?.lowercase() }?.filter { it.isNotBlank() }?.toSortedSet()
}

private fun MetadataLayoutRules.withIndexRule(layoutRule: MetadataIndexLayoutRule): MetadataLayoutRules {
  // The rule is appended to a copy, so rule order follows call order and the receiver keeps its
  // old list.
  return this.copy(rules = this.rules + layoutRule)
}

private fun MetadataLayoutRules.withIndexRules(layoutRule: List<MetadataIndexLayoutRule>): MetadataLayoutRules {
  return this.copy(rules = this.rules + layoutRule)
}

internal fun <T: CdnIndexJsonItemInfo> Iterable<T>.filterGeneratedUsingSupportedIJVersion(): Sequence<T> {
  // Blocks the caller until every item is checked, each in its own coroutine. awaitAll keeps input
  // order, and rejected items become null and are dropped. An exception from any check, such as a
  // missing version, propagates out of this call.
  return runBlocking(Dispatchers.Default) {
    this@filterGeneratedUsingSupportedIJVersion.map { item ->
      async(Dispatchers.Default) {
        item.takeIf { generatedUsingSupportedIJVersion(it) }
      }
    }.awaitAll().asSequence().filterNotNull()
  }
}

/**
 * Index is generated using supported version of IJ
 */
internal fun <E: CdnIndexJsonItemInfo> generatedUsingSupportedIJVersion(item: E): Boolean {
  val metadataJson = item.metadataJson
  // Reads from the environment block when it exists, otherwise from the top-level object.
  val environmentObject = metadataJson.get("environment") ?: metadataJson
  val indexGenerationIJVersion = environmentObject.get("intellij")?.get("version")?.asText()
                                 ?: error("Metadata has no 'intellij/version' block")

  val weakIndexHash = environmentObject.get("indexes")?.get("weak_hash")?.asText() ?: ""

  // An item whose weak hash is in EXCLUDED_WEAK_HASHES is rejected whatever its version. Otherwise
  // its version must start with one of the supported prefixes.
  return if (weakIndexHash in EXCLUDED_WEAK_HASHES) {
    false
  } else {
    SUPPORTED_IJ_VERSIONS.any { indexGenerationIJVersion.startsWith(it) }
  }
}

internal fun <E: CdnIndexJsonItemInfo> generatedLessThanPassedDaysAgo(item: E, days: Int): Boolean {
  // toDays truncates to whole days, so an index generated 47 hours ago counts as 1 day and passes
  // for days = 2. A generation time in the future gives a negative duration, which passes for any
  // positive limit.
  val duration = Duration.between(item.metadata.generated, Instant.now())
  return duration.toDays() < days
}
