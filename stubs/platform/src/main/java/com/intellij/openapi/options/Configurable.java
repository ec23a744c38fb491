// Stand-in for the IDE platform's Configurable: a settings page. The host creates its component, resets
// it from the settings, and applies it when the user presses OK or Apply.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.BaseExtensionPointName;
import java.util.Collection;
import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply();

  default void disposeUIResources() { }

  /** A page built with a project that may be shown at application level. */
  interface VariableProjectAppLevel {
    boolean isProjectLevel();
  }

  /** A page whose content comes from the extensions of these extension points. */
  interface WithEpDependencies {
    Collection<BaseExtensionPointName<?>> getDependencies();
  }
}
