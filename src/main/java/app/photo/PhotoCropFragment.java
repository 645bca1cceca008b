/*
 * Shows an image file in a crop view and writes the selected region to a result file through an
 * image service that the host activity provides. The source and result file URIs, the mime type
 * and an optional locked aspect ratio arrive as fragment arguments from newInstance, or from saved
 * state after recreation, and onCreateView copies them into fields. Loading is attempted from both
 * onActivityCreated and onServiceConnected, because loadImage does nothing while no service is
 * reachable. Saving runs on a background task and, on success, finishes the activity with
 * RESULT_OK. A decode failure shows an error dialog whose dismissal also finishes the activity.
 */
package app.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.DialogAsyncTask;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.cache.ImageUtils;
import app.service.ImageServiceProvider;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ExifConfig;
import app.util.Size2;

import com.edmodo.cropper.CropImageView;
import com.quatefen.agenda.R;
import com.quatefen.open.service.IImageService;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoCropFragment extends BaseFragment2 implements View.OnClickListener
        , ImageServiceProvider
        , ServiceConnection, JAlertDialogFragment.ClickListener
        , JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {
    /**
     * Tag for the debug-only log lines written when decoding or saving fails.
     */
    private static final String TAG = PhotoCropFragment.class.getSimpleName();

    private JButton saveButton;
    private JButton cancelButton;
    private CropImageView cropView;

    /**
     * The URIs are kept as strings, and only their path component is used, through
     * Uri.parse(...).getPath().
     */
    private String sourceUri;
    private String resultUri;
    private String mimeType;
    /**
     * Boxed so that null can mean "not given": onCreateView replaces missing values with false and
     * 1:1.
     */
    private Boolean fixedAspectRatio;
    private Integer aspectRatioX;
    private Integer aspectRatioY;

    /**
     * Returns the default display's width and height, or null if anything throws (for example a
     * null context); loadImage then skips decoding and only logs.
     */
    private Size2 getDisplaySize(Context context) {
        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            return new Size2(disp.getWidth(), disp.getHeight());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null Boolean or Integer arguments are left out of the bundle rather than stored, so
     * onCreateView falls back to its defaults. The keys are the same ones used by
     * onSaveInstanceState and by the result intent.
     */
    public static PhotoCropFragment newInstance(String sourceUri, String resultUri, String mimeType, Boolean fixedAspectRatio, Integer aspectRatioX, Integer aspectRatioY){
        Bundle args = new Bundle();
        args.putString("arg_source_uri", sourceUri);
        args.putString("arg_result_uri", resultUri);
        args.putString("arg_mime_type", mimeType);
        if (fixedAspectRatio != null) {
            args.putBoolean("arg_fixed_aspect_ratio", fixedAspectRatio);
        }
        if (aspectRatioX != null) {
            args.putInt("arg_aspect_ratio_x", aspectRatioX);
        }
        if (aspectRatioY != null) {
            args.putInt("arg_aspect_ratio_y", aspectRatioY);
        }


        PhotoCropFragment frag = new PhotoCropFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Decodes the file at path off the main thread, bounded by the display size, and puts it in
     * the crop view. Returns silently if the view is null, the path is empty or no service is
     * available yet. Both the oriented image size and the display size must be non-null, but only
     * the display size is used after that check.
     */
    private void loadImage(final CropImageView view, final String path){
        if (view == null || TextUtils.isEmpty(path)) {
            return;
        }
        final IImageService ims = getImageService();
        if (ims == null) {
            return;
        }
        Size2 imageImageSize = ImageUtils.getOrientedImageSize(path);
        Size2 displaySize = getDisplaySize(getActivity());
        if (imageImageSize != null && displaySize != null) {
            // The path is tagged on the view before decoding starts, so the second entry point
            // (onActivityCreated or onServiceConnected) does not start a second decode. A decode
            // that fails is not retried by a later call either.
            if (CompareUtils.objectsEqual(path, view.getTag(R.id.vtag_item))) {
                return;
            }
            view.setTag(R.id.vtag_item, path);

            // Copied into finals so the task and the idle handler capture the values as they were
            // when loading began.
            final Boolean fixedAspectRatio = PhotoCropFragment.this.fixedAspectRatio;
            final Integer aspectRatioX = PhotoCropFragment.this.aspectRatioX;
            final Integer aspectRatioY = PhotoCropFragment.this.aspectRatioY;
            // Held weakly so the pending task does not keep the view alive after onDestroyView.
            final WeakReference<CropImageView> viewRef = new WeakReference<CropImageView>(view);
            AsyncTask<String, Void, Bitmap> task = new DialogAsyncTask<String, Void, Bitmap>(getActivity(), this){
                @Override
                protected Bitmap doInBackground(String... params) {
                    if (params == null || params.length < 1) {
                        return null;
                    }
                    // The service is looked up again on the worker thread through the fragment,
                    // which returns null once the activity no longer provides one.
                    Fragment f = getFragment();
                    if (!(f instanceof ImageServiceProvider)) {
                        return null;
                    }
                    IImageService ims = ((ImageServiceProvider)f).getImageService();
                    if (ims == null) {
                        return null;
                    }
                    try {
                        // The display width and height bound the decode, and the bitmap config
                        // crosses the service boundary as its enum ordinal.
                        return ims.decodeRegion(
                                params[0],
                                displaySize.getWidth(),
                                displaySize.getHeight(),
                                Bitmap.Config.ARGB_8888.ordinal()).bitmap;
                    } catch (RemoteException e) {
                        if (BuildConfigReader.DEBUG) {
                            Log.e(TAG, "Failed to image resizing.", e);
                        }
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(android.graphics.Bitmap result) {
                    super.onPostExecute(result);
                    try {
                        FragmentActivity act = getActivity();
                        Fragment frag = getFragment();
                        if (act == null || frag == null) {
                            return;
                        }
                        // A null or already recycled bitmap shows the error dialog under request
                        // code 257, and onDialogDismissed finishes the activity for that code.
                        if (result == null || result.isRecycled()) {
                            DialogHelper.showDialog(act,
                                    JAlertDialogFragment.newInstance(frag, 257, new JAlertDialogFragment.Builder()
                                            .setTitle(R.string.error)
                                            .setMessage(PhotoCropFragment.this.getString(R.string.photo_edits__error_can_not_displayed))
                                            .setPositiveButton(R.string.ok)));
                            return;
                        }

                        CropImageView v = viewRef.get();
                        if (v != null) {
                            v.setImageBitmap(result);
                            // The ratio is applied again when the main looper next goes idle,
                            // after the new bitmap has been laid out. The parent is then asked to
                            // relayout. Returning false removes the handler after this one run.
                            if (fixedAspectRatio != null && fixedAspectRatio && aspectRatioX != null && aspectRatioY != null) {
                                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                    @Override
                                    public boolean queueIdle() {
                                        CropImageView v = viewRef.get();
                                        if (v != null) {
                                            v.setAspectRatio(aspectRatioX, aspectRatioY);
                                            v.getParent().requestLayout();
                                        }
                                        return false;
                                    }
                                });
                            }
                            // Clearing the reference hands ownership to the view, so the finally
                            // block does not recycle a displayed bitmap. If the view or activity
                            // is gone, the bitmap is recycled there instead.
                            result = null;
                        }
                    } finally {
                        if (result != null && !result.isRecycled()) {
                            result.recycle();
                        }
                    }
                }
            };
            task.execute(path);
        } else if (BuildConfigReader.DEBUG) {
            Log.d(TAG, "Failed to image size calculator.");
        }
    }


    /**
     * Empty strings and null values are not written. onCreateView reads these keys back, ahead of
     * the arguments, and defaults whatever is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(sourceUri)) {
            outState.putString("arg_source_uri", sourceUri);
        }
        if (!TextUtils.isEmpty(resultUri)) {
            outState.putString("arg_result_uri", resultUri);
        }
        if (!TextUtils.isEmpty(mimeType)) {
            outState.putString("arg_mime_type", mimeType);
        }
        if (fixedAspectRatio != null) {
            outState.putBoolean("arg_fixed_aspect_ratio", fixedAspectRatio);
        }
        if (aspectRatioX != null) {
            outState.putInt("arg_aspect_ratio_x", aspectRatioX);
        }
        if (aspectRatioY != null) {
            outState.putInt("arg_aspect_ratio_y", aspectRatioY);
        }
    }

    /**
     * Delegates to the host activity when it implements ImageServiceProvider. Returns null
     * otherwise, including while the fragment is detached.
     */
    @Override
    public IImageService getImageService() {
        Activity a = getActivity();
        if (a instanceof ImageServiceProvider) {
            return ((ImageServiceProvider) a).getImageService();
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadImage(cropView, sourceUri == null ? null : Uri.parse(sourceUri).getPath());
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither case.
        switch (view == null? -1: view.getId()) {
            case R.id.setting:{
                // The activity is held weakly and the fields are captured as finals, so the
                // pending save keeps neither the activity nor this fragment's later state alive.
                WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
                final String sourceUri = this.sourceUri;
                final String mimeType = this.mimeType;
                final String resultUri = this.resultUri;
                DialogAsyncTask<Bitmap, Void, Boolean> task = new DialogAsyncTask<Bitmap, Void, Boolean>(getActivity(), this) {
                    @Override
                    protected Boolean doInBackground(Bitmap... params) {
                        if (params == null || params.length <= 0) {
                            return false;
                        }
                        Fragment f = getFragment();
                        if (!(f instanceof ImageServiceProvider)) {
                            return false;
                        }
                        IImageService ims = ((ImageServiceProvider)f).getImageService();
                        if (ims == null) {
                            return false;
                        }
                        final Bitmap source = params[0];
                        // Both files are derived from the URI paths. The result's parent directory
                        // is created if absent, and the mkdirs outcome is not checked.
                        File orgImageFile = new File(Uri.parse(sourceUri).getPath());
                        File resultImageFile = new File(Uri.parse(resultUri).getPath());
                        if (!resultImageFile.getParentFile().exists()) {
                            resultImageFile.getParentFile().mkdirs();
                        }
                        try {
                            // The output format comes from the mime type, at quality 90. Both
                            // service calls must complete for true, and a RemoteException from
                            // either returns false without setting a result.
                            ims.saveBitmap(
                                    source,
                                    ImageUtils.getCompressFormat(mimeType).ordinal(),
                                    90,
                                    resultImageFile.getAbsolutePath());
                            ims.removeFiles(
                                    ExifConfig.exifTagsBase,
                                    orgImageFile.getAbsolutePath(),
                                    resultImageFile.getAbsolutePath());
                            return true;
                        } catch (RemoteException e) {
                            if (BuildConfigReader.DEBUG) {
                                Log.e(TAG, "Failed to crop image.", e);
                            }
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        Activity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        // On failure nothing happens: the activity stays open and the user can
                        // press save again.
                        if (aBoolean) {
                            Intent intent = new Intent();
                            intent.putExtra("arg_mime_type", mimeType);
                            intent.putExtra("arg_result_uri", resultUri);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                            return;
                        }
                    }
                };
                // The cropped bitmap is taken on the main thread before the task starts, so the
                // background work only handles the bitmap and files.
                task.execute(cropView == null? null: cropView.getCroppedImage());
                break;
            }
            case R.id.cancel:{
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                getActivity().finish();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo_crop, container, false);
        final Bundle args = getArguments();

        saveButton = (JButton) root.findViewById(R.id.setting);
        cancelButton = (JButton) root.findViewById(R.id.cancel);
        cropView = (CropImageView) root.findViewById(R.id.crop_image);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Saved state takes priority over arguments. If neither bundle exists, the fields stay
        // null, the view keeps its own settings, and loadImage later returns early on the null
        // path.
        if (savedInstanceState != null) {
            sourceUri = (savedInstanceState.containsKey("arg_source_uri") ? savedInstanceState.getString("arg_source_uri") : null);
            resultUri = (savedInstanceState.containsKey("arg_result_uri") ? savedInstanceState.getString("arg_result_uri") : null);
            mimeType = (savedInstanceState.containsKey("arg_mime_type") ? savedInstanceState.getString("arg_mime_type") : null);
            fixedAspectRatio = (savedInstanceState.containsKey("arg_fixed_aspect_ratio") ? savedInstanceState.getBoolean("arg_fixed_aspect_ratio") : false);
            aspectRatioX = (savedInstanceState.containsKey("arg_aspect_ratio_x") ? savedInstanceState.getInt("arg_aspect_ratio_x") : 1);
            aspectRatioY = (savedInstanceState.containsKey("arg_aspect_ratio_y") ? savedInstanceState.getInt("arg_aspect_ratio_y") : 1);
        } else if (args != null) {
            sourceUri = (args.containsKey("arg_source_uri") ? args.getString("arg_source_uri") : null);
            resultUri = (args.containsKey("arg_result_uri") ? args.getString("arg_result_uri") : null);
            mimeType = (args.containsKey("arg_mime_type") ? args.getString("arg_mime_type") : null);
            fixedAspectRatio = (args.containsKey("arg_fixed_aspect_ratio") ? args.getBoolean("arg_fixed_aspect_ratio") : false);
            aspectRatioX = (args.containsKey("arg_aspect_ratio_x") ? args.getInt("arg_aspect_ratio_x") : 1);
            aspectRatioY = (args.containsKey("arg_aspect_ratio_y") ? args.getInt("arg_aspect_ratio_y") : 1);
        }
        // Applied before any image is loaded. loadImage applies the ratio again after the bitmap
        // is set, when fixed mode is on.
        if (fixedAspectRatio != null) {
            cropView.setFixedAspectRatio(fixedAspectRatio);
        }
        if (aspectRatioX != null && aspectRatioY != null) {
            cropView.setAspectRatio(aspectRatioX, aspectRatioY);
        }

        cropView.setGuidelines(1);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops the view's bitmap and background before the view is torn down. The load task's
        // finally block only recycles bitmaps that were never handed to the view.
        if (cropView != null) {
            cropView.setImageBitmap(null);
            cropView.setBackgroundDrawable(null);
        }

        super.onDestroyView();
    }

    /**
     * Retries the load once the service connects, because an earlier call may have returned early
     * with no service. The view tag keeps a repeated call from decoding twice.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        loadImage(cropView, sourceUri == null? null: Uri.parse(sourceUri).getPath());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Dialog clicks and cancels need no handling; only dismissal of the decode-error dialog acts.
     */
    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {
    }
    @Override
    public void onDialogCancelled(int requestCode, Bundle args, DialogInterface dialog) {
    }
    @Override
    public void onDialogDismissed(int requestCode, Bundle args, DialogInterface dialog) {
        // 257 is the request code of the decode-error dialog. Dismissing it closes the screen,
        // since there is no image to crop.
        if (requestCode == 257) {
            getActivity().finish();
        }
    }
}
