package app.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import agreement.LastLocation;
import location.LocationSource;

@SuppressWarnings("deprecation")
public abstract class LocationFragment extends BaseFragment2 implements h2.f_2.b_2, h2.f_2.c_2, LocationSource, e3.d_2 {
    /** ログ用タグ文字列 */
    private static final String TAG = LocationFragment.class.getSimpleName();

    private h2.f_2 googleApiClient = null;
    private boolean locationUpdatesRequested = false;
    private Location lastLocation = null;
    private Long lastUpdateTime = null;

    /**
     * {@link h2.f_2}を構築します。
     */
    private synchronized void buildGoogleApiClient() {
        // The client is built from getActivity() rather than the fragment itself.
        googleApiClient = new h2.f_2.a_2(getActivity())
                .b(this)
                .c(this)
                .a(e3.e_2.c)
                .d();
    }

    /**
     * Same rules as in LocationActivity. It returns false on a null client, when k() is false, or
     * with no location permission. It returns true once updates have been requested.
     */
    private synchronized boolean startLocationUpdates() {
        if (locationUpdatesRequested) {
            // 既に開始済み
            return true;
        }
        if (googleApiClient != null && googleApiClient.k()) {
            if (androidx.core.content.a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.a_2.a(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationUpdatesRequested = false;
                return false;
            }
            e3.e_2.d.b(googleApiClient, createLocationRequest(), this);
            // The flag is set only after the request call, so a failure there leaves it false.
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
        if (googleApiClient != null && googleApiClient.k()) {
            e3.e_2.d.a(googleApiClient, this);
        }
        // The flag is cleared even when no removal call was made, so a later start requests again.
        locationUpdatesRequested = false;
    }

    /**
     * {@link LocationRequest}を作成します。
     *
     * @return {@link LocationRequest}のインスタンス
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.F0(10000L);
        request.E0(5000L);
        request.G0(102);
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
            googleApiClient.c();
        }
    }

    @Override
    public void onStop() {
        // e() is called only while k() is true.
        if (googleApiClient != null && googleApiClient.k()) {
            googleApiClient.e();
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
            lastUpdateTime = (savedInstance.containsKey("extras_last_update_time") ? savedInstance.getLong("extras_last_update_time") : null);
        }
        // The client is built after the restore, so onStart finds it non-null.
        buildGoogleApiClient();
    }

    //--------------------------------------------------------------------------
    // GoogleApi
    //--------------------------------------------------------------------------
    @Override
    public void x(Bundle connectionHint) {
        if (googleApiClient != null) {
            // Without either permission this returns early, and startLocationUpdates is skipped
            // too.
            if (androidx.core.content.a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.a_2.a(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = e3.e_2.d.c(googleApiClient);
            onLocationChanged(location);
        }
        if (shouldUpdateLocation()) {
            startLocationUpdates();
        }
    }

    @Override
    public void k(int cause) {
    }

    @Override
    public void t(ConnectionResult result) {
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
        // Unlike LocationActivity, this forwards the location to no fragment.
        LastLocation.getInstance().setLocation(location);
        lastLocation = location;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public Location getLocation() {
        return this.lastLocation;
    }
}
