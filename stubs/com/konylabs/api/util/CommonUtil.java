// Stand-in for the app runtime's utilities (the runtime is served by no registry): only what the plug-in calls.
package com.konylabs.api.util;

public class CommonUtil {
    /** The value as a Boolean, null for none. */
    public static Object ЧЧЧЧЧ0427Ч0427(Object value) {
        return value == null ? null : Boolean.valueOf(value.toString());
    }
}
