/*
 * Stand-in for the Flutter embedding's MethodCall: a method name and its decoded arguments
 * (a Map for keyed arguments, or a single value).
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        throw new ClassCastException("arguments are not a map");
    }
}
