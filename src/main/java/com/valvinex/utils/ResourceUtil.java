package com.valvinex.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the context's package, so the SDK needs no R class.
 */
public class ResourceUtil {
    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    private static int getId(Context context, String name, String type) {
        // A lookup in the context's package, so the SDK's resources must be merged into the app.
        // An unknown name returns 0 rather than throwing.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
