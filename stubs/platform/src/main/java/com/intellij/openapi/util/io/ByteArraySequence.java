// Stand-in for the IDE platform's ByteArraySequence: a slice of a byte array, equal by content.
package com.intellij.openapi.util.io;

import java.util.Arrays;

public final class ByteArraySequence {
  private final byte[] myBytes;
  private final int myOffset;
  private final int myLength;

  public ByteArraySequence(byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /**
   * Unlike the platform class, no bounds check; toBytes zero-pads a slice running past the array.
   */
  public ByteArraySequence(byte[] bytes, int offset, int length) {
    myBytes = bytes;
    myOffset = offset;
    myLength = length;
  }

  public byte[] getInternalBuffer() {
    return myBytes;
  }

  public int getOffset() {
    return myOffset;
  }

  public int length() {
    return myLength;
  }

  public byte[] toBytes() {
    return Arrays.copyOfRange(myBytes, myOffset, myOffset + myLength);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteArraySequence && Arrays.equals(toBytes(), ((ByteArraySequence)o).toBytes());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(toBytes());
  }
}
