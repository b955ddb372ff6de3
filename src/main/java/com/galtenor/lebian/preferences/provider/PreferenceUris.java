/*
 * Builds content URIs for a preferences provider. Two base URIs, one for user data and one for
 * backup data, come from ProviderUriFactory at construction. Each UriBuilder from newBuilder picks
 * one base and appends optional path segments and a query flag. The builder is an inner class, so
 * it reads the outer instance's base URIs and also writes its context field.
 */
package com.galtenor.lebian.preferences.provider;

import android.content.Context;
import android.net.Uri;

import com.galtenor.lebian.preferences.item.PreferenceItem;

class PreferenceUris {
    private Context context;
    /**用户数据uri*/
    private final Uri userUri;
    /**备份数据uri*/
    private final Uri backupUri;


    public PreferenceUris(Context context) {
        this.context = context;
        userUri = ProviderUriFactory.createUserUri(context);
        backupUri = ProviderUriFactory.createBackupUri(context);
    }

    public UriBuilder newBuilder() {
        return new UriBuilder(context);
    }


    public Uri getUserUri() {
        return userUri;
    }


    public final class UriBuilder {
        private String firstSegment;
        private String lastSegment;
        /**数据类型, 默认是undefined*/
        private PreferenceItem.DataType type = PreferenceItem.DataType.UNDEFINED;
        private boolean backup;

        /**
         * Replaces the outer instance's context with the application context when one exists, so
         * later newBuilder calls pass that context on.
         */
        public UriBuilder(Context context) {
            PreferenceUris.this.context = context.getApplicationContext() != null ? context
                .getApplicationContext() : context;
        }

        public UriBuilder setFirstSegment(String firstSegment) {
            this.firstSegment = firstSegment;
            return this;
        }

        public UriBuilder setLastSegment(String lastSegment) {
            this.lastSegment = lastSegment;
            return this;
        }

        public UriBuilder setType(PreferenceItem.DataType type) {
            this.type = type;
            return this;
        }

        public UriBuilder setBackup(boolean backup) {
            this.backup = backup;
            return this;
        }

        /**
         * Path segments are appended in order, first then last, and a null segment is skipped;
         * e.g. first "a" and last null give base/a.
         */
        public Uri build() {
            // 先判断是否为备份数据
            Uri base = backup ? backupUri : userUri;

            Uri.Builder builder = base.buildUpon();
            if (firstSegment != null) {
                builder.appendPath(firstSegment);
            }
            if (lastSegment != null) {
                builder.appendPath(lastSegment);
            }
            // The query parameter is added only when a type other than UNDEFINED was set: "true"
            // for USER, "false" for any other type.
            if (type != PreferenceItem.DataType.UNDEFINED) {
                builder.appendQueryParameter("backup", PreferenceItem.DataType.USER.equals(type) ? "true" : "false");
            }
            return builder.build();
        }
    }

}
