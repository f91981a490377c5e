// Stand-in for the Umeng share SDK: one per activity, it takes the share chooser's result and
// reports it to the listener of the share that activity started.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.WeakHashMap;

public class UMShareAPI {
    private static final Map<Context, UMShareAPI> APIS = new WeakHashMap<>();

    ShareAction pending;

    public static synchronized UMShareAPI get(Context context) {
        UMShareAPI api = APIS.get(context);
        if (api == null) {
            api = new UMShareAPI();
            APIS.put(context, api);
        }
        return api;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ShareAction.REQUEST_CODE && pending != null) {
            ShareAction action = pending;
            pending = null;
            action.report(resultCode);
        }
    }

    public void release() {
        synchronized (UMShareAPI.class) {
            APIS.values().remove(this);
        }
        pending = null;
    }
}
