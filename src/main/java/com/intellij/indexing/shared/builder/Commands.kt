/*
 * Runs a shared-index build from a JSON config. The file is checked against a bundled schema,
 * decoded into CommandData, and turned into a builder set up with the project, the IDE list and
 * optional timeout, compression and launch options. The result is uploaded to S3 when uploadToS3
 * is given; otherwise it is written under the server directory of dataDir.
 */
package com.intellij.indexing.shared.builder

import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.indexing.shared.cdn.S3
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression
import com.worldturner.medeia.api.UrlSchemaSource
import com.worldturner.medeia.api.jackson.MedeiaJacksonApi
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlin.io.path.createDirectories
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun processConfigFromJson(jsonFilePath: String) {
    val data = parseAndValidate(jsonFilePath)
    val builder = prepareIndexBuilder(data)

    if (data.uploadToS3 != null) {
        val s3 = with(data.uploadToS3) {
            S3(publicUrl, bucket, apiUrl, rootInBucket)
        }
        builder.buildAndUpload(s3)
    } else {
        // With no S3 target, baseUrl must be set, or the !! on the next line throws. The server
        // directory and any missing parents are created first.
        val uploadPath = serverDir(Paths.get(data.dataDir)).createDirectories()
        builder.buildAndUpload(uploadPath, data.baseUrl!!)
    }
}

fun parseAndValidate(jsonFilePath: String): CommandData {
    val file = File(jsonFilePath)
    val inputJson = file.readText()

    val schema = CommandData::class.java.getResource("/commands-json-schema.json")
        ?: error("Failed to find metadata resource")
    val medeiaJacksonApi = MedeiaJacksonApi()
    val medeiaSchema = medeiaJacksonApi.loadSchema(UrlSchemaSource(schema))

    val objectMapper = jacksonObjectMapper()
    val parser = objectMapper.factory.createParser(inputJson)
    val validatingParser = medeiaJacksonApi.decorateJsonParser(medeiaSchema, parser)
    // Reading the whole tree through the decorated parser is what runs the schema validation. The
    // tree itself is discarded, and the object is then decoded again from the same text.
    validatingParser.readValueAsTree<TreeNode>()

    return Json.decodeFromString<CommandData>(inputJson)
}

private fun getOptions(data: CommandData): IntelliJOptions {
    return if (data.options != null) {
        val xmx = data.options.xmx
        // Absent lists and maps become empty collections rather than null, while xmx is passed on
        // exactly as read.
        val systemPropertiesToAdd = data.options.systemPropertiesToAdd ?: mapOf()
        val systemPropertiesToRemove = data.options.systemPropertiesToRemove ?: listOf()
        val vmOptionsToAdd = data.options.vmOptionsToAdd ?: listOf()
        val vmOptionPrefixesToRemove = data.options.vmOptionPrefixesToRemove ?: listOf()
        val environmentVariablesToAdd = data.options.environmentVariablesToAdd ?: mapOf()
        val environmentVariablesNameInfixToRemove = data.options.environmentVariablesNameInfixToRemove ?: listOf()
        IntelliJOptions(
            xmx,
            systemPropertiesToAdd,
            systemPropertiesToRemove,
            vmOptionsToAdd,
            vmOptionPrefixesToRemove,
            environmentVariablesToAdd,
            environmentVariablesNameInfixToRemove,
        )
    } else {
        IntelliJOptions()
    }
}

private fun prepareIndexBuilder(data: CommandData): IntelliJSharedIndexesBuilder {
    // Indexing work files go under the temp directory of dataDir, beside the server directory that
    // local uploads use.
    val indexes = IntelliJSharedIndexes(tempDir(Paths.get(data.dataDir)))
    val builder = indexes
        .project(data.projectId, Paths.get(data.project))
        .using(parseIntelliJList(data))
    if (data.timeoutMinutes != null) {
        builder.timeout(Duration.ofMinutes(data.timeoutMinutes.toLong()))
    }
    if (data.compression != null) {
        // The configured name is lowercased before the lookup, so letter case in the config does
        // not matter. A name with no match makes the !! throw.
        builder.compression(
            IndexEntryCompression.findByType(data.compression.lowercase())!!
        )
    }
    builder.options(
        getOptions(data)
    )
    return builder
}

private fun parseIntelliJList(data: CommandData): List<IntelliJ> {
    // Entries keep their config order. ijType decides whether ij is read as a URL or as a
    // filesystem path, and any other type aborts with an exception.
    return data.ijs.map {
        when (it.ijType) {
            "url" -> IntelliJ.fromUrl(it.ij)
            "installer" -> IntelliJ.fromLocalInstaller(Paths.get(it.ij))
            "local" -> IntelliJ.fromLocallyInstalled(Paths.get(it.ij))
            else -> throw IllegalArgumentException("Unknown ij-type value: ${it.ijType}. Expected 'local', 'url', or 'installer'.")
        }
    }
}
