/*
 * Keeps a fragment's current location from the fused location provider through a GoogleApiClient
 * that is built in onCreate, connected in onStart and disconnected in onStop. Once connected,
 * onConnected passes the last known fix to onLocationChanged and, if the subclass's
 * shouldUpdateLocation() agrees, requests periodic updates. onResume and onPause start and stop
 * those requests. Each fix is written to the shared LastLocation instance and to lastLocation,
 * which getLocation() returns and which is kept across recreation through the saved-instance
 * Bundle. The locationUpdatesRequested flag makes repeated start and stop calls do nothing.
 */
package app.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationRequest;

import agreement.LastLocation;
import location.LocationSource;
import androidx.core.content.ContextCompat;

@SuppressWarnings("deprecation")
public abstract class LocationFragment extends BaseFragment2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationSource, LocationListener {
    /** ログ用タグ文字列 */
    private static final String TAG = LocationFragment.class.getSimpleName();

    /**
     * Built once in onCreate. Every other use checks it for null and, before any location call,
     * checks isConnected().
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * True from a successful requestLocationUpdates until the next stopLocationUpdates. While it
     * is set, start returns early, so a second request is never issued.
     */
    private boolean locationUpdatesRequested = false;
    private Location lastLocation = null;
    /**
     * Milliseconds from System.currentTimeMillis() at the last fix. It is boxed so that null can
     * mark the case with no fix yet, which is also left out of the saved state.
     */
    private Long lastUpdateTime = null;

    /**
     * {@link GoogleApiClient}を構築します。
     */
    private synchronized void buildGoogleApiClient() {
        // The client is built from getActivity() rather than the fragment itself.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Same rules as in LocationActivity. It returns false on a null client, when isConnected() is false, or
     * with no location permission. It returns true once updates have been requested.
     */
    private synchronized boolean startLocationUpdates() {
        if (locationUpdatesRequested) {
            // 既に開始済み
            return true;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The flag stays false, so a later onResume or onConnected tries again and
                // succeeds once permission has been granted.
                locationUpdatesRequested = false;
                return false;
            }
            // This fragment is passed as the listener, so fixes arrive at onLocationChanged below.
            // removeLocationUpdates in stopLocationUpdates is given the same listener.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            locationUpdatesRequested = true;
            return true;
        }
        return false;
    }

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
        LocationRequest request = new LocationRequest();
        // Asks for a fix about every 10000 ms (10 s) but accepts fixes as often as every 5000 ms
        // (5 s) when they are available.
        request.setInterval(10000L);
        request.setFastestInterval(5000L);
        request.setPriority(102);
        return request;
    }

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------
    @Override
    public void onPause() {
        // Updates are stopped before super.onPause() runs. onResume restarts them after super.onResume().
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates restart only when the subclass opts in. If the client is not yet connected the
        // call returns false, and onConnected makes the request once the connection completes.
        if (shouldUpdateLocation()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are saved. onCreate maps a missing key back to null.
        if (lastLocation != null) {
            outState.putParcelable("extras_last_location", lastLocation);
        }
        if (lastUpdateTime != null) {
            outState.putLong("extras_last_update_time", lastUpdateTime.longValue());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // disconnect() is called while isConnected() or isConnecting() is true.
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if(savedInstance != null) {
            // These keys must match those written in onSaveInstanceState. An absent key yields null rather than a
            // default.
            lastLocation = (savedInstance.containsKey("extras_last_location") ? (Location) savedInstance.getParcelable("extras_last_location") : null);
            // The conditional mixes a primitive long with null, so its type is Long and the read
            // value is boxed into the field.
            lastUpdateTime = (savedInstance.containsKey("extras_last_update_time") ? savedInstance.getLong("extras_last_update_time") : null);
        }
        // The client is built after the restore, so onStart finds it non-null.
        buildGoogleApiClient();
    }

    //--------------------------------------------------------------------------
    // GoogleApi
    //--------------------------------------------------------------------------
    @Override
    public void onConnected(Bundle connectionHint) {
        if (googleApiClient != null) {
            // Without fine or coarse permission the method returns here, so neither the last known
            // fix is delivered nor the update request made.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // getLastLocation can return null. Then nothing is delivered until the first periodic
            // update arrives.
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                onLocationChanged(location);
            }
        }
        // Runs after the last fix is delivered. It completes the start that onResume attempted
        // while the client was still disconnected.
        if (shouldUpdateLocation()) {
            startLocationUpdates();
        }
    }

    /**
     * Nothing is done on suspension or failure, and locationUpdatesRequested keeps its value until
     * the next pause.
     */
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
    @Override
    synchronized public void onLocationChanged(Location location) {
        // The shared LastLocation is written first, so other code reading it sees the same fix
        // this fragment stores. Unlike LocationActivity, the fix is not forwarded to any other
        // listener.
        LastLocation.getInstance().setLocation(location);
        lastLocation = location;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public Location getLocation() {
        // Returns null until a fix arrives or one is restored from saved state.
        return this.lastLocation;
    }
}
