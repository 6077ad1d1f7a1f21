// Stand-in for the app runtime's lifecycle listener (the runtime is served by no registry).
package com.konylabs.ffi;

import android.content.Intent;
import android.os.Bundle;

public class KonyActivityLifeCycleListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
