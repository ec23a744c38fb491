/*
 * Feeds JSON configs through parseAndValidate via a file in a temporary folder. It checks that a
 * full config maps onto CommandData and that each schema breach raises ValidationFailedException.
 */
package com.intellij.indexing.shared.builder

import com.worldturner.medeia.api.ValidationFailedException
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CommandsTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Every parse writes over the same c.json.
   */
  private fun parse(json: String): CommandData = parseAndValidate(dir.resolve("c.json").apply { writeText(json) }.toString())

  @Test
  fun `a config that follows the schema is read in full`() {
    val data = parse("""
      {
        "project": "/p", "project-id": "demo", "ijs": [{ "ij": "/ide", "ij-type": "local" }],
        "options": { "xmx": "2g", "systemPropertiesToAdd": { "a": "b" }, "environmentVariablesNameInfixToRemove": ["JAVA"] },
        "compression": "XZ", "data-directory": "d", "timeout-minutes": 5,
        "upload-to-s3": { "public-url": "http://127.0.0.1:1/b", "bucket": "b", "api-url": "http://127.0.0.1:1" }
      }
      """.trimIndent())
    assertEquals("demo", data.projectId)
    assertEquals(listOf(IntelliJInstance("/ide", "local")), data.ijs)
    assertEquals(mapOf("a" to "b"), data.options!!.systemPropertiesToAdd)
    // timeout-minutes is read as a Long, hence 5L.
    assertEquals(5L, data.timeoutMinutes)
    assertEquals("", data.uploadToS3!!.rootInBucket)
  }

  @Test
  fun `a config that breaks the schema is refused`() {
    val ij = """[{ "ij": "/ide", "ij-type": "local" }]"""
    // Each case breaks the schema one way: project-id missing, an unknown base_url key, Xmx in the
    // wrong case, and timeout-minutes as a string.
    for (json in listOf(
      """{ "project": "/p", "ijs": $ij }""",
      """{ "project": "/p", "project-id": "demo", "ijs": $ij, "base_url": "http://127.0.0.1" }""",
      """{ "project": "/p", "project-id": "demo", "ijs": $ij, "options": { "Xmx": "2g" } }""",
      """{ "project": "/p", "project-id": "demo", "ijs": $ij, "timeout-minutes": "5" }""",
    )) {
      // The JSON is passed as the assertion message, so a failing case names itself.
      assertThrows<ValidationFailedException>(json) { parse(json) }
    }
  }
}
