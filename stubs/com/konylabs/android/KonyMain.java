// Stand-in for the app runtime's host activity (the runtime is served by no registry): only what the plug-in calls.
package com.konylabs.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import com.konylabs.ffi.KonyActivityLifeCycleListener;
import com.konylabs.vm.Function;
import java.util.ArrayList;
import java.util.List;

public class KonyMain extends FragmentActivity {
    private static KonyMain current;
    private static final List<KonyActivityLifeCycleListener> listeners = new ArrayList<>();
    private static final CallbackHandler handler = new CallbackHandler();

    public static Context getAppContext() {
        return current == null ? null : current.getApplicationContext();
    }

    public static KonyMain getActContext() {
        return current;
    }

    public static CallbackHandler getCurrentThreadHandler() {
        return handler;
    }

    public static void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        for (KonyActivityLifeCycleListener listener : listeners) listener.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (KonyActivityLifeCycleListener listener : listeners) listener.onActivityResult(requestCode, resultCode, data);
    }

    /** Hands messages on to the main thread; what = 1 calls obj, a Function, with the data's key0, key1, ... */
    public static class CallbackHandler extends Handler {
        CallbackHandler() {
            super(Looper.getMainLooper());
        }

        public void н043D043D043D043Dн043Dн(Message message) {
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) return;
            Bundle data = message.getData();
            List<Object> args = new ArrayList<>();
            while (data.containsKey("key" + args.size())) args.add(data.get("key" + args.size()));
            ((Function) message.obj).execute(args.toArray());
        }
    }
}
