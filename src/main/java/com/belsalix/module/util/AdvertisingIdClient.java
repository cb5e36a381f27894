/*
 * Gets the advertising id by binding to the identifier service, waiting on a one-slot queue for
 * the binder that the connection callback hands over, then making one raw binder transaction and
 * reading the string reply. The calling thread blocks in poll while onServiceConnected is
 * delivered on the main thread, so a call from the main thread could never receive its binder and
 * is refused. After a successful bind the service is unbound on every path.
 */
package com.belsalix.module.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the Google advertising id from Google Play services' identifier service. Blocking, so
 * not on the main thread; throws when Play services are missing or do not answer.
 */
public class AdvertisingIdClient {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final long BIND_TIMEOUT_SECONDS = 10;

    public static String getGoogleAdId(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException without the Play store.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        Connection connection = new Connection();
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // Waits up to BIND_TIMEOUT_SECONDS, that is 10 s; poll returns null on timeout, which
            // becomes a TimeoutException.
            IBinder binder = connection.binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new TimeoutException("Google Play services did not connect");
            }
            return getId(binder);
        } finally {
            // Runs whether getId returns, throws or the wait timed out, so the binding never
            // outlives the call.
            context.unbindService(connection);
        }
    }

    // Transaction 1 of the identifier service returns the id.
    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first because the service checks it before it reads the
            // call.
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            // Rethrows an exception that the service wrote into the reply; only after it does the
            // reply's next value hold the id string.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    private static class Connection implements ServiceConnection {
        /**
         * Capacity one: offer on a full queue drops a later binder instead of blocking the main
         * thread, so only the first is kept.
         */
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binders.offer(service);
        }

        /**
         * A disconnect after the binder was taken is not tracked; a transact on a dead binder then
         * throws RemoteException.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
