// Stand-in for the IDE platform's AbstractCommand: one command (line) of a playback script, `%name args`.
package com.intellij.openapi.ui.playback.commands;

import com.intellij.openapi.ui.playback.PlaybackContext;
import org.jetbrains.concurrency.Promise;

public abstract class AbstractCommand {
  public static final String CMD_PREFIX = "%";

  public AbstractCommand(String text, int line) {
  }

  public final Promise<Object> execute(PlaybackContext context) {
    return _execute(context);
  }

  protected abstract Promise<Object> _execute(PlaybackContext context);
}
