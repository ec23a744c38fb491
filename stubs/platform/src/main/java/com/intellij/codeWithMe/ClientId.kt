// Stand-in for the IDE platform's ClientId: the client a thread works for; the stand-in host has the local
// one only, which is no id.
package com.intellij.codeWithMe

class ClientId private constructor() {
  companion object {
    @JvmStatic
    val currentOrNull: ClientId?
      get() = null
  }
}
