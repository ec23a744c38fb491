/*
 * Turns a chunk's metadata JSON into a SharedIndexMetadata and writes that JSON. Writing goes
 * through writeIndexes and writeEnvironment, which writeVersion and writeSharedIndexMetadata both
 * call, so the `indexes` and `environment` blocks have the same layout in either output. Reading
 * goes through tryReadSharedIndexMetadata, which rebuilds a SharedIndexInfrastructureVersion from
 * `indexes` and takes the name, kind and time from `sources`. selectBestSuitableIndex then
 * compares those versions with the IDE's to choose a chunk.
 */
package com.intellij.indexing.shared.metadata

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.download.SharedIndexLookupResult
import com.intellij.indexing.shared.platform.api.IndexInfrastructureCapability
import com.intellij.indexing.shared.platform.api.IndexInfrastructureFileBasedIndexVersionInfo
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * What a shared index chunk says about itself: the JSON file [metadataPath] in the chunk root, also
 * written beside the exported .ijx as `<name>.metadata.json` and carried in index.json entries.
 *
 * Layout: `indexes` (`weak_hash`, `os`, `base`, `file_based`, `stub`, `stub_file_element_types`,
 * `composite_stub_builders`, `capabilities`, `hash_provider_versions`), `sources` (`name`, `kind`,
 * `os`, `generated`, and the fields of [SharedIndexMetadataInfo]) and `environment.intellij`
 * (`version`, `build`).
 */
class SharedIndexMetadata(
  val indexName: String,
  val indexKind: String,
  val indexVersion: SharedIndexInfrastructureVersion,
  val generationTime: ZonedDateTime?,
) {
  companion object {
    const val metadataPath = "metadata.json"

    /**
     * One mapper serves every read and is used here only for readTree.
     */
    private val mapper = ObjectMapper()

    @JvmStatic
    fun getMetadataPath(chunkRoot: Path): Path = chunkRoot.resolve(metadataPath)

    /** The metadata in [chunkRoot]; null if it is missing or unreadable. */
    @JvmStatic
    fun readSharedIndexMetadata(chunkRoot: Path): SharedIndexMetadata? {
      val file = getMetadataPath(chunkRoot)
      // A missing path or a directory gives null without any read.
      if (!Files.isRegularFile(file)) return null
      // A top-level JSON value that is not an object also gives null.
      return (mapper.readTree(Files.readAllBytes(file)) as? ObjectNode)?.let { tryReadSharedIndexMetadata(it) }
    }

    /** Null when a required field is missing or malformed. */
    @JvmStatic
    fun tryReadSharedIndexMetadata(json: ObjectNode): SharedIndexMetadata? = runCatching {
      // A missing `indexes` or `sources`, or one that is not an object, throws here. runCatching
      // turns that, and every throw below, into a logged null.
      val indexes = json.get("indexes") as ObjectNode
      val sources = json.get("sources") as ObjectNode
      // Arguments follow the constructor's order. `base` and `file_based` are read with get, so if
      // either is absent the whole read fails, while path gives an empty map or set for the other
      // keys. An unknown capability name makes valueOf throw and fails the read, but unknown OS
      // names are just dropped. `weak_hash` and `weak_base_hash` are not read, because the version
      // computes them again from these maps.
      val version = SharedIndexInfrastructureVersion(
        indexes.path("capabilities").fields().asSequence().associate { (name, value) -> IndexInfrastructureCapability.valueOf(name) to value.toStringMap() },
        indexes.path("os").mapNotNull { IndexInfrastructureOs.find(it.asText()) }.toSet(),
        indexes.get("base").toStringMap(),
        indexes.get("file_based").fields().asSequence().associate { (name, info) ->
          name to IndexInfrastructureFileBasedIndexVersionInfo(info.get("version").asText(), info.get("needs_forward_index").asBoolean())
        },
        indexes.path("stub").toStringMap(),
        indexes.path("stub_file_element_types").toStringMap(),
        indexes.path("composite_stub_builders").toStringMap(),
        indexes.path("hash_provider_versions").toStringMap(),
      )
      // `name` and `kind` are required. `generated` may be absent, which gives a null time, but a
      // value ISO_DATE_TIME cannot parse fails the read. The other `sources` fields written below
      // are not read back here.
      SharedIndexMetadata(
        indexName = sources.get("name").asText(),
        indexKind = sources.get("kind").asText(),
        indexVersion = version,
        generationTime = sources.get("generated")?.asText()?.let { ZonedDateTime.parse(it, DateTimeFormatter.ISO_DATE_TIME) },
      )
    }.onFailure { logger<SharedIndexMetadata>().info("Unreadable shared index metadata: $it") }.getOrNull()

    /** Among [results], the newest one whose chunk [ourVersion] can attach. */
    @JvmStatic
    internal fun selectBestSuitableIndex(ourVersion: SharedIndexInfrastructureVersion,
                                         results: List<SharedIndexLookupResult>): SharedIndexLookupResult? =
      results.filter { ourVersion.isSuitableMetadata(it.sharedIndexMetadata) }
        .maxByOrNull { it.sharedIndexMetadata.generationTime?.toInstant()?.toEpochMilli() ?: 0L }

    /** The JSON of `dump-shared-index version`: the [version]'s `indexes` block and the `environment`. */
    @JvmStatic
    fun writeVersion(version: SharedIndexInfrastructureVersion): ObjectNode =
      JsonNodeFactory.instance.objectNode().apply {
        // The same blocks as in chunk metadata, without `sources`.
        set<JsonNode>("indexes", writeIndexes(version))
        set<JsonNode>("environment", writeEnvironment())
      }

    /** The metadata of an exported chunk named [name] of [kind], generated now on this OS. */
    @JvmStatic
    fun writeSharedIndexMetadata(name: String, kind: String, version: SharedIndexInfrastructureVersion,
                                 info: SharedIndexMetadataInfo, generated: ZonedDateTime): ObjectNode =
      JsonNodeFactory.instance.objectNode().apply {
        set<JsonNode>("indexes", writeIndexes(version))
        putObject("sources").apply {
          put("name", name)
          put("kind", kind)
          // The OS this export runs on, kept apart from the `os` list of the indexes block, which
          // isSuitableMetadata checks.
          put("os", IndexInfrastructureOs.getOs().osName)
          // The offset form, which ISO_DATE_TIME parses back when the metadata is read.
          put("generated", generated.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
          // Optional fields are left out when null or empty rather than written as null or [].
          info.projectId?.let { put("project_id", it) }
          info.projectVcsCommitId?.let { put("project_vcs_commit_id", it) }
          info.jdkHash?.let { put("jdk_hash", it) }
          if (info.jdkAliases.isNotEmpty()) putArray("jdk_aliases").apply { info.jdkAliases.forEach { add(it) } }
          info.mavenPackage?.let { put("maven_package", it) }
          if (info.mavenIncludedPackages.isNotEmpty()) putArray("maven_included_packages").apply { info.mavenIncludedPackages.forEach { add(it) } }
          if (info.genericJarNames.isNotEmpty()) putArray("generic_jar_names").apply { info.genericJarNames.forEach { add(it) } }
          info.lineup?.let { lineup ->
            putObject("lineup").put("name", lineup.name).put("creation_stamp", lineup.creationStamp).put("indexed_file_count", lineup.indexedFileCount)
          }
        }
        set<JsonNode>("environment", writeEnvironment())
      }

    private fun writeIndexes(version: SharedIndexInfrastructureVersion): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
      // Both weak hashes are written for readers of the JSON, though reading here recomputes them.
      put("weak_hash", version.weakVersionHash)
      put("weak_base_hash", version.weakBaseVersionHash)
      putArray("os").apply { version.supportedOs.forEach { add(it.osName) } }
      putStrings("base", version.baseIndexes)
      putObject("file_based").apply {
        // Each index becomes an object with `version` and `needs_forward_index`, the two fields
        // reading requires for it.
        version.fileBasedIndexVersionInfos.forEach { (name, info) ->
          putObject(name).put("version", info.version).put("needs_forward_index", info.needsForwardIndex)
        }
      }
      putStrings("stub", version.stubIndexVersions)
      putStrings("stub_file_element_types", version.stubFileElementTypeVersions)
      putStrings("composite_stub_builders", version.compositeBinaryStubFileBuilderVersions)
      // Capabilities are keyed by enum name, which valueOf reverses on reading.
      putObject("capabilities").apply { version.capabilities.forEach { (capability, versions) -> putStrings(capability.name, versions) } }
      putStrings("hash_provider_versions", version.hashProviderVersions)
    }

    private fun writeEnvironment(): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
      val info = ApplicationInfo.getInstance()
      putObject("intellij").put("version", info.fullVersion).put("build", info.build.asString())
    }

    private fun ObjectNode.putStrings(name: String, values: Map<String, String>) {
      // Each map becomes a nested object of string fields under [name]. An empty map still writes
      // an empty object, so `base` is present for reading.
      putObject(name).apply { values.forEach { (key, value) -> put(key, value) } }
    }

    /**
     * Non-text values are turned into text by asText; a missing node from path has no fields and
     * gives an empty map.
     */
    private fun JsonNode.toStringMap(): Map<String, String> = fields().asSequence().associate { (key, value) -> key to value.asText() }
  }
}
