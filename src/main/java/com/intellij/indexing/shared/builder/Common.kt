/*
 * Gives fixed file and directory names under a data directory, all made absolute, plus the YAML
 * text that points an IDE at a shared-index URL.
 */
package com.intellij.indexing.shared.builder

import java.net.URL
import java.nio.file.Path
import kotlin.io.path.absolute

fun intellijYaml(dir: Path): Path = dir.resolve("intellij.yaml").absolute()

/**
 * Builds YAML that declares one project shared-index source at url, with project consent allowed.
 * trimIndent strips the shared indentation, and a trailing newline is appended.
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
 * Every helper resolves a fixed child name and makes it absolute, e.g. tempDir(Paths.get("data")) becomes
 * "<cwd>/data/temp".
 */
fun tempDir(dir: Path): Path = dir.resolve("temp").absolute()

fun serverDir(dir: Path): Path = dir.resolve("server").absolute()

fun downloadsDir(dir: Path): Path = dir.resolve("ij-downloads").absolute()

fun unpacksDir(dir: Path): Path = dir.resolve("ij-unpacks").absolute()

fun logZip(dir: Path): Path = dir.resolve("log.zip").absolute()

fun versionJson(dir: Path): Path = dir.resolve("version.json").absolute()
