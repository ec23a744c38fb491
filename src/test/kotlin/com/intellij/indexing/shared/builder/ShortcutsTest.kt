/*
 * Checks cutSharedIndexSection on intellij.yaml text, and the two checks that read
 * shared-index-events.json from the indexing-diagnostic report of a log folder.
 */
package com.intellij.indexing.shared.builder

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ShortcutsTest {
  @Test
  fun `the sharedIndex section is cut out of intellij yaml`() {
    val yaml = "a: 1\nsharedIndex:\n  project:\n    - url: http://old\n\n  consents: []\nb:\n  - 2"
    // The cut runs from sharedIndex: to the next top-level key, taking its blank line and indented
    // consents with it, and the result ends with a newline.
    assertEquals("a: 1\nb:\n  - 2\n", cutSharedIndexSection(yaml))
    assertEquals("a: 1\n", cutSharedIndexSection("a: 1"))
  }

  private fun logsWithEvents(dir: Path, events: String?): Path {
    // The events file goes under indexing-diagnostic/project-1; null events leave the report
    // folder empty.
    val report = dir.resolve("indexing-diagnostic/project-1").createDirectories()
    events?.let { report.resolve("shared-index-events.json").writeText(it) }
    return dir
  }

  @Test
  fun `the events file tells whether project shared indexes were used`(@TempDir dir: Path) {
    // Counts as used: the project chunk p-1 was downloaded, and p-1 was attached, here under kind
    // java.
    val used = logsWithEvents(dir.resolve("used"), """
      [
        { "@type": "downloaded", "kind": "project", "chunkUniqueId": "p-1" },
        { "@type": "attached", "kind": "bundled", "chunkUniqueId": "b-1" },
        { "@type": "attached", "kind": "java", "chunkUniqueId": "p-1" }
      ]
      """.trimIndent())
    assertDoesNotThrow { checkSharedIndexesRun(used) }
    assertThrows<IllegalStateException> { checkNoSharedIndexesRun(used) }

    val bundledOnly = logsWithEvents(dir.resolve("bundled"), """[{"@type":"attached","kind":"bundled","chunkUniqueId":"b-1"}]""")
    assertDoesNotThrow { checkNoSharedIndexesRun(bundledOnly) }
    assertThrows<IllegalStateException> { checkSharedIndexesRun(bundledOnly) }

    // An attached project chunk with no download event, beside a jdk one, does not count as used.
    val otherKind = logsWithEvents(dir.resolve("jdk"), """[{"@type":"attached","kind":"jdk","chunkUniqueId":"j-1"},
      {"@type":"attached","kind":"project","chunkUniqueId":"p-1"}]""")
    assertThrows<IllegalStateException> { checkSharedIndexesRun(otherKind) }

    val none = logsWithEvents(dir.resolve("none"), null)
    assertDoesNotThrow { checkNoSharedIndexesRun(none) }
    assertThrows<IllegalStateException> { checkSharedIndexesRun(none) }
  }
}
