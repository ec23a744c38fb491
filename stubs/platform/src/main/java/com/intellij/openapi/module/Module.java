// Stand-in for the IDE platform's Module: a part of a project with its own libraries.
package com.intellij.openapi.module;

public interface Module {
}
