// Stand-in for the IDE platform's MessageBusConnection: a SimpleMessageBusConnection that is a Disposable.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends SimpleMessageBusConnection, Disposable {
}
