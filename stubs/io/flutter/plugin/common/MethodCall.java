// Stand-in for Flutter's method call; field a is the method's name, as the app reads it.
package io.flutter.plugin.common;

public class MethodCall {

    public final String a;

    public MethodCall(String method) {
        this.a = method;
    }
}
