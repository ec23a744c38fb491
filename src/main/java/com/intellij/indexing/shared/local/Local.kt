package com.intellij.indexing.shared.local

import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Owner class for the package-wide logger.
private class Local

/**
 * Loggers are named after Local, so every file in the package logs under one category.
 */
internal val log: Logger = LoggerFactory.getLogger(Local::class.java)
