// Stand-in for the Flutter engine, under the names the app calls: h() is its Dart executor, whose
// j() is the messenger that channels are built on. No Dart code runs.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor h() {
        return dartExecutor;
    }

    public static class DartExecutor {

        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger j() {
            return messenger;
        }
    }
}
