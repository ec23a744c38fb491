// Stand-in for the IDE platform's AsyncFileListener: told of VFS changes before they apply. The
// stand-in VFS reads the disk directly and reports no change events.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

public interface AsyncFileListener {
  ChangeApplier prepareChange(List<? extends VFileEvent> events);

  interface ChangeApplier {
    default void beforeVfsChange() { }
  }
}
