/*
 * Resolves an IntelliJ-based IDE archive to a local path, taking it from a local file, an
 * arbitrary URL or the official product listing. Instances come only from the companion factories,
 * since the constructor is private; callers then call download with a cache directory. The
 * official variants filter the listing by product, current platform and a per-variant predicate,
 * then fetch the item with the highest build.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.http.checkSha256
import com.intellij.extras.common.http.checkSize
import com.intellij.extras.downloader.IntelliJBasedProduct
import com.intellij.extras.downloader.IntelliJCachingDownloader
import com.intellij.extras.downloader.IntelliJDownloadRequest
import com.intellij.extras.downloader.IntelliJDownloader
import com.intellij.extras.downloader.IntelliJListItem
import com.intellij.extras.downloader.IntelliJPlatform
import java.nio.file.Files
import java.nio.file.Path

abstract class IntelliJInstaller private constructor() {
    /**
     * Returns the path of the archive; the local-path variant ignores cacheDir.
     */
    abstract fun download(cacheDir: Path): Path

    private class FromLocalPath(
        private val path: Path,
        private val sha256: String?,
        private val size: Long?,
    ) : IntelliJInstaller() {
        init {
            // Existence is checked once at construction, while the size and checksum checks wait
            // until download.
            require(Files.exists(path)) { "$path does not exist" }
        }

        override fun download(cacheDir: Path): Path {
            if (size != null) {
                checkSize(size, path)
            }
            if (sha256 != null) {
                checkSha256(sha256, path)
            }
            return path
        }
    }

    private class FromUrl(
        private val url: String,
        private val sha256: String?,
        private val size: Long?,
        private val fileName: String?,
    ) : IntelliJInstaller() {
        override fun download(cacheDir: Path): Path {
            val request = IntelliJDownloadRequest(url, sha256, size)
            // Without a checksum the caching downloader is bypassed, and the archive is written
            // directly into cacheDir under fileName or else the request's target file name.
            return if (sha256 != null) {
                IntelliJCachingDownloader(cacheDir).downloadIntelliJ(request)
            } else {
                val targetFileName = fileName ?: request.targetFileName()
                val archive = cacheDir.resolve(targetFileName)
                IntelliJDownloader().downloadIntelliJ(request, archive)

                archive
            }
        }
    }

    private abstract class Official(
        private val product: IntelliJBasedProduct,
        private val filter: (IntelliJListItem) -> Boolean,
    ) : IntelliJInstaller() {
        override fun download(cacheDir: Path): Path {
            val downloader = IntelliJDownloader()
            val available = downloader.listAvailableIntelliJBasedIDEs().filter {
                it.product == this.product
                        && it.platform == IntelliJPlatform.current()
                        && this.filter(it)
            }

            // An empty match fails here with IllegalArgumentException instead of letting maxWith
            // throw on an empty list.
            require(available.isNotEmpty()) { "No IDEs matching the request" }
            return IntelliJCachingDownloader(cacheDir).downloadIntelliJ(selectLastReleased(available))
        }

        private fun selectLastReleased(items: List<IntelliJListItem>): IntelliJListItem {
            // Builds are compared numerically, so 213.10 beats 213.9, and a non-numeric component
            // counts as 0.
            return items.maxWith(compareBy(IntelliJBuildComparator) { it.build })
        }
    }

    private class OfficialByBuild(product: IntelliJBasedProduct, private val build: String) : Official(product, { it.build == build })
    private class OfficialByVersion(product: IntelliJBasedProduct, private val version: String) : Official(product, { it.version == version })
    /**
     * EAP builds match only when allowEAP is true; otherwise isRelease must hold.
     */
    private class OfficialByMajorVersion(product: IntelliJBasedProduct, private val majorVersion: String, private val allowEAP: Boolean) : Official(product, {
        it.majorVersion == majorVersion && (allowEAP || it.isRelease)
    })

    companion object {
        // The path is validated on creation, so a missing file fails here rather than at download.
        fun fromLocalPath(
            path: Path,
            sha256: String?,
            size: Long?,
        ): IntelliJInstaller = FromLocalPath(path, sha256, size)

        fun byProductAndMajorVersion(
            product: IntelliJBasedProduct,
            majorVersion: String,
            allowEAP: Boolean,
        ): IntelliJInstaller = OfficialByMajorVersion(product, majorVersion, allowEAP)

        fun byProductAndVersion(
            product: IntelliJBasedProduct,
            version: String,
        ): IntelliJInstaller = OfficialByVersion(product, version)

        fun byProductAndBuild(
            product: IntelliJBasedProduct,
            build: String,
        ): IntelliJInstaller = OfficialByBuild(product, build)

        fun fromUrl(
            url: String,
            sha256: String?,
            size: Long?,
            fileName: String?,
        ): IntelliJInstaller = FromUrl(url, sha256, size, fileName)
    }
}
