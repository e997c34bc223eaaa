// Stand-in for Flutter's messenger between the app and Dart. Channels register their handlers
// here by name; invokeMethod, listen and cancel play the Dart side's calls on those channels.
// Nothing is encoded and no thread is started.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** As Dart's invokeMethod: the reply or error comes to result. */
    public void invokeMethod(String channel, String method, MethodChannel.Result result) {
        // An unregistered channel throws NullPointerException here; Flutter gives Dart
        // MissingPluginException.
        methodCallHandlers.get(channel).onMethodCall(new MethodCall(method), result);
    }

    /** As Dart's listen on an event channel's stream: events come to sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(null, sink);
    }

    /** As Dart's cancel of that listener. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
