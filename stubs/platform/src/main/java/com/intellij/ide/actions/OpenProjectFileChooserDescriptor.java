// Stand-in for the IDE platform's OpenProjectFileChooserDescriptor: picks a project directory (and, if
// chooseFiles, a project file).
package com.intellij.ide.actions;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;

public class OpenProjectFileChooserDescriptor extends FileChooserDescriptor {
  public OpenProjectFileChooserDescriptor(boolean chooseFiles) {
    super(chooseFiles, true);
  }
}
