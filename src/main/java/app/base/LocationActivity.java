package app.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationRequest;

import agreement.LastLocation;
import location.LocationSource;
import androidx.core.content.ContextCompat;

/**
 * 現在地ロケーション活動 (Activity)
 */
public abstract class LocationActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationSource, LocationListener {

    /**
     * Built in onCreate and stays null before that, so every use checks for null. The flag records
     * whether updates were requested, which makes repeated start and stop calls no-ops.
     */
    private GoogleApiClient googleApiClient = null;
    private boolean locationUpdatesRequested = false;
    private Location lastLocation = null;
    private Long lastUpdateTime = null;

    /**
     * {@link GoogleApiClient}を構築します。
     */
    private synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns true when updates were already requested. Returns false when the client is null,
     * when isConnected() is false, or when neither location permission is granted. Either fine or coarse
     * permission alone is enough.
     */
    private synchronized boolean startLocationUpdates() {
        if (locationUpdatesRequested) {
            // 既に開始済み
            return true;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationUpdatesRequested = false;
                return false;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            // The flag is set only after the request call returns, so an exception from that call
            // leaves it false and a later call retries.
            locationUpdatesRequested = true;
            return true;
        }
        return false;
    }

    /**
     * The flag is cleared even when isConnected() is false and no removal call is made, so the next start
     * issues a fresh request.
     */
    private synchronized void stopLocationUpdates() {
        if (!locationUpdatesRequested) {
            // 既に終了済み
            return;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        locationUpdatesRequested = false;
    }

    /**
     * {@link LocationRequest}を作成します。
     *
     * @return {@link LocationRequest}のインスタンス
     */
    protected LocationRequest createLocationRequest() {
        // Subclasses may override this. LocationFragment builds an identical request.
        LocationRequest request = new LocationRequest();
        request.setInterval(10000L);
        request.setFastestInterval(5000L);
        request.setPriority(102);
        return request;
    }

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each ternary yields null when its key is absent, so getLocation can still return
            // null after a restore. These keys must match the ones written in onSaveInstanceState.
            lastLocation = (savedInstanceState.containsKey("extras_last_location") ? (Location) savedInstanceState.getParcelable("extras_last_location") : null);
            lastUpdateTime = (savedInstanceState.containsKey("extras_last_update_time") ? savedInstanceState.getLong("extras_last_update_time") : null);
        }
        // The client is built after the restore and before onStart, which only calls connect() on a
        // non-null client.
        buildGoogleApiClient();
    }

    @Override
    protected void onPause() {
        // Updates are stopped before super.onPause, so they run only between onResume and onPause.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldUpdateLocation()) {
            // The result is ignored. If isConnected() is still false here, onConnected() retries once it is called.
            startLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written. onCreate turns missing keys back into null.
        if (lastLocation != null) {
            outState.putParcelable("extras_last_location", lastLocation);
        }
        if (lastUpdateTime != null) {
            outState.putLong("extras_last_update_time", lastUpdateTime.longValue());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    //--------------------------------------------------------------------------
    // GoogleApi
    //--------------------------------------------------------------------------
    @Override
    public void onConnected(Bundle connectionHint) {
        if (googleApiClient != null) {
            // Without either permission this returns early, which also skips startLocationUpdates
            // below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                onLocationChanged(location);
            }
        }
        if (shouldUpdateLocation()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * 現在地の更新を行うかどうかを判定します。
     *
     * @return trueの場合、現在地の更新を開始する。
     */
    protected abstract boolean shouldUpdateLocation();

    //--------------------------------------------------------------------------
    // Location
    //--------------------------------------------------------------------------
    /**
     * 現在位置座標を返します。
     *
     * @return 現在位置座標。もしくはnull
     */
    @Override
    public Location getLocation() {
        // This is not synchronized and returns null until the first update or a restore.
        return this.lastLocation;
    }

    /**
     * 現在位置座標の通知があります。
     *
     * @param location 現在位置座標
     */
    @Override
    synchronized public void onLocationChanged(Location location) {
        // The shared LastLocation is updated before local state. The fragment receives the
        // location only when it implements LocationListener, and a null fragment fails instanceof, so
        // nothing is forwarded.
        LastLocation.getInstance().setLocation(location);
        lastLocation = location;
        lastUpdateTime = System.currentTimeMillis();
        Fragment fragment = getCurrentFragment();

        if(fragment instanceof LocationListener) {
            ((LocationListener) fragment).onLocationChanged(location);
        }
    }

    /**
     * 現在表示しているFragmentを取得します。
     * @return 現在のフラグメント
     */
    protected abstract Fragment getCurrentFragment();
}
