// Stand-in for the IDE platform's DumbServiceInitializationCondition (EP
// `com.intellij.dumbServiceInitializationCondition`): the host's indexing of a project starts once every such
// condition returned from waitForInitialization.
package com.intellij.openapi.project;

public interface DumbServiceInitializationCondition {
  void waitForInitialization();
}
