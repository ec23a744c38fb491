// Stand-in for the IDE platform's marker: keys whose serialized bytes differ are different keys.
package com.intellij.util.io;

public interface DifferentSerializableBytesImplyNonEqualityPolicy {
}
