/*
 * Narrows a group of index items to those that pass the IJ version filter and whose own layout has
 * a rule for this package's major-version index path. For each weakVersion it then keeps the item
 * with the highest package version. Each item is paired with the pkgVersion read from its own rule
 * before grouping. A companion helper reduces a version string to its major.minor form.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.VersionComparatorUtil

internal class PythonPackageMetadataMajorVersionIndexLayoutRule(
  pkgName: String,
  val pkgVersion: String,
  prefix: String,
  versionMajor: String,
) : MetadataIndexLayoutRule {
  private class Item<T>(val item: T, val weakVersion: String, val pkgVersion: String)

  /**
   * Example: prefix py, pkgName requests and versionMajor 2 give py/requests/2, the key looked up
   * in each item's layout.
   */
  override val indexPath: String = "$prefix/$pkgName/$versionMajor"

  override fun <T : CdnIndexJsonItemInfo> updateGroup(group: List<T>): List<T> {
    val comparator = Comparator<Item<T>> { r1, r2 -> VersionComparatorUtil.compare(r1.pkgVersion, r2.pkgVersion) }

    return group
      .filterGeneratedUsingSupportedIJVersion()
      .asSequence()
      .mapNotNull {
        val metadata = it.metadata
        val rule = metadata.layout.findIndexRule(indexPath) ?: return@mapNotNull null
        require(rule is PythonPackageMetadataMajorVersionIndexLayoutRule) { "Unexpected rule for $it" }
        Item(it, metadata.weakVersion, rule.pkgVersion)
      }
      .groupBy { it.weakVersion }
      .entries
      .mapNotNull { it.value.maxWithOrNull(comparator) }
      .map { it.item }
  }

  companion object {
    /**
     * @param pkgVersion Python package version, e.g. `20.22.1`.
     * @return `20.22` for the given example, or `null` if format of the version is unexpected.
     */
    fun extractMajorMinor(pkgVersion: String): String? {
      val parts = VersionComparatorUtil.splitVersionString(pkgVersion)
      // A major alone is rejected, so `20` returns null while `20.22` and `20.22.1` give `20.22`.
      if (parts.size < 2) return null

      val (major, minor) = parts.take(2)
      // Both parts must parse as Int, but the result joins the split strings rather than the
      // parsed numbers.
      major?.toIntOrNull() ?: return null
      minor?.toIntOrNull() ?: return null
      return "$major.$minor"
    }
  }
}
