// Stand-in for the Flutter embedding's activity, under the name the app calls. No Flutter
// engine or Dart UI runs here: onCreate makes the FlutterEngine stand-in and hands it to B, as a
// Flutter activity configures its engine when it is created.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class e_2 extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        B(flutterEngine);
    }

    /** Configures the engine; the app's activity overrides it to wire its channels. */
    public void B(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
