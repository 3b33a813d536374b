/*
 * Holds the package's custom permission name as a string constant under Manifest.permission.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.seltetix.surewin_live_map_for_pokemon_go_2.permission.C2D_MESSAGE";
    }
}
