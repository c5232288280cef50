// Stand-in for the Flutter engine: a messenger and the platform views, with no Dart VM behind them.
package io.flutter.embedding.engine;

import android.content.Context;
import android.view.ViewGroup;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    /**
     * Unlike Flutter's engine, this takes the host that platform views go into.
     */
    public FlutterEngine(Context context, ViewGroup host) {
        platformViewsController = new PlatformViewsController(context, host);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
