// Stand-in for the IDE platform's SerializedStubTree: the serialized stub tree of a file (the stand-in
// host has no languages, so it builds none).
package com.intellij.psi.stubs

class SerializedStubTree
