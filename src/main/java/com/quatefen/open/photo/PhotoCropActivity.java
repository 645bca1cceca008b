/*
 * Hosts a PhotoCropFragment in the container and binds to an image service that the fragment
 * reaches through ImageServiceProvider. onCreate finds a service that matches the IImageService
 * action and binds to it, then checks the three required string extras and adds the fragment on
 * first creation only. When the service connects, its interface is stored for getImageService and
 * the connection is forwarded to the fragment if the fragment implements ServiceConnection.
 * onDestroy unbinds only if a bind was made.
 */
package com.quatefen.open.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import app.base.BaseActivity;
import app.photo.PhotoCropFragment;
import app.service.ImageServiceProvider;
import app.util.AppUtils;
import com.quatefen.open.service.IImageService;

import java.util.List;

public class PhotoCropActivity extends BaseActivity implements ImageServiceProvider {
    /**
     * Null until the service connects and again after it disconnects; getImageService returns it
     * unchanged, so callers can see null.
     */
    private IImageService imageService = null;
    /**
     * Records whether bindService was called, so that onDestroy unbinds only a connection that was
     * actually requested.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            imageService = IImageService.ImageServiceStub.asInterface(service);
            // The connection arrives asynchronously after onCreate has added the fragment, so the
            // fragment learns of it here instead of at creation.
            Fragment f = getContentFragment();
            if(f instanceof ServiceConnection){
                ((ServiceConnection)f).onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            imageService = null;
        }
    };

    private Intent findServiceIntent() {
        // The action string is the interface's class name. pickResolveInfo chooses one of the
        // matching services, and the component is built with this activity's package and the
        // chosen class name.
        Intent intent = new Intent(IImageService.class.getName());
        List<ResolveInfo> services = getPackageManager().queryIntentServices(intent, PackageManager.GET_SERVICES);
        ResolveInfo info = AppUtils.pickResolveInfo(this, services);
        if(info == null) {
            return null;
        } else {
            String className = info.serviceInfo.name;
            intent.setComponent(new ComponentName(this, className));
        }
        return intent;
    }

    protected Fragment getContentFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = findServiceIntent();
        if(intent != null) {
            // The bind is issued before the fragment is created; the stub becomes available only
            // later, in onServiceConnected.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }

        setContentView(R.layout.activity_common);

        Intent launchIntent = getIntent();
        Bundle extras = launchIntent == null ? null : launchIntent.getExtras();
        String sourceUri = null;
        String tempFileUri = null;
        String mimeType = null;
        // The optional values stay null when their extras are absent, so the fragment can tell
        // "not given" apart from false or 0.
        Boolean fixedAspectRatio = null;
        Integer aspectRatioX = null;
        Integer aspectRatioY = null;
        if(extras != null) {
            if(extras.containsKey("arg_source_uri")) sourceUri = extras.getString("arg_source_uri");
            if(extras.containsKey("arg_result_uri")) tempFileUri = extras.getString("arg_result_uri");
            if(extras.containsKey("arg_mime_type")) mimeType = extras.getString("arg_mime_type");
            if(extras.containsKey("arg_fixed_aspect_ratio")) fixedAspectRatio = extras.getBoolean("arg_fixed_aspect_ratio");
            if(extras.containsKey("arg_aspect_ratio_x")) aspectRatioX = extras.getInt("arg_aspect_ratio_x");
            if(extras.containsKey("arg_aspect_ratio_y")) aspectRatioY = extras.getInt("arg_aspect_ratio_y");
        }

        // The source URI, result URI and MIME type are required; a missing or empty one throws and
        // stops activity creation.
        if(TextUtils.isEmpty(sourceUri)){
            throw new IllegalArgumentException("Missing is arg_source_uri");
        }
        if(TextUtils.isEmpty(tempFileUri)){
            throw new IllegalArgumentException("Missing is arg_result_uri");
        }
        if(TextUtils.isEmpty(mimeType)){
            throw new IllegalArgumentException("Missing is arg_mime_type");
        }

        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // only on first creation avoids a duplicate.
        if(savedInstanceState == null) {
            PhotoCropFragment fragment = PhotoCropFragment.newInstance(sourceUri, tempFileUri, mimeType, fixedAspectRatio, aspectRatioX, aspectRatioY);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
    @Override
    protected void onDestroy() {
        // The service is unbound before super.onDestroy, and the flag is cleared so that it is
        // never unbound twice.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IImageService getImageService() {
        return imageService;
    }
}
