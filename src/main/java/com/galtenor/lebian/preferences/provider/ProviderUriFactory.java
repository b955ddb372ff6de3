package com.galtenor.lebian.preferences.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * The base content URIs of the app's preferences provider, whose authority is the app's package
 * name followed by ".preferences": one for user data and one for backup data.
 */
class ProviderUriFactory {
    static Uri createUserUri(Context context) {
        return create(context, "user");
    }

    static Uri createBackupUri(Context context) {
        return create(context, "backup");
    }

    private static Uri create(Context context, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".preferences").appendPath(path).build();
    }
}
