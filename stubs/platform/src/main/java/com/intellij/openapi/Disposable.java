// Stand-in for the IDE platform's Disposable: an object with a lifetime, disposed through Disposer.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
