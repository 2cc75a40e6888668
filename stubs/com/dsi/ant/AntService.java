/*
 * Stand-in for the ANT radio library's com.dsi.ant.AntService (not served by any registry): only the
 * members the project calls, written from their callers. It binds the ANT radio service app where
 * one is installed; without it, binding fails and ANT reports no hardware.
 */
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;
import com.dsi.ant.channel.ipc.aidl.AntChannelProviderCommunicatorAidl;
import com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl;
import com.dsi.ant.ipc.aidl.IAntServiceAidl;

/**
 * The bound ANT radio service, which hands out its channel and adapter providers.
 */
public final class AntService {

    private static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";

    private static final int CHANNEL_PROVIDER = 1;

    private static final int ADAPTER_PROVIDER = 2;

    private final IAntServiceAidl service;

    public AntService(IBinder binder) {
        this.service = IAntServiceAidl.Stub.H(binder);
    }

    /**
     * @return whether binding the ANT radio service was started
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent().setPackage(SERVICE_PACKAGE);
        try {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the version code of the ANT radio service app, or 0 when it is not installed
     */
    @SuppressWarnings("deprecation")
    public static int e(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public AntAdapterProvider b() throws RemoteException, UnsupportedFeatureException {
        IBinder binder = service.c1(ADAPTER_PROVIDER);
        if (binder == null) {
            throw new UnsupportedFeatureException("The ANT radio service has no adapter provider");
        }
        return new AntAdapterProvider(new AntAdapterProviderCommunicatorAidl(binder));
    }

    public AntChannelProvider c() throws RemoteException {
        IAntChannelProviderAidl provider = IAntChannelProviderAidl.Stub.H(service.c1(CHANNEL_PROVIDER));
        if (provider == null) {
            throw new RemoteException("The ANT radio service has no channel provider");
        }
        return new AntChannelProvider(new AntChannelProviderCommunicatorAidl(provider));
    }
}
