// Stand-in for the IDE platform's VirtualFile: a file of a VirtualFileSystem; for the local file system,
// a java.nio path (see LocalFileSystemImpl). One instance per path, so identity is equality.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract String getName();

  /** The system-independent path within its file system. */
  public abstract String getPath();

  public abstract VirtualFileSystem getFileSystem();

  public String getUrl() {
    return getFileSystem().getProtocol() + "://" + getPath();
  }

  public String getCanonicalPath() {
    return getPath();
  }

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public boolean isInLocalFileSystem() {
    return false;
  }

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract long getLength();

  public abstract long getTimeStamp();

  public abstract byte[] contentsToByteArray() throws IOException;

  public abstract Path toNioPath();

  @Override
  public String toString() {
    return getUrl();
  }
}
