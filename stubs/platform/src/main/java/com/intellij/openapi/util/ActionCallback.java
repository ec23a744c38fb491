// Stand-in for the IDE platform's ActionCallback: the outcome of an action, done or rejected (with an error
// message) once; callbacks added before or after run then.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ActionCallback {
  private boolean myDone;
  private boolean myRejected;
  private String myError;
  private final List<Runnable> myOnDone = new ArrayList<>();
  private final List<Consumer<String>> myOnRejected = new ArrayList<>();

  public void setDone() {
    List<Runnable> callbacks;
    synchronized (this) {
      if (myDone || myRejected) return;
      myDone = true;
      callbacks = new ArrayList<>(myOnDone);
    }
    callbacks.forEach(Runnable::run);
  }

  public void reject(String error) {
    List<Consumer<String>> callbacks;
    synchronized (this) {
      if (myDone || myRejected) return;
      myRejected = true;
      myError = error;
      callbacks = new ArrayList<>(myOnRejected);
    }
    callbacks.forEach(callback -> callback.accept(error));
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    boolean done;
    synchronized (this) {
      done = myDone;
      if (!done) myOnDone.add(runnable);
    }
    if (done) runnable.run();
    return this;
  }

  public ActionCallback doWhenRejected(Consumer<String> consumer) {
    boolean rejected;
    synchronized (this) {
      rejected = myRejected;
      if (!rejected) myOnRejected.add(consumer);
    }
    if (rejected) consumer.accept(myError);
    return this;
  }
}
