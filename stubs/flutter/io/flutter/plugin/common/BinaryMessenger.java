// Stand-in for the Flutter engine's BinaryMessenger: not served by any registry. In-process, a
// channel name joins the plugin's side (the handler its MethodChannel sets) and the Flutter side
// (the handler the host registers); calls and replies pass as objects, not encoded bytes.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> flutterHandlers = new ConcurrentHashMap<>();

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** The Flutter side answers the plugin's invokeMethod calls on this channel. */
    public void setFlutterHandler(String channel, MethodChannel.MethodCallHandler handler) {
        flutterHandlers.put(channel, handler);
    }

    /** A call from the Flutter side to the plugin that set a handler on the channel. */
    public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result result) {
        dispatch(platformHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    void callFlutter(String channel, MethodCall call, MethodChannel.Result result) {
        dispatch(flutterHandlers.get(channel), call, result);
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
