/*
 * Checks the URIs built on the preferences provider's two bases. Under Robolectric the package
 * name is com.valvinex, which gives the authority com.valvinex.preferences.
 */
package com.galtenor.lebian.preferences.provider;

import static org.junit.Assert.assertEquals;

import com.galtenor.lebian.preferences.item.PreferenceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUrisTest {
    private final PreferenceUris uris = new PreferenceUris(RuntimeEnvironment.getApplication());

    @Test
    public void buildsOnTheUserOrBackupBase() {
        assertEquals("content://com.valvinex.preferences/user", uris.getUserUri().toString());
        // The first and last segments are appended after the user base, in that order.
        assertEquals("content://com.valvinex.preferences/user/game/level",
                uris.newBuilder().setFirstSegment("game").setLastSegment("level").build().toString());
        // setBackup(true) switches the base from user to backup.
        assertEquals("content://com.valvinex.preferences/backup/level",
                uris.newBuilder().setBackup(true).setLastSegment("level").build().toString());
    }

    @Test
    public void onlyADefinedTypeAddsTheBackupQuery() {
        assertEquals("content://com.valvinex.preferences/user/level",
                uris.newBuilder().setLastSegment("level").setType(PreferenceItem.DataType.UNDEFINED).build().toString());
        // Only USER adds the backup=true query; UNDEFINED leaves the query off.
        assertEquals("content://com.valvinex.preferences/user/level?backup=true",
                uris.newBuilder().setLastSegment("level").setType(PreferenceItem.DataType.USER).build().toString());
    }
}
