/*
 * Starts or stops a service of this app only after checking the running-services list, so a start
 * request is skipped when the service already runs and a stop request is skipped when it does not.
 */
package com.cyrobex.tdlink.bm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";

    public static void startService( Context ctx, Class<?> clazz ) {
        if ( !isServiceFound( ctx, clazz ) ) {
            Log.d( TAG, "Starting Service: " + clazz.getSimpleName() );
            ctx.startService( new Intent( ctx, clazz ) );
        }else{
            Log.i( TAG, "Service: " + clazz.getSimpleName() + " already running !!!!!" );
        }
    }

    public static void stopService( Context ctx, Class<?> clazz ) {
        if ( isServiceFound( ctx, clazz ) ) {
            Log.d( TAG, "Starting Service: " + clazz.getSimpleName() );
            ctx.stopService( new Intent( ctx, clazz ) );
        }else{
            Log.i( TAG, "Service: " + clazz.getSimpleName() + " not running !!!!!" );
        }
    }

    /**
     * A service counts as running only when both its package equals this context's package and its
     * fully qualified class name equals clazz.getName(); Integer.MAX_VALUE requests the whole list
     * instead of a capped prefix.
     */
    private static boolean isServiceFound( Context ctx, Class<?> clazz ) {
        ActivityManager manager = ( ActivityManager ) ctx.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices( Integer.MAX_VALUE );
        boolean found = false;
        String pkgName = ctx.getPackageName();
        String clazzName = clazz.getName();

        for ( ActivityManager.RunningServiceInfo service : services ) {
            if ( pkgName.equals( service.service.getPackageName() ) && clazzName.equals( service.service.getClassName() ) ) {
                found = true;
                break;
            }
        }

        return found;
    }

}
