package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Flutter's engine: its Dart executor and the plugins added to it. */
public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public final class Plugins {
        public final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            // A second plugin of the same class is attached again here; Flutter's engine skips one
            // already registered.
            added.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
        }
    }
}
