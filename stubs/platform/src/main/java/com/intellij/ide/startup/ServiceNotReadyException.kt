// Stand-in for the IDE platform's ServiceNotReadyException: a service asked for before it is ready.
package com.intellij.ide.startup

class ServiceNotReadyException : IllegalStateException("Service is not ready yet")
