package com.intellij.indexing.shared.download.permanentToken

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PermanentTokenEnsureParams(
  val lifetime: Disposable,
  val host: String,
  val testUrl: String?,
  val headers: (String) -> Map<String, String>,
  val onAuthCompleted: () -> Unit,
)

/**
 * The fixed tokens (API keys) of shared index feeds, by token name: the lines `<name>=<token>` of
 * `shared-index-tokens.properties` in the config directory.
 */
@Service
class PermanentTokensState {
  private val file: Path
    get() = PathManager.getConfigDir().resolve("shared-index-tokens.properties")

  /** The token [name] that the feeds at [urls] take. */
  fun definePassword(name: String, urls: Set<String>): PermanentToken = PermanentToken(name, urls)

  /** The token [name], if one is stored. */
  fun findPassword(name: String): PermanentToken? = PermanentToken(name, emptySet()).takeIf { it.readToken() != null }

  inner class PermanentToken(val name: String, val urls: Set<String>) {
    fun readToken(): String? {
      if (!Files.isRegularFile(file)) return null
      val properties = Properties().apply { Files.newBufferedReader(file).use { load(it) } }
      return properties.getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Completes the authentication when the token is stored and, if there is a test URL, the feed accepts
     * it there; else tells why in the log.
     */
    fun ensureToken(params: PermanentTokenEnsureParams, indicator: ProgressIndicator) {
      val token = readToken()
      if (token == null) {
        LOG.warn("No token $name for ${params.host} in $file")
        return
      }
      val testUrl = params.testUrl
      if (testUrl != null) {
        indicator.checkCanceled()
        val connection = URI(testUrl).toURL().openConnection() as HttpURLConnection
        try {
          params.headers(token).forEach { (key, value) -> connection.setRequestProperty(key, value) }
          val code = connection.responseCode
          if (code !in 200..299) {
            LOG.warn("The token $name is refused by $testUrl ($code)")
            return
          }
        }
        finally {
          connection.disconnect()
        }
      }
      params.onAuthCompleted()
    }
  }

  private companion object {
    private val LOG = logger<PermanentTokensState>()
  }
}
