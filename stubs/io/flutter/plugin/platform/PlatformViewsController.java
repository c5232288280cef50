// Stand-in for Flutter's PlatformViewsController: creates the views Dart asks for and shows them in the host.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;

public class PlatformViewsController {
    private final Context context;
    private final ViewGroup host;
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewsController(Context context, ViewGroup host) {
        this.context = context;
        this.host = host;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The Dart side's request for a view of a registered type. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No view factory for " + viewType);
        }
        PlatformView view = factory.create(context, viewId, args);
        // Adds the view straight to the host, without the texture or hybrid composition Flutter
        // uses.
        host.addView(view.getView());
        return view;
    }
}
