// Stand-in for the app runtime's application (the runtime is served by no registry): only its logger.
package com.konylabs.android;

import android.util.Log;

public class KonyApplication {
    private static final Logger logger = new Logger();

    public static Logger getKonyLoggerInstance() {
        return logger;
    }

    public static class Logger {
        /** Level 0 debug, 1 info, 2 warning. */
        public void ѝ045D045D045D045Dѝ045D045D(int level, String tag, String message) {
            Log.println(Log.DEBUG + level, tag, String.valueOf(message));
        }
    }
}
