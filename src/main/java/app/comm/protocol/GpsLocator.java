/*
 * Sends the device's longitude and latitude to a GpsListener, preferring the GPS provider and
 * falling back to the network provider. start and every provider callback go through
 * requestLocation. That method gets the LocationManager on first use and checks location
 * permission. It then subscribes locationListener with zero time and distance thresholds and at
 * once forwards the last known fix when there is one. Each failure case is reported through its
 * own listener callback.
 */
package app.comm.protocol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.com.quavilia.rs_normal_upload.listener.GpsListener;

/**
 * GPS定位器
 */

public class GpsLocator {
    private static GpsLocator instance = null;
    private static final Object lock = new Object();
    private Context context;
    private GpsListener listener;
    private LocationManager locationManager = null;
    /**
     * Status, enable and disable events all re-run requestLocation, so the chosen provider follows
     * whichever is enabled now. Null locations are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                listener.onGps(location.getLongitude(), location.getLatitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            refresh();
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onGpsServiceAvailable();
            refresh();
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onGpsServiceDisable();
            refresh();
        }
    };

    /**
     * Lazily creates one shared instance under lock. The context and listener of the first call
     * are kept; later listeners must be set with setListener.
     */
    public static GpsLocator getInstance(Context context, GpsListener listener) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GpsLocator(context, listener);
                }
            }
        }
        return instance;
    }

    public GpsLocator(Context context, GpsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        requestLocation();
    }

    private void refresh() {
        requestLocation();
    }

    private void requestLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) {
            listener.onNotSupportLocation();
            return;
        }
        // Either fine or coarse permission is enough. onNoGpsPermission fires only when both are
        // denied.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onNoGpsPermission();
            return;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Zero minimum time and distance ask for every update the provider delivers. Each
            // refresh registers the same locationListener again.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // With no cached fix nothing is reported now; the first position arrives later through
            // onLocationChanged.
            if (location == null) {
                return;
            }
            listener.onGps(location.getLongitude(), location.getLatitude());
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                return;
            }
            listener.onGps(location.getLongitude(), location.getLatitude());
        } else {
            // Neither GPS nor network location is enabled.
            listener.onGpsServiceDisable();
        }
    }

    /**
     * locationListener reads this field on every callback, so the new listener also receives
     * updates from requests made earlier.
     */
    public void setListener(GpsListener listener) {
        this.listener = listener;
    }
}
