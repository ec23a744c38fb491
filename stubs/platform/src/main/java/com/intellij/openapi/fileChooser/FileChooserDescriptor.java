// Stand-in for the IDE platform's FileChooserDescriptor: what a file chooser lets the user pick, and its title.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private String myTitle;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }

  public boolean isChooseFiles() { return myChooseFiles; }

  public boolean isChooseFolders() { return myChooseFolders; }

  public String getTitle() { return myTitle; }

  public FileChooserDescriptor withTitle(String title) {
    myTitle = title;
    return this;
  }
}
