/*
 * Stand-in for Google Play services' GoogleApiClient, which needs Google Play services on the
 * phone: a client that is connected while its activity is started and the phone has a
 * LocationManager, and tells its callbacks so on the main thread. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects only after a managing activity reaches ON_START, posting to the main thread and
 * succeeding whenever the phone has a LocationManager; otherwise the failure listener gets a
 * ConnectionResult. Unlike Play services, it never checks for Google Play services, and ON_STOP
 * only clears the flag without calling any callback.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    private void connect() {
        handler.post(() -> {
            if (context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager) {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            } else if (failedListener != null) {
                failedListener.onConnectionFailed(new ConnectionResult("No location service on this phone"));
            }
        });
    }

    private void disconnect() {
        connected = false;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity managingActivity;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * Connects the client when the activity starts and disconnects it when it stops.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            failedListener = listener;
            return this;
        }

        /**
         * The given Api is ignored and nothing is registered, unlike Play services, where the
         * client only offers the APIs added here.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context.getApplicationContext(), callbacks, failedListener);
            if (managingActivity != null) {
                managingActivity.getLifecycle().addObserver(new GenericLifecycleObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_START) {
                            client.connect();
                        } else if (event == Lifecycle.Event.ON_STOP) {
                            client.disconnect();
                        }
                    }
                });
            }
            return client;
        }
    }
}
