package com.galtenor.lebian.preferences.item;

/**
 * A stored preference; DataType tells what kind of data it holds.
 */
public class PreferenceItem {
    /**
     * In a preference URI, only USER adds the backup=true query. UNDEFINED adds none.
     */
    public enum DataType {
        UNDEFINED,
        USER
    }
}
