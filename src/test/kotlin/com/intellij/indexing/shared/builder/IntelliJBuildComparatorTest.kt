/*
 * Checks that builds compare component by component as numbers, that a missing component ranks
 * lower, and that SNAPSHOT compares equal to 0.
 */
package com.intellij.indexing.shared.builder

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IntelliJBuildComparatorTest {
  @Test
  fun `builds compare by numeric components`() {
    assertTrue(IntelliJBuildComparator.compare("231.10", "231.9") > 0)
    assertTrue(IntelliJBuildComparator.compare("231.9.5", "232.1") < 0)
    assertTrue(IntelliJBuildComparator.compare("213", "213.1") < 0)
    assertEquals(0, IntelliJBuildComparator.compare("213.SNAPSHOT", "213.0"))
  }
}
