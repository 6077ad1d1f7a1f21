// Stand-in for the app runtime's script nil (the runtime is served by no registry).
package com.konylabs.vm;

public final class LuaNil {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }
}
