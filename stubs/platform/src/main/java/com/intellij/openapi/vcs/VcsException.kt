// Stand-in for the IDE platform's VcsException: a version control command failed.
package com.intellij.openapi.vcs

class VcsException(message: String) : Exception(message)
