// Stand-in for the IDE platform's DumbAware marker: works while indexes are being updated.
package com.intellij.openapi.project;

public interface DumbAware {
}
