// Stand-in for the Cloopen CCP SDK's version constants (only the library version the app reports).
package com.hisun.phone.core.voice;

public final class Build {

    public static final class LIBVERSION {
        public static final String FULL_VERSION = "stub-1.0";
    }
}
