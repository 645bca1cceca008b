/*
 * Shows a grid of the device's images and returns the tapped image to whoever asked for it. The
 * caller is the target fragment or, if that does not listen, the activity; the result is a MIME
 * type and a file URI. Images are read from MediaStore on a plain thread and posted back through a
 * Handler. The adapter's loading and pending flags merge overlapping reload requests into at most
 * one follow-up load. The camera button first creates an empty MediaStore row, and the camera
 * writes into that row. onActivityResult then scans the file and reloads the grid, or deletes the
 * row if capture was cancelled. Storage permission is checked at creation, on resume, on a camera
 * click and on every query. requestCode, hiddenCamera and cameraImageUri are kept across
 * recreation through saved state.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import app.base.BaseGridFragment;
import app.cache.ImageUtils;
import app.filedownload.FileUtil;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.widget.JButton;
import agreement.PermissionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import androidx.core.content.ContextCompat;

/**
 * 画像選択ダイアログ
 */
public class PhotoPickerFragment extends BaseGridFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = PhotoPickerFragment.class.getSimpleName();

    private GridView gridView = null;
    private JButton cameraButton = null;
    private JButton deleteButton = null;
    private JButton cancelButton = null;

    /**
     * Stays -1 when neither saved state nor the arguments provide a value. It is passed back
     * unchanged to both listener interfaces.
     */
    private int requestCode = -1;
    /**
     * MediaStore row created just before the camera is launched. It is saved across recreation so
     * onActivityResult can still find it, and it is reset to null after each camera result.
     */
    private Uri cameraImageUri = null;
    private boolean hiddenCamera = false;

    public interface OnPhotoSelectListener {
        /**
         * 画像選択結果をPhotoPickerFragmentのtargetに通知
         * @param requestCode requestCodeの値
         * @param contentType メディアタイプ
         * @param result 選択された画像のURI, 取得できない場合はnull
         */
        void onPhotoSelected(int requestCode, String contentType, String result);
    }

    public interface OnPhotoDeleteListener {
        /**
         * 画像削除要求をPhotoPickerFragmentのtargetに通知
         * @param requestCode requestCodeの値
         */
        void onPhotoDelete(int requestCode);

    }

    /**
     * インスタンス作成
     * @param target 結果を受け取るフラグメント
     * @param requestCode リクエストコード
     * @param title タイトル文字列
     * @return フラグメント。ストレージの権限がない場合はnull
     */
    public static PhotoPickerFragment newInstance(Fragment target, int requestCode, String title) {
        // Callers must handle the null return, which happens when no storage permission is held.
        if(!PermissionUtils.hasAnyPermission(QuatefenApplication.getInstance(), AppPermissionsAndIds.storagePermissions)) {
            return null;
        }
        return newInstanceWithOptions(target, requestCode, title, false);
    }

    /**
     * インスタンス作成
     * @param target 結果を受け取るフラグメント
     * @param requestCode リクエストコード
     * @param title タイトル文字列
     * @param hiddenCamera カメラボタンの非表示
     * @return フラグメント。ストレージの権限がない場合はnull
     */
    public static PhotoPickerFragment newInstanceWithOptions(Fragment target, int requestCode, String title, boolean hiddenCamera) {
        // The check is repeated here because this method can also be called directly, not only
        // through newInstance.
        if(!PermissionUtils.hasAnyPermission(QuatefenApplication.getInstance(), AppPermissionsAndIds.storagePermissions)) {
            return null;
        }

        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        args.putBoolean("arg_hidden_camera", hiddenCamera);

        PhotoPickerFragment dialog = new PhotoPickerFragment();
        dialog.setArguments(args);
        // The target is registered with request code 0. The real requestCode goes in the bundle
        // and comes back through the listener callbacks.
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission can be revoked while the fragment is in the background, so on resume the
        // dialog closes itself if it is gone.
        if(!PermissionUtils.hasAnyPermission(getActivity(), AppPermissionsAndIds.storagePermissions)) {
            onDismiss(getDialog());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_grid, container, false);

        cameraButton = (JButton) view.findViewById(R.id.camera);
        deleteButton = (JButton) view.findViewById(R.id.delete);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        gridView = (GridView) view.findViewById(R.id.grid);

        cameraButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The adapter constructor starts the first image load at once, before the arguments below
        // are read.
        gridView.setAdapter(new PhotoGridAdapter());
        gridView.setOnItemClickListener(this);

        Bundle args = getArguments();

        // Saved state takes priority. Each missing key falls back to -1, false or the existing
        // null.
        if(savedInstanceState != null) {
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            this.hiddenCamera = savedInstanceState.containsKey("arg_hidden_camera") && savedInstanceState.getBoolean("arg_hidden_camera");
            if(savedInstanceState.containsKey("arg_camera_image_uri")) {
                this.cameraImageUri = savedInstanceState.getParcelable("arg_camera_image_uri");
            }
        } else if(args != null) {
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            this.hiddenCamera = args.containsKey("arg_hidden_camera") && args.getBoolean("arg_hidden_camera");
            if(args.containsKey("arg_camera_image_uri")) {
                this.cameraImageUri = args.getParcelable("arg_camera_image_uri");
            }
        }

        if(this.hiddenCamera) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.VISIBLE);
        }
        // The delete button is shown only when a listener exists, checked in the same order
        // onClick uses to dispatch the delete.
        if(!(getTargetFragment() instanceof OnPhotoDeleteListener) && !(getActivity() instanceof OnPhotoDeleteListener)) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // gridView is null if onCreateView never ran.
        if(gridView != null) {
            // アダプタのカーソルを解放する
            ListAdapter adapter = gridView.getAdapter();
            // swapCursor(null) closes the adapter's current cursor.
            if (adapter instanceof PhotoGridAdapter) {
                ((PhotoGridAdapter) adapter).swapCursor(null);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v == null ? -1 : v.getId()) {
            case R.id.camera:
                try {
                    // The camera also needs storage permission. Without it, break leaves the
                    // switch and nothing happens.
                    if(!PermissionUtils.hasAnyPermission(getActivity(), AppPermissionsAndIds.storagePermissions)) {
                        break;
                    }
                    requestCameraPermissionAndCapture();
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.d(TAG, "Failed to capture photo.", e);
                    }
                }
                break;
            case R.id.cancel:
                onDismiss(getDialog());
                break;
            case R.id.delete: {
                Activity activity = getActivity();
                Fragment parentFragment = getTargetFragment();
                // The target fragment comes before the activity. If neither implements the
                // listener, the exception is thrown and the dialog is not dismissed.
                if(parentFragment instanceof OnPhotoDeleteListener) {
                    ((OnPhotoDeleteListener)parentFragment).onPhotoDelete(requestCode);
                } else if(activity instanceof OnPhotoDeleteListener) {
                    ((OnPhotoDeleteListener)activity).onPhotoDelete(requestCode);
                } else {
                    throw new IllegalStateException("OnPhotoDeleteListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(!(adapter instanceof BaseGridAdapter)) {
            return;
        }

        // item is null when the row cannot be read or ImageUtils returns no data. The listener
        // then receives null for both the type and the path. The dialog closes after every tap
        // that reaches a listener.
        GridItem item = ((BaseGridAdapter)adapter).getItemAt(position);
        Activity activity = getActivity();
        Fragment parentFragment = getTargetFragment();

        if(parentFragment instanceof OnPhotoSelectListener) {
            ((OnPhotoSelectListener)parentFragment).onPhotoSelected(requestCode, item == null ? null : item.mimeType, item == null ? null : item.path);
        } else if(activity instanceof OnPhotoSelectListener) {
            ((OnPhotoSelectListener)activity).onPhotoSelected(requestCode, item == null ? null : item.mimeType, item == null ? null : item.path);
        } else {
            throw new IllegalStateException("OnPhotoSelectListener is not implemented in fragment or activity.");
        }
        onDismiss(getDialog());
    }

    @Override
    protected GridView getGridView() {
        return gridView;
    }

    private class PhotoGridAdapter extends BaseGridAdapter {
        /**
         * The adapter owns this cursor. swapCursor closes the previous one every time it is
         * replaced.
         */
        private Cursor cursor = null;

        /**
         * Handler() binds to the looper of the thread that constructs it. This adapter is built in
         * onCreateView, so results are posted back to that thread.
         */
        private Handler handler = null;
        /**
         * pending records a reload asked for while a load is running. loading is true from the
         * start of a load until its cursor has been installed.
         */
        private boolean pending = false;
        private boolean loading = false;

        public PhotoGridAdapter() {
            this.handler = new Handler();
            reload();
        }

        /**
         * With permission, only _ID and MIME type are read, sorted newest first by the later of
         * DATE_MODIFIED and DATE_ADDED. For example, an image added at 100 and modified at 50
         * sorts as 100. Without permission, an empty four-column MatrixCursor is returned, so the
         * grid shows nothing.
         */
        private Cursor queryImages(Context context) {
            if(PermissionUtils.hasAnyPermission(context, AppPermissionsAndIds.storagePermissions)) {
                ContentResolver cr = context.getContentResolver();
                Cursor result = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.MIME_TYPE
                        },
                        null,
                        null,
                        "CASE WHEN "+ MediaStore.Images.Media.DATE_MODIFIED + " < " + MediaStore.Images.Media.DATE_ADDED +" THEN " + MediaStore.Images.Media.DATE_ADDED +" ELSE "+MediaStore.Images.Media.DATE_MODIFIED+" END DESC"
                );
                return result;
            } else {
                return new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, "END" });
            }
        }

        private void loadImagesAsync(boolean subsequent) {
            // Weak references stop the worker thread from keeping the handler, activity or adapter
            // alive.
            final WeakReference<Handler> handlerRef = new WeakReference<Handler>(handler);
            final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
            final WeakReference<PhotoGridAdapter> adapterRef = new WeakReference<PhotoGridAdapter>(this);

            // A new request during a load only marks pending, and the running load then starts one
            // follow-up with subsequent true. So three reloads during one load cause one extra
            // load, not three.
            if(!subsequent && loading) {
                pending = true;
                return;
            }
            // loading is set on the calling thread before the worker starts, so a second call made
            // right away is seen as overlapping.
            loading = true;
            Thread t = new Thread(new Runnable(){
                private Cursor result = null;
                @Override
                public void run() {
                    Context context = contextRef.get();
                    PhotoGridAdapter adapter = adapterRef.get();
                    Handler handler = handlerRef.get();
                    // If any referent has been collected, the thread ends without querying or
                    // posting.
                    if(context == null || adapter == null || handler == null) {
                        return;
                    }
                    result = adapter.queryImages(context);
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            PhotoGridAdapter adapter = adapterRef.get();
                            // With no attached adapter to take the cursor, it is closed here so it
                            // does not leak.
                            if(adapter == null || PhotoPickerFragment.this.getView() == null || gridView.getAdapter() != adapter) {
                                if(result != null) {
                                    result.close();
                                }
                                return;
                            }
                            // swapCursor closes the old cursor. loading is cleared only after the
                            // new cursor is in place, and then any pending reload runs as a
                            // follow-up.
                            adapter.swapCursor(result);
                            adapter.notifyDataSetChanged();
                            adapter.loading = false;
                            if(adapter.isPending()) {
                                adapter.loadImagesAsync(true);
                            }
                        }
                    });
                }
            });
            AppUtils.installUncaughtHandler(getActivity(), t);
            t.start();
            // pending is cleared only when a follow-up starts, so a request made during that
            // follow-up sets it again and causes one more load.
            if(subsequent) {
                pending = false;
            }
        }

        /**
         * 選択された画像のパスを取得する（中身で処理を振り分ける）
         * @param position アイテムの順序
         * @return 選択された画像のパス。取得できない場合はnull
         */
        @Override
        public String getItemPath(int position) {
            // Accepts both GridItem and String items, and returns null for anything else.
            Object item = getItem(position);
            if(item instanceof GridItem) {
                return ((GridItem)item).path;
            }
            if(item instanceof String) {
                return (String)item;
            }
            return null;
        }

        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = newCursor;
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override
        public int getCount() {
            // A null cursor, whether before the first load or after swapCursor(null), counts as an
            // empty grid.
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        /**
         * The path is the file URI that ImageUtils reads for the row's content URI, built from its
         * _ID. Returns null if the row cannot be reached or ImageUtils gives no data. The MIME type
         * from ImageUtils replaces the one in the cursor.
         */
        @Override
        public Object getItem(int position) {
            Cursor cursor = this.cursor;
            if(cursor == null || !cursor.moveToPosition(position)) {
                return null;
            }

            Long id = cursor.getLong(0);
            String mediaPath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()).toString();
            String mimeType = cursor.getString(1);
            if(TextUtils.isEmpty(mediaPath)) {
                return null;
            } else if (mediaPath.startsWith("http://") || mediaPath.startsWith("https://")) {
                return new GridItem(id, mimeType, mediaPath);
            } else if(!mediaPath.startsWith("content://")) {
                if(mediaPath.startsWith("file://")) {
                    return new GridItem(id, mimeType, mediaPath);
                } else {
                    return new GridItem(id, mimeType, "file://"+ mediaPath);
                }
            }

            // ImageUtils is consulted on each call, and getItemAt calls this method for every tap.
            Pair<String, String> imageData = ImageUtils.getPathAndMimeType(getActivity(), Uri.parse(mediaPath));
            if(imageData != null) {
                return new GridItem(id, imageData.second, Uri.fromFile(new File(imageData.first)).toString());
            } else {
                return null;
            }
        }

        private boolean isPending() {
            return pending;
        }

        @Override
        public GridItem getItemAt(int position) {
            // getItem returns either a GridItem or null, so the cast holds for every shown branch.
            return (GridItem) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the grid position, not the MediaStore _ID.
            return position;
        }

        public void reload() {
            loadImagesAsync(false);
        }
    }

    private void capturePhoto() {
        ContentValues cv = new ContentValues();
        // An empty row is inserted first to get a content URI that the camera can write into
        // through EXTRA_OUTPUT.
        cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Request code 0x0101 is the one onActivityResult matches to handle the photo.
        startActivityForResult(intent, 0x0101);
    }

    private void requestCameraPermissionAndCapture() {
        try {
            // If camera permission is missing, it is requested under 0x0102 and capture continues
            // in onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA
                }, 0x0102);
                return;
            }
            capturePhoto();
        } catch (Exception e) {
            if(BuildConfigReader.debug) {
                Log.d(TAG, "Failed to capture photo.", e);
            }
        }
    }

    @Override
    /**
     * パーミッションのリクエスト結果を処理する.
     */
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
    {
        switch (permsRequestCode) {
            case 0x0102: {
                // An interrupted request delivers empty result arrays, which the length check
                // covers. A denial simply does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    capturePhoto();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode);
        outState.putBoolean("arg_hidden_camera", hiddenCamera);
        if(cameraImageUri != null) {
            outState.putParcelable("arg_camera_image_uri", cameraImageUri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled here. super is called afterwards for every request
        // code.
        if(requestCode == 0x0101) {
            if(resultCode == Activity.RESULT_OK) {
                if(cameraImageUri != null) {
                    Pair<String, String> source = ImageUtils.getPathAndMimeType(getActivity(), cameraImageUri);
                    String path = source == null ? null : source.first;
                    String extension = source == null ? null : source.second;

                    // When ImageUtils gives a path but no type, the type is worked out from the
                    // file itself for the scanner.
                    if(!TextUtils.isEmpty(path) && TextUtils.isEmpty(extension)) {
                        extension = FileUtil.getMimeType(new File(path));
                    }

                    // 撮影した画像をメディアスキャンに登録する
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraImageUri));

                    // The scan runs only when a file path is known, and when it finishes it
                    // reloads the grid through a weak adapter reference.
                    if(!TextUtils.isEmpty(path)) {
                        final WeakReference<Adapter> adapterRef = new WeakReference<Adapter>(gridView.getAdapter());
                        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[] { path }, new String[] { extension },
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Adapter adapter = adapterRef.get();
                                        if (adapter instanceof PhotoGridAdapter) {
                                            ((PhotoGridAdapter) adapter).reload();
                                        }
                                    }
                                });
                    }
                    // The grid is also reloaded right away. The loading and pending flags merge
                    // this reload with the one after the scan.
                    Adapter adapter = gridView.getAdapter();
                    if(adapter instanceof PhotoGridAdapter) {
                        ((PhotoGridAdapter)adapter).reload();
                    }
                }
            } else {
                if (cameraImageUri != null) {
                    // On cancel or failure, the placeholder row inserted by capturePhoto is
                    // deleted so no empty entry is left behind.
                    getActivity().getContentResolver().delete(cameraImageUri, null, null);
                }
            }
            // Cleared in both branches so a later result cannot reuse this row.
            cameraImageUri = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
