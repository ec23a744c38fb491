package com.intellij.indexing.shared.cdn

@OptIn(SharedIndexesInternals::class)
internal class PythonPackageMetadataMajorVersionIndexLayoutRule(
  pkgName: String,
  val pkgVersion: String,
  prefix: String,
  versionMajor: String,
) : MetadataIndexLayoutRule {

  override val indexPath: String = "$prefix/$pkgName/$versionMajor"

  /**
   * For each weak version, keeps only the item with the highest package version. Entries without a
   * rule at this path are dropped, and a rule of another type throws.
   */
  override fun <T : CdnIndexJsonInfo> updateGroup(group: List<T>): List<T> {
    val itemComparator = Comparator<Item<T>> { r1, r2 ->
      VersionComparatorUtil.compare(r1.pkgVersion, r2.pkgVersion)
    }
    return group
      .asSequence()
      .filter { it.generatedUsingSupportedIJVersion() }
      .mapNotNull {
        val metadata = it.metadata
        val rule = metadata.layout.findIndexRule(indexPath)?.let { rule ->
          rule as? PythonPackageMetadataMajorVersionIndexLayoutRule ?: throw IllegalArgumentException("Unexpected rule for $it")
        } ?: return@mapNotNull null
        Item(it, metadata.weakVersion, rule.pkgVersion)
      }
      .groupBy { it.weakVersion }
      .map { (_, items) -> items.maxWithOrNull(itemComparator) }
      .filterNotNull()
      .map { it.item }
  }

  private class Item<T>(
    val item: T,
    val weakVersion: String,
    val pkgVersion: String,
  )

  companion object {
    /**
     * Extracts the major and the minor only from [pkgVersion].
     * The method will return null if the given version is invalid or minor is missing, e.g. ("1", "unknown").
     */
    fun extractMajorMinor(pkgVersion: String): String? {
      // At least two parts are required, so a major alone returns null.
      val versionParts = VersionComparatorUtil.splitVersionString(pkgVersion).takeIf { it.size >= 2 } ?: return null
      val (major, minor) = versionParts.take(2)
      // Both parts must parse as integers, e.g. "1.2.3" gives "1.2".
      if (major?.toIntOrNull() == null || minor?.toIntOrNull() == null) {
        return null
      }
      return "$major.$minor"
    }
  }
}
