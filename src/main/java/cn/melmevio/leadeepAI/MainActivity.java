package cn.melmevio.leadeepAI;

import app.badge.AnalyticsBridge;
import app.badge.AppBadgeBridge;
import app.badge.JPushRegistrationBridge;
import app.badge.LogBridge;
import app.flutter.plugin.InstallQueryPlugin;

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
        new AppBadgeBridge(this).register(flutterEngine.getDartExecutor().getBinaryMessenger());
        new AnalyticsBridge(this).attachToEngine(flutterEngine);
        JPushRegistrationBridge.INSTANCE.attachToEngine(flutterEngine);
        new CrashManager(this).setupMethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger());
        flutterEngine.getPlugins().add(new InstallQueryPlugin());
    }
}
