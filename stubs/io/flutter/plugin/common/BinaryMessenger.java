/*
 * Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry): a channel
 * name maps to the handler that MethodChannel registered for it.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
