// Stand-in for the app runtime's script error (the runtime is served by no registry).
package com.konylabs.vm;

public class LuaError extends RuntimeException {
    public LuaError(int code, String name, String message) {
        super(name + " " + code + ": " + message);
    }
}
