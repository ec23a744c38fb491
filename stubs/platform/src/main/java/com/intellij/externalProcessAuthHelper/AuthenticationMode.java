// Stand-in for the IDE platform's AuthenticationMode: whether an external process may ask for credentials.
package com.intellij.externalProcessAuthHelper;

public enum AuthenticationMode { SILENT, FULL }
