package com.intellij.indexing.shared.builder

/**
 * Compares two builds numerically, component by component; when one build is a prefix
 * of the other, the shorter one sorts first (e.g. `"213"` < `"213.1"`).
 */
internal object IntelliJBuildComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        // A component that is not an integer counts as 0, so "213.SNAPSHOT" equals "213.0".
        val t1 = o1.split('.').map { it.toIntOrNull() ?: 0 }
        val t2 = o2.split('.').map { it.toIntOrNull() ?: 0 }
        // Only the shared components are compared; the first nonzero difference decides.
        val diff = t1.zip(t2).map { (a, b) -> a - b }.firstOrNull { it != 0 }
        return diff ?: (t1.size - t2.size)
    }
}
