package com.intellij.indexing.shared.builder

import java.net.URL
import java.nio.file.Path
import kotlin.io.path.absolute

fun Path.intellijYaml(): Path = resolve("intellij.yaml").absolute()

/**
 * trimIndent strips the trailing newline, so one is appended to keep the YAML file
 * newline-terminated.
 */
fun sharedIndexesConfigurationForIntelliJYaml(url: URL) =
"""
sharedIndex:
    project:
        - url: $url
    consents:
        - kind: project
          decision: allowed
""".trimIndent() + "\n"

/**
 * Every helper resolves a fixed child name and makes it absolute, e.g. "data".tempDir() becomes
 * "<cwd>/data/temp".
 */
fun Path.tempDir(): Path = resolve("temp").absolute()

fun Path.serverDir(): Path = resolve("server").absolute()

fun Path.downloadsDir(): Path = resolve("ij-downloads").absolute()

fun Path.unpacksDir(): Path = resolve("ij-unpacks").absolute()

fun Path.logZip(): Path = resolve("log.zip").absolute()

fun Path.versionJson(): Path = resolve("version.json").absolute()
