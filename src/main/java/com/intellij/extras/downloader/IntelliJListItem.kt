package com.intellij.extras.downloader

/**
 * Helper class that represents item in the list of available JetBrain's IDE downloads
 */
data class IntelliJListItem(
    val productCode: String,
    val name: String,
    val platform: IntelliJPlatform,
    val isRelease: Boolean,
    val majorVersion: String,
    val version: String,
    val build: String,
    val downloadLink: String,
    val downloadSize: Long,
    val checksumLink: String,
) {
    /**
     * Find product if any with code specified in the [productCode]
     */
    val product = IntelliJBasedProduct.values().singleOrNull { it.productCode == productCode }

    /**
     * The installer name comes from the download link alone, so two items sharing a link give the
     * same file name.
     */
    fun installerFileName() = IntelliJDownloadRequest(downloadLink).targetFileName()
    /**
     * Only name, version, build and platform are shown, so items differing in other fields print
     * the same.
     */
    override fun toString() = "IntelliJListItem($name, $version, $build, ${platform.fullName()})"
}
