/*
 * Keeps process-wide static state for the stamp feature and the helpers that work on it. Cached
 * stamp events, the current request, the result, the info and two flags live in static fields
 * behind setters and getters; filterStamped and replaceStamp work on the cached event list.
 * CacheTask adds or interrupts a preset local calendar on a background thread and then broadcasts
 * a full refresh. requestLocation drives a LocationFinder to obtain a single fused-location fix
 * and tests it against a fixed bounding box. The rest formats dates, computes ellipsoidal
 * distances, reads streams and sizes ImageViews from their image's aspect ratio.
 */
package com.quatefen.open.seltato;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.ViewComment;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.StrayCalendarDao;

import app.astro.DateTimeUtil;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.calendar.view2.EventItem;
import app.dao.provider.DaoManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.prefs.GeneralPreferences;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import api.model.DateTimeValue;
import api.model.Event;
import calendar.model.ClockFormat;
import db.ContentProviderType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class StampUtils {

    public static final String[] spotIds = {"5897e941e4b012ceb8bfeb86", "58b8fbe3e4b02b74b63fabe1", "58b8fcade4b01bbf9f638fda", "58d1e593e4b0dc52d06830d1", "58d1e735e4b00d0f7e4c2156", "58d1e7c6e4b0e130ce57eab5", "58b8fd51e4b02b74b63facdd", "58b8fddbe4b00d87c3010e06", "58b8fe31e4b02b74b63fad78", "58b914c7e4b02b74b63fbd3c"};
    private static boolean loaded = false;

    /**
     * Static state shared by every caller for the life of the process, written through the setters
     * and read through the getters below.
     */
    public static SeltatoListAdapter.ListItem stampResult = null;
    public static EventLoader.FetchResult cachedStamps = null;
    public static StampInfo stampInfo = null;
    private static Event stampRequest = null;
    /**
     * Updated only by requestLocation's callback, and only when a non-null fix arrives;
     * LocationFinder keeps a separate field of the same name.
     */
    private static Location lastLocation = null;

    /**
     * Holds the finder started by the latest requestLocation until that finder's own callback
     * clears it.
     */
    private static LocationFinder locationFinder = null;
    private static boolean flag = false;

    private static DisplayImageOptions imageOptions = null;

    /**
     * Logs a long message in chunks of 100 characters.
     */
    public static void logLong(String tag, String logLongMsg) {
        // Logs length/max + 1 slices, clipping each end to the string length. For example, a
        // 250-character message logs [0,100), [100,200) and [200,250).
        int max = 100;
        int index = 0;
        for (index = 0; index < logLongMsg.length() / max + 1; index += 1) {
            Log.d(tag, "[log]" + logLongMsg.substring(index * max, index * max + max > logLongMsg.length() ? logLongMsg.length() : index * max + max));
        }
    }

    /**
     * replace stamped event in events
     */
    public static void replaceStamp(Event changeEvent){
        // With no cache there is nothing to replace; changeEvent itself must be non-null, since
        // its id is read below.
        if(cachedStamps == null || cachedStamps.events == null){
            return;
        }

        // Removing and re-inserting at the same index i keeps the list order. Only the first event
        // whose id matches is swapped, and events with a null id never match.
        for(int i = 0; i < cachedStamps.events.size(); i++){
            Event event = cachedStamps.events.get(i);
            if(event.id != null && event.id.equals(changeEvent.id)){
                cachedStamps.events.remove(i);
                cachedStamps.events.add(i, changeEvent);
                break;
            }
        }
    }

    /**
     * Passing refresh = true selects CacheTask's add-and-download branch.
     */
    public static void saveLocal(Context context, String localId){

        new CacheTask(context, localId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With refresh true it creates and downloads the preset calendar; with false it marks the
     * calendar interrupted. Both branches then broadcast a full refresh and disable auto sync. Any
     * exception is printed and swallowed, so the caller learns nothing of a failure.
     */
    private static class CacheTask extends AsyncTask<Void, Void, Void>{
        private Context context;
        private String localId ;
        boolean refresh;

        public CacheTask(Context context, String localId, boolean refresh){
            this.context = context;
            this.refresh = refresh;
            this.localId = localId;
        }

        /**
         * Creates the stray calendar entry for localId and downloads it with the default cloud
         * read timeout. It then loads the stored stray record and its calendar and updates that
         * calendar's visibility under the main calendar. A failed download is only printed, so the
         * lookups and the visibility update still run.
         */
        private static void refreshCalendar(Context context, String localId, boolean isLocal) {
            Long strayKey = CalendarQuery.createStrayCalendar(context, ContentProviderType.LOCAL_PRESET, localId);
            // A null key skips the download and the visibility update entirely.
            if (strayKey != null) {
                try {

                    QuatefenSyncLauncher.downloadStrayCalendar(context, strayKey, BuildConfigReader.cloudServiceDefaultReadTimeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CalendarId calendar = GeneralPreferences.getInstance().getMainCalendarId();
                QuatefenContract.StrayCalendar strayCal = ((StrayCalendarDao) DaoManager.getDao(QuatefenContract.StrayCalendar.class)).findById(context, strayKey);
                QuatefenContract.Calendar cal = CalendarQuery.getCalendarById(context, strayCal.calendarId);
                CalendarSetHelper.updateSubSetVisibility(context, calendar, new CalendarId(cal),null, isLocal);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                if(refresh) {
                    refreshCalendar(context, localId,true);

                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                    QuatefenSyncLauncher.disableAutoSync(context);
                }
                else{
                    removeLocal(context, localId);

                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                    QuatefenSyncLauncher.disableAutoSync(context);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground on the main thread; dropping the references keeps the
            // finished task from holding the Context.
            this.context = null;
            this.localId = null;
        }
    }

    public static boolean hasLocal(Context context,  String localId){
        return CalendarQuery.getStrayCalendar(context,  ContentProviderType.LOCAL_PRESET, localId) != null;
    }
    /**
     * Marks the preset stray calendar for localId as interrupted; CacheTask calls it when refresh
     * is false.
     */
    private static void removeLocal(Context context, String localId){
        CalendarQuery.markStrayInterrupted(context, ContentProviderType.LOCAL_PRESET, localId);
    }

    public static void setCache(EventLoader.FetchResult result){
        cachedStamps = result;
    }

    private static EventLoader.FetchResult copyCache(){
        // copy of the cache with its own event list (events are shared)
        EventLoader.FetchResult newInstance = new EventLoader.FetchResult();
        // Without a cache, the new FetchResult is returned with only what its constructor sets, so
        // callers must not count on events being non-null.
        if(cachedStamps != null){
            newInstance.code = cachedStamps.code;
            newInstance.message = cachedStamps.message;
            newInstance.events = new ArrayList<>();

            if(cachedStamps.events != null && !cachedStamps.events.isEmpty()){
                for(Event event : cachedStamps.events) {
                    newInstance.events.add(event);
                }
            }
        }
        return newInstance;
    }

    /**
     * Works on the copy, so removing entries leaves cachedStamps intact. code and message are
     * reset only when the copy has at least one event, and that happens before any filtering.
     */
    public static EventLoader.FetchResult filterStamped(){
        EventLoader.FetchResult result = copyCache();
        if(result != null && result.events != null && !result.events.isEmpty()) {
            result.code = 0;
            result.message = "";
            for (Iterator it = result.events.iterator(); it.hasNext(); ) {
                String value = ((Event) it.next()).stamp;
                // Only the exact string "true" keeps an event; null, "TRUE" or "1" are all
                // removed.
                if (value != null && value.equals("true")) {
                    continue;
                }
                it.remove();
            }
        }
        return result;
    }

    public static void setStampInfo(StampInfo info){
        stampInfo = info;
    }

    public static void setStampRequest(Event request){
        stampRequest = request;
    }

    public static void setStampResult(SeltatoListAdapter.ListItem result){
        stampResult = result;
    }

    public static void setFlag(boolean isFlaged){
        flag = isFlaged;
    }

    public static void setLoaded(boolean isLoaded){
        loaded = isLoaded;
    }

    /**
     * Built once and reused, with memory and disk caching and RGB_565 decoding at 2 bytes per
     * pixel.
     */
    public static DisplayImageOptions getImageOptions(){
        if(imageOptions == null){
            imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        return imageOptions;
    }

    public static boolean isFlagged(){
        return flag;
    }

    public static EventLoader.FetchResult getCache(){
        return cachedStamps;
    }

    public static StampInfo getStampInfo(){
        return stampInfo;
    }

    public static Event getStampRequest(){
        return stampRequest;
    }

    public static SeltatoListAdapter.ListItem getStampResult(){
        return stampResult;
    }

    public static Location getLastLocation(){
        return lastLocation;
    }

    public static boolean isLoaded(){
        return loaded;
    }

    public static class StampInfo{
        public String label;
        public String url;
        public String kind;
        public String extra;
        public StampInfo(String label, String url, String kind, String extra){
            this.label = label;
            this.url = url;
            this.kind = kind;
            this.extra = extra;
        }
    }

    /**
     * Converts the value to epoch millis through ViewComment.Datetime and returns null when that
     * gives null. Otherwise it returns the short date, a space, and the time in 24-hour or 12-hour
     * form according to the device setting.
     */
    public static String formatDateTime(Context context, DateTimeValue date){
        ViewComment.Datetime viewdate = new ViewComment.Datetime();

        viewdate.loadFrom(date);
        Long times = viewdate.toMillis();
        if(times == null){
            return null;
        }

        TzDateTime tdatetime = new TzDateTime();
        tdatetime.setMillis(times);
        String dateTimeText = DateTimeUtil.formatShortDate(context, times);

        // Minutes since midnight; for example 14:05 gives 14 * 60 + 5 = 845, which is then
        // resolved between tdatetime's zone and the system zone.
        int startSpan = tdatetime.hour * 60 + tdatetime.minute;
        dateTimeText += " " + DateTimeUtil.formatTimeString(context, DateTimeUtil.formatResolvedTime(tdatetime, startSpan, tdatetime.zoneId, TzDateTime.getSystemZoneId()), DateFormat.is24HourFormat(context)? ClockFormat.HOUR_36 : ClockFormat.HOUR_12);
        return dateTimeText;
    }

    /**
     * Uses the same millis conversion as formatDateTime, including the null return, but gives only
     * the short date.
     */
    public static String formatDate(Context context, DateTimeValue date){
        ViewComment.Datetime viewdate = new ViewComment.Datetime();

        viewdate.loadFrom(date);
        Long times = viewdate.toMillis();
        if(times == null){
            return null;
        }

        return DateTimeUtil.formatShortDate(context, times);
    }

    /**
     * Approximates the distance in meters on the GRS80 ellipsoid around the mean latitude,
     * treating the small patch as flat. isNearby uses it for its 500 m test.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double a = 6378137.0;	// GRS80_A = 長半径;
        double e2 = 0.00669438002301188;	// GRS80_E2 = (第一)離心率の二乗;
        double a1e2 = 6335439.32708317;	// GRS80_A * (1 - GRS80_E2);

        return _calc_distance(lat1, lng1, lat2, lng2, a, e2, a1e2);
    }

    private static double toRadians(double deg) {
        return deg * Math.PI / 180;
    }

    private static double _calc_distance(double lat1, double lng1, double lat2, double lng2,
                                         double a, double e2, double a1e2) {

        // 平均緯度
        double radLatAve = toRadians((lat1 + lat2) / 2.0);

        // 緯度差
        double radLatDiff = toRadians(lat1 - lat2);

        // 経度差
        double radLngDiff = toRadians(lng1 - lng2);

        // 測地線長計算
        double sinLat = Math.sin(radLatAve);
        // w is the factor shared by both radii of curvature. At the equator sinLat is 0, so w = 1,
        // n = a and m = a1e2.
        double w = Math.sqrt(1.0 - e2 * sinLat * sinLat);
        double m = a1e2 / (w * w * w); 	// 子午線曲率半径
        double n = a / w;	// 卯酉線曲率半径

        double dy = radLatDiff * m;
        // The cosine of the mean latitude shrinks east-west distances toward the poles; at 60° it
        // halves dx.
        double dx = radLngDiff * n * Math.cos(radLatAve);

        return Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * An inclusive box on raw latitude and longitude in degrees; points exactly on an edge count
     * as inside.
     */
    public static boolean isInArea(Location location){
        if(34.294693 <= location.getLatitude() && location.getLatitude() <= 34.358336 && 132.48809 <= location.getLongitude() && location.getLongitude() <= 132.53753){
            return true;
        }
        return false;
    }

    /**
     * The event's position is the first point and the device location the second. Exactly 500.0 m
     * still counts as nearby.
     */
    public static boolean isNearby(Location location, Event event){
        double distance = StampUtils.distanceMeters(Double.valueOf(event.geolocation.latitude), Double.valueOf(event.geolocation.longitude), location.getLatitude(), location.getLongitude());
        if(distance <= 500.0){
            return true;
        }
        return false;
    }

    /**
     * True only when the event's calendarSyncId equals the fixed id; a null id gives false.
     */
    public static boolean isTargetCalendar(EventItem item) {
        String targetSubsetId = item.event.calendarSyncId;
        if(targetSubsetId != null && targetSubsetId.equals("58b66696e4b050c3f7426332")){
            return true;
        }
        return false;
    }

    /**
     * Reads the stream as text with the reader's default charset and closes the reader, which also
     * closes in.
     */
    public static String readStream(InputStream in) {
        // InputStream -> String
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            // readLine strips line endings and nothing is put back, so "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read error discards everything read so far rather than returning partial text.
            builder.setLength(0);
        }
        String res = builder.toString();
        try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty input and a failed read both come back as null, never as an empty string.
        if(res.isEmpty()){
            return null;
        }
        return res;
    }

    /**
     * Obtains a single fix. The constructor connects at once; onConnected then either uses a
     * recent cached fix or requests updates with a 3000 ms timeout. Each outcome is reported
     * through callback and followed by release. release nulls apiClient, and the null check at the
     * top of each connection and location callback ignores events that arrive afterwards.
     */
    public static class LocationFinder implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
        private Context context;
        private GoogleApiClient apiClient;
        private FusedLocationProviderApi client;
        private LocationRequest request;
        private boolean requesting;
        private LocationCallback callback;
        private Location lastLocation;
        private boolean failed = false;
        private Handler handler;


        public LocationFinder(Context context, LocationCallback callback){
            requesting = false;
            // new Handler() binds to the calling thread's Looper, so the finder must be built on a
            // thread that has one, such as the main thread.
            handler = new Handler();
            this.context = context;
            this.callback = callback;
            lastLocation = null;

            request = LocationRequest.create();
            // Updates are asked for every 400 ms and accepted as often as every 16 ms, but only
            // the first one is used because onLocationChanged releases the finder.
            request.setPriority(102);
            request.setInterval(400);
            request.setFastestInterval(16);

            client = LocationServices.FusedLocationApi;
            apiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // connect() returns at once; the outcome arrives later in onConnected or
            // onConnectionFailed.
            apiClient.connect();
        }

        /**
         * Safe to call more than once, since each step checks for null first. Updates are removed
         * only if they were requested. The 3000 ms runnable stays posted, but once callback is
         * null it does nothing.
         */
        public void release(){
            if(request != null) {
                request = null;
            }

            if(client != null) {
                if(requesting) {
                    client.removeLocationUpdates(apiClient, this);
                    requesting = false;
                }
                client = null;
            }

            if(apiClient != null) {
                apiClient.disconnect();
                apiClient = null;
            }

            if(callback != null) {
                callback = null;
            }


            if(handler != null) {
                handler = null;
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            if(apiClient == null) {
                return;
            }

            callback.onLocation(null);
            release();
        }

        @Override
        public void onLocationChanged(Location location) {
            if(apiClient == null) {
                return;
            }

            if(callback != null) {
                callback.onLocation(location);
            }
            release();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if(apiClient == null) {
                return;
            }

            if(!failed && !connectionResult.hasResolution()){
                failed = true;
            }
            callback.onLocation(null);
            release();
        }

        @Override
        public void onConnected(Bundle bundle) {
            if(apiClient == null) {
                return;
            }

            //permission check
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                callback.onLocation(null);
                release();
                return;
            }

            // A grant of coarse location alone passes the check above but stops here with a null
            // report, so fine location is required.
            if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                callback.onLocation(null);
                release();
                return;
            }
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                callback.onLocation(null);
                release();
                return;
            }
            Location location = client.getLastLocation(apiClient);
            // A cached fix is used only when it is less than 20000 ms old. Otherwise a fresh update
            // is requested.
            if(location != null && System.currentTimeMillis() - location.getTime() < 20000){
                lastLocation = location;
                callback.onLocation(lastLocation);
                release();
                return;
            }

            try {
                requesting = true;
                // If no fix arrives within 3000 ms, this reports null and releases. When a fix
                // came first, callback is already null and the runnable does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onLocation(null);
                            release();
                        }
                    }
                }, 3000);
                client.requestLocationUpdates(apiClient, request, this);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onLocation(null);
                release();
            }
        }
    }

    public interface NearbyCallback{
        void onResult(boolean isInRange, Location location);
    }

    public interface LocationCallback{
        void onLocation(Location location);
    }

    /**
     * The one-element array lets the anonymous callback reach the finder it belongs to, which does
     * not exist yet while the callback is being built. A second call overwrites locationFinder
     * without releasing the earlier finder; that finder's callback then leaves the field alone
     * because it no longer matches.
     */
    public static void requestLocation(Context context, final NearbyCallback callback){
        final LocationFinder[] self = new LocationFinder[1];
        self[0] = locationFinder = new LocationFinder(context, new LocationCallback(){
            @Override
            public void onLocation(Location location){
                // A null fix reports (false, null) and leaves lastLocation untouched. A real fix
                // is stored first and then reported with isInArea's answer.
                if(location == null){
                    callback.onResult(false, location);
                }
                else {
                    lastLocation = location;
                    callback.onResult(isInArea(lastLocation), lastLocation);
                }
                // The finder has already released itself by now. This call is harmless, and the
                // next line clears the static reference if it still points to this finder.
                if(self[0] != null) {
                    self[0].release();
                }
                if(locationFinder == self[0]) {
                    locationFinder = null;
                }
            }
        });
    }

    /**
     * isVerticalAlign true chooses LinearLayout parameters, false chooses FrameLayout parameters.
     */
    public static void setBitmapOrientation(Context context, ImageView img, Bitmap bitmap, int maxHeight, boolean isVerticalAlign){
        setBitmapFit(context, img, bitmap, maxHeight, !isVerticalAlign ? LAYOUT_MODE_FRAME : LAYOUT_MODE_LINEAR);
    }

    /**
     * These select which LayoutParams class setBitmapFit builds, and it must match the ImageView's
     * parent. Any other value leaves the layout parameters unchanged, but adjustViewBounds is
     * still set.
     */
    private static final int LAYOUT_MODE_LINEAR = 0;
    private static final int LAYOUT_MODE_FRAME = 1;
    private static final int LAYOUT_MODE_RELATIVE = 2;

    /**
     * Reads the intrinsic size back from the drawable just set. A landscape image (w > h) gets the
     * full display width and a height that keeps its aspect ratio. Every other image, a square one
     * included, gets maxHeight.
     */
    public static void setBitmapFit(Context context, ImageView img, Bitmap bitmap, int maxHeight, int layoutMode) {
        img.setImageBitmap(bitmap);

        Drawable drawable = img.getDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if(w > h){    //imgが横向き
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            int width = disp.getWidth();

            // Integer arithmetic; for example a 1080 px display and a 400x300 image give 1080 *
            // 300 / 400 + 1 = 811.
            int height = width * h / w + 1;//todo: parentのpadding が考慮されていない
            switch(layoutMode) {
                case LAYOUT_MODE_LINEAR:
                    img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    break;
                case LAYOUT_MODE_FRAME:
                    img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                    break;
                case LAYOUT_MODE_RELATIVE:
                    img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    break;
            }

            img.setAdjustViewBounds(true);
        }
        else{
            switch(layoutMode) {
                case LAYOUT_MODE_LINEAR:
                    img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
                    break;
                case LAYOUT_MODE_FRAME:
                    img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

                    break;
                case LAYOUT_MODE_RELATIVE:
                    img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
                    break;
            }
            img.setAdjustViewBounds(true);
        }
    }

    /**
     * Sizes the image exactly as setBitmapFit does, starting from a resource id, and offers only
     * the LinearLayout or FrameLayout choice through isVerticalAlign.
     */
    public static void setResourceFit(Context context, ImageView img, int resId, int maxHeight, boolean isVerticalAlign) {
        img.setImageResource(resId);

        Drawable drawable = img.getDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if(w > h){    //imgが横向き
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            int width = disp.getWidth();

            int height = width * h / w + 1;//todo: parentのpadding が考慮されていない
            if(isVerticalAlign) {
                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            else{
                img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

            }
            img.setAdjustViewBounds(true);
        }
        else{
            if(isVerticalAlign) {
                img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
            }
            else{
                img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

            }
            img.setAdjustViewBounds(true);
        }
    }

}
