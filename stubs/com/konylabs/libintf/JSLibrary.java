// Stand-in for the app runtime's plug-in type (the runtime is served by no registry).
package com.konylabs.libintf;

public abstract class JSLibrary {
    public abstract String getNameSpace();

    public abstract Object[] execute(String api, Object[] params);
}
