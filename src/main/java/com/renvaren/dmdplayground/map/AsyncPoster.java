/*
 * Sends this view's post and postDelayed calls through one asynchronous Handler on the main
 * looper, which is created on first use and then reused. Its messages skip synchronization
 * barriers. Each constructor call also runs SafeTypefaceProvider.install().
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import unnamed.ExcludedView;
import unnamed.SafeTypefaceProvider;

public class AsyncPoster extends ExcludedView {

    public volatile Handler handler;

    public AsyncPoster(Context context) {
        super(context);
        SafeTypefaceProvider.install();
    }

    public final Handler getAsyncHandler() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same reference.
        Handler h = handler;
        if (h == null) {
            h = Handler.createAsync(Looper.getMainLooper());
            handler = h;
        }
        return h;
    }

    @Override
    public boolean post(Runnable action) {
        return getAsyncHandler().post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return getAsyncHandler().postDelayed(action, delayMillis);
    }
}
