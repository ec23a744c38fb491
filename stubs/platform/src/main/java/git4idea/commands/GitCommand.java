// Stand-in for the Git plugin's GitCommand: the git sub-command a handler runs.
package git4idea.commands;

public final class GitCommand {
  public static final GitCommand CONFIG = new GitCommand("config");
  public static final GitCommand REV_PARSE = new GitCommand("rev-parse");

  private final String myName;

  private GitCommand(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
