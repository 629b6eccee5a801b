package cn.melmevio.leadeepAI;

import app.badge.LogBridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's one activity: the Flutter host, which attaches every native channel handler to the
 * engine, log bridge first.
 */
public final class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        LogBridge.instance.attach(flutterEngine, this);
    }
}
