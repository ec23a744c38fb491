/*
 * Parses the command line with JCommander and runs one of four commands: version, indexes, server
 * or boost. Each command has its own options object; after parsing, the name of the chosen command
 * decides which object is read and which builder function runs. Help text is printed when parsing
 * fails or no known command is chosen. The help text is built by hand from the private name and
 * description constants at the end of the file.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException
import java.nio.file.Paths

fun main(args: Array<String>) {
  val versionCommand = VersionCommand()
  val indexesCommand = IndexesCommand()
  val serverCommand = ServerCommand()
  val boostCommand = BoostCommand()
  // Each command name is bound to its options object, so JCommander fills only the fields of the
  // command that was typed.
  val jc: JCommander = JCommander.newBuilder()
    .addCommand(VERSION_CMD_NAME, versionCommand)
    .addCommand(INDEXES_CMD_NAME, indexesCommand)
    .addCommand(SERVER_CMD_NAME, serverCommand)
    .addCommand(BOOST_CMD_NAME, boostCommand)
    .build()
  try {
    jc.parse(*args)
  }
  catch (e: ParameterException) {
    printHelp()
    return
  }

  // parsedCommand is null when no command word was given, which falls through to the help text.
  when (jc.parsedCommand) {
    // The !! operators throw if parsing left that path field null.
    VERSION_CMD_NAME -> buildSharedIndexesVersion(versionCommand.ij!!)
    INDEXES_CMD_NAME -> buildSharedIndexesAndStartServerOnThem(indexesCommand.project!!, indexesCommand.ij!!, indexesCommand.dataDir, indexesCommand.port)
    SERVER_CMD_NAME -> startServerOnLocalIndexes(serverCommand.serverDir, serverCommand.port)
    BOOST_CMD_NAME -> measureSharedIndexesBoost(boostCommand.project!!, boostCommand.ij!!, boostCommand.dataDir, boostCommand.port)
    else -> printHelp()
  }
}

private fun printHelp() {
  // The defaults shown here are literal text, not read from the command classes, so they must be
  // changed by hand along with them. The data directory is resolved against the current working
  // directory, e.g. /home/u/ij-shared-indexes-tool-data when run from /home/u.
  println("""
      Usage example: $INDEXES_CMD_NAME $IJ_OPT_NAME <IDE_DIR> $PROJECT_OPT_NAME <PROJECT_DIR>

      Commands:
        $VERSION_CMD_NAME
          $VERSION_CMD_DESCRIPTION
            Options:
            * $IJ_OPT_NAME
                $IJ_OPT_DESCRIPTION

        $INDEXES_CMD_NAME
          $INDEXES_CMD_DESCRIPTION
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

        $SERVER_CMD_NAME
          $SERVER_CMD_DESCRIPTION
            Options:
              $PORT_OPT_NAME
                $PORT_OPT_DESCRIPTION
                Default: 25561
              $SERVER_DIR_OPT_NAME
                $SERVER_DIR_OPT_DESCRIPTION
                Default: ${Paths.get("ij-shared-indexes-tool-data").serverDir().toAbsolutePath()}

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
    """.trimIndent())
}

/**
 * The command names are the words users type and also the keys compared against parsedCommand.
 */
private const val VERSION_CMD_NAME: String = "version"
private const val VERSION_CMD_DESCRIPTION: String = "Displays shared indexes version information"
private const val INDEXES_CMD_NAME: String = "indexes"
private const val INDEXES_CMD_DESCRIPTION: String = "Generates project shared indexes and starts local server on them"
private const val SERVER_CMD_NAME: String = "server"
private const val SERVER_CMD_DESCRIPTION: String = "Starts server on local indexes"
private const val BOOST_CMD_NAME: String = "boost"
private const val BOOST_CMD_DESCRIPTION: String = "Measures indexing speed up with project shared indexes"

/**
 * Option names here are only used in the help text; parsing uses the names declared on the command
 * classes.
 */
private const val IJ_OPT_NAME: String = "--ij"
private const val IJ_OPT_DESCRIPTION: String = "Path to a locally installed IDE"
private const val PROJECT_OPT_NAME: String = "--project"
private const val PROJECT_OPT_DESCRIPTION: String = "Path to a project"
private const val PORT_OPT_NAME: String = "--port"
private const val PORT_OPT_DESCRIPTION: String = "Port to run local server"
private const val DATA_DIR_OPT_NAME: String = "--data-directory"
private const val DATA_DIR_OPT_DESCRIPTION: String = "Directory to use for generation and server data"
private const val SERVER_DIR_OPT_NAME: String = "--server-directory"
private const val SERVER_DIR_OPT_DESCRIPTION: String = "Directory to use for server data"
