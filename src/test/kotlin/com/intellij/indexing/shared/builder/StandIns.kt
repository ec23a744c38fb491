package com.intellij.indexing.shared.builder

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import kotlin.concurrent.thread

/** A free port, and a wait until something listens on it. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun awaitListening(port: Int) {
  val deadline = System.currentTimeMillis() + 60_000
  while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
    check(System.currentTimeMillis() < deadline) { "Nothing listens on $port" }
    Thread.sleep(200)
  }
}

/** Serves [dir] with the tool's own server and gives its URL. */
fun serve(dir: Path): String {
  val port = freePort()
  thread(isDaemon = true) { startServerOnLocalIndexes(dir, port, DEFAULT_HOST) }
  awaitListening(port)
  return "http://127.0.0.1:$port"
}

/** stubs/ide packed as `<dir>/ide.tar.gz` (one folder `ide` inside); its launcher finds the build by IDEA_STAND_IN_BUILD_DIR. */
fun standInIdeArchive(dir: Path): Path {
  val archive = Files.createDirectories(dir).resolve("ide.tar.gz")
  val tar = ProcessBuilder("tar", "-czf", archive.toString(), "-C", Paths.get("stubs").toAbsolutePath().toString(), "ide")
    .inheritIO().start()
  check(tar.waitFor() == 0) { "tar failed" }
  return archive
}

/** What the tool's main prints for [args]. */
fun mainOutput(vararg args: String): String {
  val out = ByteArrayOutputStream()
  val stdout = System.out
  System.setOut(PrintStream(out, true))
  try {
    main(arrayOf(*args))
  }
  finally {
    System.setOut(stdout)
  }
  return out.toString()
}

fun sha256(file: Path): String = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }

/** S3Proxy (the build copies it to target/s3proxy.jar) on a free port, in-memory and without auth, once per test run. */
val s3Proxy: String by lazy {
  val port = freePort()
  val conf = Files.createTempFile("s3proxy", ".conf")
  Files.writeString(conf, "s3proxy.endpoint=http://127.0.0.1:$port\ns3proxy.authorization=none\njclouds.provider=transient\n")
  val process = ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                               Paths.get(System.getenv("IDEA_STAND_IN_BUILD_DIR") ?: "target", "s3proxy.jar").toString(),
                               "--properties", conf.toString())
    .redirectErrorStream(true).redirectOutput(Files.createTempFile("s3proxy", ".log").toFile()).start()
  Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
  awaitListening(port)
  "http://127.0.0.1:$port"
}
