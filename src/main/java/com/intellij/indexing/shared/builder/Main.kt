/*
 * Entry point of a command-line tool that builds shared indexes, serves them, measures their
 * speed-up or reports version information. A first argument ending in ".json" goes straight to
 * processConfigFromJson. Otherwise JCommander parses the arguments into one of five command
 * objects, and main reads that object's fields and passes them to the matching routine. Parse
 * errors, a missing command or an unmatched command end in printHelp, where a leading asterisk
 * marks each option that main dereferences with !!.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException
import java.nio.file.Paths

/**
 * Each command name is used twice, in addCommand and as a when branch in main, so both uses must
 * stay in step.
 */
private const val VERSION_CMD_NAME = "version"
private const val VERSION_CMD_DESCRIPTION = "Displays shared indexes version information"

private const val INDEXES_AND_SERVER_CMD_NAME = "indexes-server"
private const val INDEXES_AND_SERVER_CMD_DESCRIPTION = "Generates project shared indexes and starts local server on them"

private const val INDEXES_CMD_NAME = "indexes"
private const val INDEXES_CMD_DESCRIPTION = "Generates project shared indexes and makes them ready to be uploaded"

private const val SERVER_CMD_NAME = "server"
private const val SERVER_CMD_DESCRIPTION = "Starts server on local indexes"

private const val BOOST_CMD_NAME = "boost"
private const val BOOST_CMD_DESCRIPTION = "Measures indexing speed up with project shared indexes"

/**
 * Option names appear only in the help text here; the parsed values come from fields of the
 * command objects.
 */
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
private const val BASE_URL_OPT_DESCRIPTION =
  "Indexes server URL is used in metadata until https://youtrack.jetbrains.com/issue/IDEA-269442 is fixed"

/**
 * Each branch calls exactly one routine and returns, so help prints only when no branch ran.
 */
fun main(args: Array<String>) {
  // Config
  val versionCommand = VersionCommand()
  val indexesAndServerCommand = IndexesAndServerCommand()
  val serverCommand = ServerCommand()
  val boostCommand = BoostCommand()
  val indexesCommand = IndexesCommand()

  // JCommander fills the fields only of the command object whose name appears in the arguments;
  // the other objects keep their defaults.
  val jc = JCommander.newBuilder().apply {
    addCommand(VERSION_CMD_NAME, versionCommand)
    addCommand(INDEXES_AND_SERVER_CMD_NAME, indexesAndServerCommand)
    addCommand(SERVER_CMD_NAME, serverCommand)
    addCommand(BOOST_CMD_NAME, boostCommand)
    addCommand(INDEXES_CMD_NAME, indexesCommand)
  }.build()

  // The JSON check runs before parsing and looks only at the first argument's suffix, so in
  // "config.json --port 1" the "--port 1" is ignored.
  if (args.isNotEmpty() && args[0].endsWith(".json")) {
    val jsonFilePath = args[0]
    processConfigFromJson(jsonFilePath)
    return
  }

  // Use command
  try {
    // On a ParameterException the message is printed and help follows, and no command routine
    // runs.
    jc.parse(*args)
  } catch (e: ParameterException) {
    println(e.message)
    println()
    printHelp()
    return
  }

  // parsedCommand is null when no command name was given; this when has no else branch, so that
  // case falls through to the help below.
  when (jc.parsedCommand) {
    INDEXES_AND_SERVER_CMD_NAME -> {
      // The !! throws a NullPointerException if --project or --ij was not supplied, while dataDir
      // and port are passed through unchecked.
      buildSharedIndexesAndStartServerOnThem(
        indexesAndServerCommand.project!!,
        indexesAndServerCommand.ij!!,
        indexesAndServerCommand.dataDir,
        indexesAndServerCommand.port
      )
      return
    }
    INDEXES_CMD_NAME -> {
      // Unlike the other commands, this one also needs baseUrl to be non-null.
      buildSharedIndexes(
        indexesCommand.project!!,
        indexesCommand.ij!!,
        indexesCommand.baseUrl!!,
        indexesCommand.dataDir
      )
      return
    }
    SERVER_CMD_NAME -> {
      // The server command takes neither a project nor an IDE path, only a directory and a port.
      startServerOnLocalIndexes(
        serverCommand.serverDir,
        serverCommand.port
      )
      return
    }
    BOOST_CMD_NAME -> {
      measureSharedIndexesBoost(
        boostCommand.project!!,
        boostCommand.ij!!,
        boostCommand.dataDir,
        boostCommand.port
      )
      return
    }
    VERSION_CMD_NAME -> {
      // Only the IDE path is needed here, and it must be non-null.
      buildSharedIndexesVersion(versionCommand.ij!!)
      return
    }
  }

  // A non-null name that matched no branch is printed before the help text; with no command at all
  // only the help appears.
  if (jc.parsedCommand != null) {
    println("Unknown command: ${jc.parsedCommand}")
    println()
  }
  printHelp()
}

/**
 * The default directories are resolved against the current working directory by toAbsolutePath
 * when the help is printed, and the server default is serverDir applied to that data directory;
 * the port default of 25561 is fixed text.
 */
private fun printHelp() =
  println(
    """
      Usage example: indexes-server --ij <IDE_DIR> --project <PROJECT_DIR>

      Just pass a json configuration that follows the scheme (commands-json-schema.json in src/main/resources).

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
                Default: ${Paths.get(DEFAULT_DATA_DIR).toAbsolutePath()}

        $INDEXES_AND_SERVER_CMD_NAME
          $INDEXES_AND_SERVER_CMD_DESCRIPTION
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
                Default: ${Paths.get(DEFAULT_DATA_DIR).toAbsolutePath()}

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
                Default: ${Paths.get(DEFAULT_DATA_DIR).toAbsolutePath()}

        $SERVER_CMD_NAME
          $SERVER_CMD_DESCRIPTION
            Options:
              $PORT_OPT_NAME
                $PORT_OPT_DESCRIPTION
                Default: 25561
              $SERVER_DIR_OPT_NAME
                $SERVER_DIR_OPT_DESCRIPTION
                Default: ${serverDir(Paths.get(DEFAULT_DATA_DIR)).toAbsolutePath()}

        $VERSION_CMD_NAME
          $VERSION_CMD_DESCRIPTION
            Options:
            * $IJ_OPT_NAME
                $IJ_OPT_DESCRIPTION
    """.trimIndent()
  )
