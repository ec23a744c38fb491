// Stand-in for the IDE platform's ExtensionPointName: the extensions registered under this name in
// the plugin.xml files on the class path, created on first use (see ExtensionsAreaImpl).
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class ExtensionPointName<T> extends BaseExtensionPointName<T> {
  public ExtensionPointName(String name) {
    super(name);
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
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

  public boolean hasAnyExtensions() {
    return !getExtensionList().isEmpty();
  }

  public <V extends T> V findExtension(Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  public <V extends T> V findExtensionOrFail(Class<V> instanceOf) {
    V result = findExtension(instanceOf);
    if (result == null) throw new IllegalArgumentException("Extension " + instanceOf.getName() + " of " + getName() + " is not registered");
    return result;
  }

  public T findFirstSafe(Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      if (predicate.test(extension)) return extension;
    }
    return null;
  }

  public void forEachExtensionSafe(Consumer<? super T> consumer) {
    getExtensionList().forEach(consumer);
  }

  public void addExtensionPointListener(ExtensionPointListener<T> listener, Disposable parentDisposable) {
    // No plugin is loaded or unloaded while the stand-in host runs, so there is nothing to report.
  }

  public void addExtensionPointListener(ExtensionPointListener<T> listener) {
  }
}
