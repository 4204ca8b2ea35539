/*
 * Binds an activity to SocketIOService and keeps the bound instance in the public service field,
 * which stays null until the connection callback arrives. bindWithListener starts the binding and
 * also registers this object for lifecycle callbacks from every activity in the application;
 * unbind reverses both. While registered, resuming any activity makes the service refresh its
 * connection if the network is up.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class SocketServiceBinder implements Application.ActivityLifecycleCallbacks {
    public static interface ConnectionListener {
        void onConnected(SocketIOService service);
        void onDisconnected();
    }
    private final Activity activity;

    public SocketServiceBinder(Activity activity) {
        this.activity = activity;
    }

    public SocketIOService service;
    ServiceConnection connection;


    public SocketServiceBinder bind() {
        return bindWithListener(null);
    }

    public SocketServiceBinder bindWithListener(final ConnectionListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only when the service returns its LocalBinder, which requires it
                // to run in this process.
                SocketIOService.LocalBinder binder = (SocketIOService.LocalBinder) service;
                SocketServiceBinder.this.service = binder.getService();
                if (null != listener) {
                    listener.onConnected(SocketServiceBinder.this.service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (null != listener) {
                    listener.onDisconnected();
                }
                SocketServiceBinder.this.service = null;
            }
        };

        Intent locationService = new Intent(activity, SocketIOService.class);
        // BIND_AUTO_CREATE creates the service if needed, and BIND_ADJUST_WITH_ACTIVITY lets its
        // priority follow this activity's visibility.
        activity.bindService(locationService, connection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        return this;
    }

    public void unbind() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        if (connection != null) {
            activity.unbindService(connection);
            connection = null;
        }
    }

    @Override

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The parameter shadows the activity field and is never compared with it, so a resume of
        // any activity in the app triggers the refresh.
        if (null != service && service.isNetworkConnected()) {
            service.refreshConnection();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
