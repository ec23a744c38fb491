/*
 * Parses command-line arguments into one of four command objects and runs the matching routine, or
 * hands a first argument ending in ".json" straight to JSON config processing. The command objects
 * are registered with JCommander before parsing, so parsing fills their annotated fields.
 * Afterwards, parsedCommand names which object to read. Parse errors, a missing command word or an
 * unmatched name all end by printing help text assembled from the constants below.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException
import java.nio.file.Paths

/**
 * Help text uses these constants, while the command classes repeat the same names and descriptions
 * as literals, so a change must be made in both places.
 */
private const val VERSION_CMD_NAME = "version"
private const val VERSION_CMD_DESCRIPTION = "Displays shared indexes version information"
private const val INDEXES_CMD_NAME = "indexes"
private const val INDEXES_CMD_DESCRIPTION = "Generates project shared indexes and makes them ready to be uploaded"
private const val SERVER_CMD_NAME = "server"
private const val SERVER_CMD_DESCRIPTION = "Starts server on local indexes"
private const val BOOST_CMD_NAME = "boost"
private const val BOOST_CMD_DESCRIPTION = "Measures indexing speed up with project shared indexes"
private const val IJ_OPT_NAME = "--ij"
private const val IJ_OPT_DESCRIPTION = "Path to a locally installed IDE"
private const val PROJECT_OPT_NAME = "--project"
private const val PROJECT_OPT_DESCRIPTION = "Path to a project"
private const val PORT_OPT_NAME = "--port"
private const val PORT_OPT_DESCRIPTION = "Port to run local server"
private const val DATA_DIR_OPT_NAME = "--data-directory"
private const val DATA_DIR_OPT_DESCRIPTION = "Directory to use for generation and server data"
private const val SERVER_DIR_OPT_NAME = "--server-directory"
private const val SERVER_DIR_OPT_DESCRIPTION = "Directory to use for server data"
private const val BASE_URL_OPT_NAME = "--base-url"
private const val BASE_URL_OPT_DESCRIPTION = "Indexes server URL is used in metadata until https://youtrack.jetbrains.com/issue/IDEA-269442 is fixed"

fun main(args: Array<String>) {
  val versionCommand = VersionCommand()

  val serverCommand = ServerCommand()

  val boostCommand = BoostCommand()

  val indexesCommand = IndexesCommand()

  // The names passed here are what parsedCommand later returns and what the when below compares
  // against.
  val jc = JCommander.newBuilder()
      .addCommand(VERSION_CMD_NAME, versionCommand)
      .addCommand(SERVER_CMD_NAME, serverCommand)
      .addCommand(BOOST_CMD_NAME, boostCommand)
      .addCommand(INDEXES_CMD_NAME, indexesCommand)
      .build()

  // Only args[0] is checked, and the check runs before parsing, so for "config.json --port 1" only
  // the JSON file is processed and the rest is ignored.
  if (args.isNotEmpty() && args[0].endsWith(".json")) {
    val jsonFilePath = args[0]
    processConfigFromJson(jsonFilePath)
    return
  }

  try {
    // A required option missing from the chosen command makes parse throw ParameterException.
    jc.parse(*args)
  }
  catch (e: ParameterException) {
    // The error is reported and main returns normally after printing help, without throwing.
    println(e.message)
    println()
    printHelp()
    return
  }

  // parsedCommand is null when no command word was given.
  when (jc.parsedCommand) {
    SERVER_CMD_NAME -> {
      startServerOnLocalIndexes(serverCommand.serverDir, serverCommand.port)
      return
    }
    BOOST_CMD_NAME -> {
      // The !! dereferences rely on project and ij being required=true, so a successful parse has
      // already set them.
      measureSharedIndexesBoost(
        project = boostCommand.project!!,
        ijPath = boostCommand.ij!!,
        dataDir = boostCommand.dataDir,
        port = boostCommand.port
      )
      return
    }
    VERSION_CMD_NAME -> {
      buildSharedIndexesVersion(versionCommand.ij!!)
      return
    }
    INDEXES_CMD_NAME -> {
      // baseUrl is also required, which is what makes its !! hold here.
      buildSharedIndexes(
        project = indexesCommand.project!!,
        ijPath = indexesCommand.ij!!,
        baseUrl = indexesCommand.baseUrl!!,
        dataDir = indexesCommand.dataDir
      )
      return
    }
  }

  // Every matched branch returns, so this is reached only when nothing matched; a null name prints
  // help alone.
  if (jc.parsedCommand != null) {
    println("Unknown command: ${jc.parsedCommand}")
    println()
  }
  printHelp()
}

/**
 * Asterisks mark required options. Default paths are shown made absolute against the current
 * working directory. trimIndent strips the common leading indentation of the raw string.
 */
private fun printHelp() {
  println(
    """
      Just pass a json configuration that follows the scheme (https://github.com/JetBrains/intellij-shared-indexes-tool-example/blob/main/src/main/resources/commands-json-schema.json).
      Examples are here: https://github.com/JetBrains/intellij-shared-indexes-tool-example/blob/main/src/main/resources/.

      or

      Run one of the following commands:

        $BOOST_CMD_NAME
          $BOOST_CMD_DESCRIPTION
            Options:
            * $PROJECT_OPT_NAME
                $PROJECT_OPT_DESCRIPTION
            * $IJ_OPT_NAME
                $IJ_OPT_DESCRIPTION
              $PORT_OPT_NAME
                $PORT_OPT_DESCRIPTION
                Default: 25561
              $DATA_DIR_OPT_NAME
                $DATA_DIR_OPT_DESCRIPTION
                Default: ${Paths.get("ij-shared-indexes-tool-data").toAbsolutePath()}

        $INDEXES_CMD_NAME
          $INDEXES_CMD_DESCRIPTION
            Options:
            * $PROJECT_OPT_NAME
                $PROJECT_OPT_DESCRIPTION
            * $IJ_OPT_NAME
                $IJ_OPT_DESCRIPTION
            * $BASE_URL_OPT_NAME
                $BASE_URL_OPT_DESCRIPTION
              $DATA_DIR_OPT_NAME
                $DATA_DIR_OPT_DESCRIPTION
                Default: ${Paths.get("ij-shared-indexes-tool-data").toAbsolutePath()}

        $SERVER_CMD_NAME
          $SERVER_CMD_DESCRIPTION
            Options:
              $PORT_OPT_NAME
                $PORT_OPT_DESCRIPTION
                Default: 25561
              $SERVER_DIR_OPT_NAME
                $SERVER_DIR_OPT_DESCRIPTION
                Default: ${Paths.get("ij-shared-indexes-tool-data").serverDir().toAbsolutePath()}

        $VERSION_CMD_NAME
          $VERSION_CMD_DESCRIPTION
            Options:
            * $IJ_OPT_NAME
                $IJ_OPT_DESCRIPTION

      Usage example: indexes --ij <IDE_DIR> --project <PROJECT_DIR> --base-url https://indexes.mycompany.com
    """.trimIndent()
  )
}
