// Stand-in for the IDE platform's project indexing histories: the times and file counts of one scanning and of
// one dumb indexing of a project (times in nanoseconds).
package com.intellij.util.indexing.diagnostic

import com.intellij.openapi.project.Project

class ProjectScanningHistory(val project: Project, val times: ScanningTimes, val scanningStatistics: List<JsonScanningStatistics>)

class ScanningTimes(val totalUpdatingTime: Long, val wasInterrupted: Boolean)

/** One set of files scanned: those left to index and those that infrastructure extensions indexed fully. */
class JsonScanningStatistics(val providerName: String, val numberOfFilesForIndexing: Int, val numberOfFilesFullyIndexedByInfrastructureExtensions: Int)

class ProjectDumbIndexingHistory(val project: Project, val times: DumbIndexingTimes, val providerStatistics: List<JsonFileProviderIndexStatistics>)

class DumbIndexingTimes(val totalUpdatingTime: Long, val wasInterrupted: Boolean)

/** One set of files indexed: all of them and those that infrastructure extensions indexed fully. */
class JsonFileProviderIndexStatistics(val providerName: String, val totalNumberOfIndexedFiles: Int, val totalNumberOfFilesFullyIndexedByExtensions: Int)
