// Stand-in for the app runtime's script callback (the runtime is served by no registry).
package com.konylabs.vm;

public interface Function {
    Object[] execute(Object[] args);
}
