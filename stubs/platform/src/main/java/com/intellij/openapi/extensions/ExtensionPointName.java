// Stand-in for the IDE platform's ExtensionPointName: the extensions registered under this name in
// the plugin.xml files on the class path, created on first use (see ExtensionsAreaImpl).
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

import java.util.List;

public final class ExtensionPointName<T> extends BaseExtensionPointName<T> {
  public ExtensionPointName(String name) {
    super(name);
  }

  public List<T> getExtensionList() {
    return ExtensionsAreaImpl.getExtensions(getName());
  }

  public T[] getExtensions() {
    return ExtensionsAreaImpl.getExtensionArray(getName());
  }

  public Sequence<T> lazySequence() {
    return CollectionsKt.asSequence(getExtensionList());
  }

  public void addExtensionPointListener(ExtensionPointListener<T> listener, Disposable parentDisposable) {
    // No plugin is loaded or unloaded while the stand-in host runs, so there is nothing to report.
  }
}
