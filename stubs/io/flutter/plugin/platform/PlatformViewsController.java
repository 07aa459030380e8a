/* Stand-in for the Flutter engine's platform-view registry and its "flutter/platform_views"
 * channel: Dart's create puts the factory's view into the activity's content, where it is laid
 * out as Flutter's hybrid composition would; dispose takes it out again and disposes it. */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.device.VlcViewFactory;

import channels.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import messaging.MessageCodecs;
import messenger.BinaryMessenger;

public final class PlatformViewsController {
    public final HashMap<String, VlcViewFactory> factories = new HashMap<>();
    public final HashMap<Integer, g_2> views = new HashMap<>();
    private final Activity activity;

    public PlatformViewsController(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Number id = (Number) call.argument("id");
            if (call.method.equals("create")) {
                result.success(create(id.intValue(), (String) call.argument("viewType"), call.argument("params")));
            } else if (call.method.equals("dispose")) {
                dispose(id.intValue());
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public boolean registerViewFactory(String viewType, VlcViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** Builds the view with its creation params, decoded by the factory's codec; a factory that makes none fails, as Flutter's engine does. */
    public boolean create(int id, String viewType, Object params) {
        VlcViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        Object args = params == null ? null : factory.createArgsCodec.decodeMessage(MessageCodecs.INSTANCE.encodeMessage(params));
        g_2 view = factory.create(activity, args);
        if (view == null) {
            throw new IllegalStateException("The " + viewType + " factory made no view for id " + id);
        }
        views.put(id, view);
        if (view.getView().getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView(),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    public void dispose(int id) {
        g_2 view = views.remove(id);
        if (view == null) {
            return;
        }
        if (view.getView().getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getView().getParent()).removeView(view.getView());
        }
        view.a();
    }

    public void disposeAll() {
        for (Map.Entry<Integer, g_2> entry : new HashMap<>(views).entrySet()) {
            dispose(entry.getKey());
        }
    }
}
