/*
 * Base activity that tracks the device location with a Play services GoogleApiClient and the fused
 * location API. The client is built in onCreate, connected in onStart and disconnected in onStop.
 * Updates run between onResume and onPause when the subclass's shouldUseLocation allows it and a
 * location permission is granted. Each fix is stored here and in the shared LastLocation, and is
 * passed to the current fragment when that fragment is a LocationListener. The last fix and its
 * time survive recreation through the saved state.
 */
package com.quatefen.open;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import agreement.LastLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import location.LocationSource;
import androidx.core.content.ContextCompat;

/**
 * 位置情報を管理およびサービス起動事前チェックを行う処理
 */
public abstract class LocationActivity extends ServiceStartActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationSource, LocationListener {
    private static final String TAG = "LocationActivity";

    /**
     * 位置情報スキャンを行うクライアント
     */
    private GoogleApiClient locationClient = null;
    /**
     * 位置情報を現在取得中か
     */
    private boolean isRequestingUpdates = false;
    /**
     * 最新の位置情報
     */
    private Location lastLocation = null;
    /**
     * 最新の位置情報取得時刻
     */
    private Long lastUpdateTime = null;

    /**
     * 位置情報クライアントの生成
     */
    private synchronized void buildClient() {
        // Registers this activity for both connection callbacks; the client stays unconnected
        // until onStart.
        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * 位置情報の取得を開始
     */
    private synchronized boolean startLocationUpdates() {
        // Keeps the request single even though both onResume and onConnected call this method.
        if (isRequestingUpdates) {
            return true;
        }

        final GoogleApiClient client = locationClient;
        // Before the client connects this returns false, and onConnected retries once it is up.
        if (client == null || !client.isConnected()) {
            return false;
        }
        // Either fine or coarse permission is enough. No permission is requested here; without one
        // the method just returns false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest locationRequest = createLocationRequest();
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
            isRequestingUpdates = true;
            return true;
        } else {
            isRequestingUpdates = false;
            return false;
        }
    }

    /**
     * 位置情報の取得を終了
     */
    private synchronized void stopLocationUpdates() {
        if (!isRequestingUpdates) {
            return;
        }

        final GoogleApiClient client = locationClient;
        // Removal needs a connected client, but the flag is cleared in any case, so a later start
        // requests again.
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
        isRequestingUpdates = false;
    }

    /**
     * 位置情報取得リクエストの設定値作成
     * @return 位置情報取得リクエストデータ
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Requests updates about every 10 s, never faster than every 5 s, at balanced power
        // accuracy. checkLocationSettings uses the same request, so an override changes both.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * 位置情報クライアント設定の事前チェック
     * @param usage 設定チェック後に処理を開始する場合のコールバック
     */
    public void checkLocationSettings(final LocationSettingsCallback usage) {
        LocationRequest locationRequest = createLocationRequest();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(settingsRequest);
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the settings are not satisfied; the
                    // response itself is not read.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    usage.onSuccess();
                } catch (final ApiException exception) {
                    // Status codes other than RESOLUTION_REQUIRED, and any non-API exception, end
                    // without calling usage, so the caller gets no answer.
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // For RESOLUTION_REQUIRED the exception is resolvable, and the caller
                            // decides when, and from which activity, to show the dialog by calling
                            // resolve.
                            final ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            usage.onResolutionRequired(new ResolutionCallback() {
                                @Override
                                public void resolve(Activity activity, int requestCode) {
                                    try {
                                        // Show the dialog and check the result in onActivityResult().
                                        resolvable.startResolutionForResult(activity, requestCode);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.d(TAG, "failed to start location setting", e);
                                    }
                                }
                            });
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "failed to check location setting", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are checked first, so a missing time stays null instead of becoming getLong's
        // default of 0.
        if (savedInstanceState != null) {
            lastLocation = !savedInstanceState.containsKey("extras_last_location") ? null :
                    (Location) savedInstanceState.getParcelable("extras_last_location");
            lastUpdateTime = !savedInstanceState.containsKey("extras_last_update_time") ? null :
                    savedInstanceState.getLong("extras_last_update_time");
        }
        buildClient();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        LastLocation.getInstance().setLocation(location);

        lastLocation = location;
        // Records the wall-clock time of receipt, not the fix's own timestamp.
        lastUpdateTime = System.currentTimeMillis();

        //カレントページに受け渡す
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LocationListener) {
            ((LocationListener) fragment).onLocationChanged(location);
        }
    }

    @Override
    protected void onPause() {
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the client is not yet connected this returns false, and onConnected starts the
        // updates instead.
        if (shouldUseLocation()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are saved, matching the key checks in onCreate.
        if (lastLocation != null) {
            outState.putParcelable("extras_last_location", lastLocation);
        }
        if (lastUpdateTime != null) {
            outState.putLong("extras_last_update_time", lastUpdateTime);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (locationClient != null) {
            locationClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // If the client is connected or still connecting, close it.
        if (locationClient != null && (locationClient.isConnected() || locationClient.isConnecting())) {
            locationClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        //do nothing
    }

    @Override
    public void onConnected(Bundle bundle) {
        final GoogleApiClient client = locationClient;
        if (client != null) {
            // Without either permission the method returns before both the last-location delivery
            // and the start of updates.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A last known fix, if any, goes through onLocationChanged right away, so receivers
            // need not wait for the first update.
            final Location last = LocationServices.FusedLocationApi.getLastLocation(client);
            if (last != null) {
                this.onLocationChanged(last);
            }
        }
        // Also reached when the client is null, in which case startLocationUpdates returns false.
        if (shouldUseLocation()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public Location getLocation() {
        // Null until a fix arrives or one is restored from saved state.
        return lastLocation;
    }

    /**
     * 現在の画面を返却
     * @return 現在画面
     */
    protected abstract Fragment getCurrentFragment();
    /**
     * 位置情報を使用するかを返却
     * @return 位置情報を使用するかのフラグ
     */
    protected abstract boolean shouldUseLocation();

    /**
     * Handed to onResolutionRequired. resolve shows the settings dialog from the given activity,
     * and requestCode comes back with the result.
     */
    public interface ResolutionCallback {
        void resolve(Activity activity, int requestCode);
    }
    public interface LocationSettingsCallback {
        void onSuccess();
        void onResolutionRequired(ResolutionCallback callback);
    }

}
