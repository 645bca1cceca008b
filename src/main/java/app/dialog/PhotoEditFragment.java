/*
 * Shows one photo in a preview, lets the user choose a frame on or off and a size, rotate it
 * through the image service or crop it in a separate activity, and then save, delete or cancel;
 * save and delete are reported to the target fragment or, failing that, the hosting activity
 * through OnPhotoEditListener. The preview reads editUri first, then localUri, then remoteUri, so
 * every edit only has to update those fields and call updatePreviews. When the photo is marked as
 * reduced, cropping and rotation stay disabled while PhotoDownloadTask fetches metadata through
 * the storage service, loads the remote image through ImageLoader and copies the cached file into
 * a temp file. onPhotoFileReady then re-enables editing. Saving writes the edited image into
 * tempUri, as JPEG in both branches, before the listener gets the resulting URI and MIME type.
 */
package app.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.widget.JButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import agreement.DialogAsyncTask;
import app.eventlist.ContentViewFactory;
import app.astro.ImageLoader;
import app.base.BaseFragment;
import app.cache.FileBitmapCache;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource.ImageItem;
import app.cache.ImageSource;
import app.cache.ImageUtils;
import app.content.ImageSize;
import app.filedownload.FileUtil;
import app.service.ImageServiceProvider;
import app.service.StorageServiceProvider;
import app.util.BuildConfigReader;
import app.util.ExifConfig;

/**
 * 写真加工画面フラグメント
 *
 */
public class PhotoEditFragment extends BaseFragment implements View.OnClickListener, StorageServiceProvider, ImageServiceProvider {

    /**
     * Used only for debug-build logging when rotation or saving throws RemoteException.
     */
    private final static String TAG = PhotoEditFragment.class.getSimpleName();

    /**
     * Resolved once from the extension; the save task compares editMimeType against this to choose
     * between a plain copy and a conversion through the image service.
     */
    private final static String JPG_MIME = FileUtil.getMimeTypeFromExtension("jpg");
    /**
     * Recorded as editMimeType after a rotation, because rotated output is written in
     * compressFormat.
     */
    private final static String PNG_MIME = FileUtil.getMimeTypeFromExtension("png");

    /**
     * Its ordinal is passed to the image service when rotating, and the rotate task then records
     * PNG_MIME; changing the format means changing that recorded MIME type as well.
     */
    private final static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * The list order defines the slot in frameButtons: onCreateView fills slot i from entry i, and
     * updateFrameButtons maps an id back to its slot with indexOf. onClick also uses membership
     * here to route a click.
     */
    private final static List<Integer> frameIds = new ArrayList<Integer>();
    static {
        frameIds.add(R.id.photo_frame_have);
        frameIds.add(R.id.photo_frame_none);
    }
    /**
     * Same parallel-index scheme as frameIds, here for sizeButtons; entry 0 is large, 1 middle, 2
     * small.
     */
    private final static List<Integer> sizeIds = new ArrayList<Integer>();
    static {
        sizeIds.add(R.id.photo_size_large);
        sizeIds.add(R.id.photo_size_middle);
        sizeIds.add(R.id.photo_size_small);
    }
    /**
     * Parallel to rotateButtons; onClick treats rotate_left as 270 and every other member as 90.
     */
    private final static List<Integer> rotateIds = new ArrayList<Integer>();
    static {
        rotateIds.add(R.id.rotate_left);
        rotateIds.add(R.id.rotate_right);
    }

    /**
     * リクエストコード
     */
    private int requestCode = -1;

    /**
     * カレンダーID
     */
    private CalendarId calendarId = null;
    /**
     * イベントID
     */
    private Long eventId = null;
    /**
     * コンテンツID
     */
    private String contentId = null;
    /**
     * MIME種別
     */
    private String mimeType = null;
    /**
     * リモートURI
     */
    private String remoteUri = null;
    /**
     * リモートアカウント
     */
    private String remoteAccount = null;
    /**
     * ローカルURI
     */
    private String localUri = null;
    /**
     * テンポラリURI
     */
    private String tempUri = null;
    /**
     * 写真枠付きフラグ
     */
    private Boolean appearanceFrame = null;
    /**
     * 写真サイズ
     */
    private ImageSize appearanceSize = null;
    /**
     * リモートURIのみの写真かどうかを表します。
     */
    private boolean isReduced = false;

    /**
     * 画像を編集したかどうか
     */
    private boolean editPhoto = false;
    /**
     * 編集後の画像MIME種別
     */
    private String editMimeType = null;
    /**
     * 編集後の画像URI
     */
    private String editUri = null;


    /**
     * トリミングボタン
     */
    private JButton btnTrimming;
    /**
     * キャンセルボタン
     */
    private JButton btnCancel;
    /**
     * 保存ボタン
     */
    private JButton btnSave;
    /**
     * 削除ボタン
     */
    private JButton btnDelete;
    /**
     * 設定エリア
     */
    private TableLayout containerSetting;
    /**
     * プレビュー表示エリア
     */
    private LinearLayout containerPreview;
    /**
     * 枠ボタン
     */
    private JButton[] frameButtons;
    /**
     * サイズボタン
     */
    private JButton[] sizeButtons;
    /**
     * 回転ボタン
     */
    private JButton[] rotateButtons;

    /**
     * 写真フラグメントを構築します。
     *
     * @param callerFragment 親フラグメント(必須)
     * @param requestCode 親呼出しRequestCode(必須)
     * @param calendarId カレンダーID
     * @param eventId イベントID
     * @param contentId コンテンツID
     * @param mimeType MIME種別
     * @param remoteUri リモートURI
     * @param remoteAccount リモートアカウント
     * @param localUri ローカルURI
     * @param tempUri テンポラリURI
     * @param appearanceFrame 写真枠付きフラグ
     * @param appearanceSize 写真サイズ
     * @param isReduced リモートURIのみの写真かどうかを表します。
     * @return 写真加工フラグメント
     */
    public static PhotoEditFragment newInstance(Fragment callerFragment, final int requestCode, final CalendarId calendarId, final Long eventId, final String contentId, final String mimeType, final String remoteUri, final String remoteAccount, final String localUri, final String tempUri, final Boolean appearanceFrame, final ImageSize appearanceSize, final boolean isReduced) {
        // Only non-null values get a key, so onCreateView's containsKey checks read an omitted
        // value back as null; for example, a null appearanceFrame leaves no frame button selected.
        final Bundle args = new Bundle();
        args.putInt("title", R.string.photo_edit);
        args.putInt("request_code", requestCode);
        if(calendarId != null) {
            args.putParcelable("calendar_id", calendarId);
        }
        if(eventId != null) {
            args.putLong("event_id", eventId);
        }
        if(contentId != null) {
            args.putString("arg_content_id", contentId);
        }
        if(mimeType != null) {
            args.putString("arg_mime_type", mimeType);
        }
        if(remoteUri != null) {
            args.putString("arg_remote_uri", remoteUri);
        }
        if(remoteAccount != null) {
            args.putString("arg_remote_account", remoteAccount);
        }
        if(localUri != null) {
            args.putString("arg_local_uri", copyContentUri(localUri, callerFragment.getContext()));
        }
        if(tempUri != null) {
            args.putString("arg_temp_uri", tempUri);
        }
        if(appearanceFrame != null) {
            args.putBoolean("arg_appearance_frame", appearanceFrame);
        }
        if(appearanceSize != null) {
            // Stored as its value() string and turned back into the enum with
            // ImageSize.valueOfSelf when the view is created.
            args.putString("arg_appearance_size", appearanceSize.value());
        }
        args.putBoolean("arg_is_reduced", isReduced);

        PhotoEditFragment fragment = new PhotoEditFragment();
        fragment.setArguments(args);
        // The target fragment is the first listener tried on save and delete; the activity is the
        // fallback.
        fragment.setTargetFragment(callerFragment, 0);
        return fragment;
    }

    /**
     * カレンダーID・イベントIDなしで写真フラグメントを構築します。
     */
    public static PhotoEditFragment newInstance(Fragment callerFragment, final int requestCode, final String contentId, final String mimeType, final String remoteUri, final String remoteAccount, final String localUri, final String tempUri, final Boolean appearanceFrame, final ImageSize appearanceSize, final boolean isReduced) {
        // Because calendarId and eventId are null, the download condition in onCreateView never
        // holds, so a reduced photo opened this way keeps cropping and rotation disabled.
        return newInstance(callerFragment, requestCode, null, null, contentId, mimeType, remoteUri, remoteAccount, localUri, tempUri, appearanceFrame, appearanceSize, isReduced);
    }

    /**
     * 写真加工後の通知を受け取るリスナ
     */
    public interface OnPhotoEditListener {
        /**
         * 写真表示フラグメントにて削除ボタンがタップされたときに呼出されます。
         *
         * @param contentId コンテンツID
         */
        void onDeleteRequested(String contentId);
        /**
         * 写真表示フラグメントにて保存ボタンがタップされたときに呼出されます。
         *
         * @param contentId コンテンツID
         * @param mimeType MIME種別
         * @param remoteUri リモートURI
         * @param localUri ローカルURI
         * @param appearanceFrame 写真枠付きフラグ
         * @param appearanceSize 写真サイズ
         */
        void onEditResult(final String contentId, final String mimeType, final String remoteUri, final String localUri, final Boolean appearanceFrame, final ImageSize appearanceSize);
    }

    /**
     * プレビューを再構成します。
     */
    private void rebuildPreview() {
        // Clearing first keeps exactly one photo view in the container even if the preview is
        // rebuilt on an existing view.
        containerPreview.removeAllViews();
        // The new view is built from localUri and remoteUri only. updatePreviews then swaps in
        // editUri when an edit exists, which matters after state is restored.
        final QuatefenPhotoContentView photoView = ContentViewFactory.createQuatefenPhotoView(getActivity(), true, null, mimeType, remoteUri, remoteAccount, localUri, appearanceFrame, appearanceSize);
        containerPreview.addView(photoView);
        updatePreviews();
    }

    /**
     * プレビューを更新します。
     */
    private void updatePreviews() {
        // Priority is edit result, then local file, then remote URL; for example, after a rotation
        // editUri names the edit temp file and is shown even though localUri is still set.
        final String uri = editUri != null ? editUri : (localUri != null ? localUri : remoteUri);
        // Copied into finals so the anonymous consumer below can capture them for its whole
        // traversal.
        final Boolean frame = appearanceFrame;
        final ImageSize size = appearanceSize;
        // An anonymous class instead of a lambda, so that accept can call itself on nested view
        // groups; it walks the tree depth first and updates photo views at any depth.
        new ValueConsumer<ViewGroup>() {
            @Override
            public void accept(ViewGroup viewGroup) {
                // Ends a branch of the recursion when the group passed in is null.
                if(viewGroup == null) {
                    return;
                }
                for(int i = 0, l = viewGroup.getChildCount(); i < l; i ++) {
                    View view = viewGroup.getChildAt(i);
                    if (view instanceof QuatefenPhotoContentView) {
                        // Exactly one of the two sources is set and the other is cleared, so the
                        // view cannot keep showing a source from before the change.
                        if (FileUtil.isUrl(uri)) {
                            ((QuatefenPhotoContentView) view).setLocalUri(null);
                            ((QuatefenPhotoContentView) view).setRemoteUri(uri);
                        } else {
                            ((QuatefenPhotoContentView) view).setLocalUri(uri);
                            ((QuatefenPhotoContentView) view).setRemoteUri(null);
                        }
                        ((QuatefenPhotoContentView) view).setAppearanceFrame(frame);
                        ((QuatefenPhotoContentView) view).setAppearanceSize(size);
                        ((QuatefenPhotoContentView) view).refresh();
                    } else if (view instanceof ViewGroup) {
                        // Nested groups are searched too, so the photo view does not have to be a
                        // direct child of containerPreview.
                        accept((ViewGroup) view);
                    }
                }
            }
        }.accept(containerPreview);
    }

    /**
     * 枠アイコンを再設定します。
     *
     * @param appearanceFrame 枠アイコンを設定します。{@code true}=ありを選択、{@code false}=なしを選択します。
     */
    private void updateFrameButtons(final Boolean appearanceFrame) {
        // Every button is cleared first, so at most one stays selected; a null argument leaves
        // none selected.
        for(JButton button : frameButtons) {
            button.setSelected(false);
        }
        if(appearanceFrame != null) {
            if(appearanceFrame) {
                // indexOf turns the resource id into the array slot, which works because
                // frameButtons was filled in frameIds order.
                frameButtons[frameIds.indexOf(R.id.photo_frame_have)].setSelected(true);
            } else {
                frameButtons[frameIds.indexOf(R.id.photo_frame_none)].setSelected(true);
            }
        }
    }

    /**
     * 写真サイズアイコンを再設定します。
     *
     * @param appearanceSize 写真サイズ
     */
    private void updateSizeButtons(final ImageSize appearanceSize) {
        // Cleared first for the same reason as the frame buttons; a null size leaves no size
        // button selected.
        for(JButton button : sizeButtons) {
            button.setSelected(false);
        }
        if(appearanceSize != null) {
            // MEDIUM selects the button named middle; a value with no case here leaves every size
            // button cleared.
            switch(appearanceSize) {
                case MEDIUM:sizeButtons[sizeIds.indexOf(R.id.photo_size_middle)].setSelected(true);break;
                case LARGE:sizeButtons[sizeIds.indexOf(R.id.photo_size_large)].setSelected(true);break;
                case SMALL:sizeButtons[sizeIds.indexOf(R.id.photo_size_small)].setSelected(true);break;
            }
        }
    }

    /**
     * {@code content://}スキーマのURIをテンポラリファイルにコピーを作成します。
     *
     * @param uriString URI
     * @param context コンテキスト
     * @return コピーを作成したURI文字列
     */
    private static String copyContentUri(final String uriString, Context context) {
        // Any scheme other than content, such as file or http, is returned unchanged, so only
        // provider-backed images are copied.
        Uri uri = Uri.parse(uriString);
        if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
            return uriString;
        }
        // Every call overwrites the same cache file, so only one copied content image exists at a
        // time. onDestroy deletes it again by the same path.
        File tempImage = FileUtil.resolveFile(context.getCacheDir(), "quatefen/edit/temp/photo_edit_temp_content_copy");
        // The cache subdirectories may not exist yet on a first run, and writing the file needs
        // them.
        if(tempImage.getParentFile() != null && !tempImage.getParentFile().exists()) {
            tempImage.getParentFile().mkdirs();
        }
        try(InputStream is = context.getContentResolver().openInputStream(uri)) {
            FileUtil.writeStreamToFile(is, tempImage);
            return Uri.fromFile(tempImage).toString();
        } catch (IOException e) {
            // On IOException control falls through, and the caller keeps working with the original
            // content URI.
            e.printStackTrace();
        }
        // 失敗したら本来のURIを返却しそのまま動かす
        return uriString;
    }

    /**
     * 編集機能のボタンを無効化します。
     */
    private void disableActionButtons() {
        // Disables only cropping and the two rotate buttons; frame, size, save, delete and cancel
        // stay usable. onPhotoFileReady undoes exactly this set. The null checks let it run even
        // if those views are not bound.
        Button btn = btnTrimming;
        if(btn != null) {
            btn.setEnabled(false);
        }
        JButton[] buttons = rotateButtons;
        if(buttons != null) {
            for (Button button : buttons) {
                if(button != null) {
                    button.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key names as newInstance, so onCreateView can restore from either bundle
        // with matching code.
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode);
        if(calendarId != null) {
            outState.putParcelable("calendar_id", calendarId);
        }
        if(eventId != null) {
            outState.putLong("event_id", eventId);
        }
        if(contentId != null) {
            outState.putString("arg_content_id", contentId);
        }
        if(mimeType != null) {
            outState.putString("arg_mime_type", mimeType);
        }
        if(remoteUri != null) {
            outState.putString("arg_remote_uri", remoteUri);
        }
        if(remoteAccount != null) {
            outState.putString("arg_remote_account", remoteAccount);
        }
        if(localUri != null) {
            // Saves the current localUri, which may already be the copied content image or the
            // downloaded full image, so a recreated fragment does not repeat that work.
            outState.putString("arg_local_uri", localUri);
        }
        if(tempUri != null) {
            outState.putString("arg_temp_uri", tempUri);
        }
        if(appearanceFrame != null) {
            outState.putBoolean("arg_appearance_frame", appearanceFrame);
        }
        if(appearanceSize != null) {
            outState.putString("arg_appearance_size", appearanceSize.value());
        }
        // Once a download has finished this is false, so a recreated fragment does not start the
        // download again.
        outState.putBoolean("arg_is_reduced", isReduced);
        // Edit state exists only in saved state; the arguments never carry it, so a new fragment
        // always starts unedited.
        outState.putBoolean("arg_edit_photo", editPhoto);
        if(editMimeType != null) {
            outState.putString("arg_edit_mime_type", editMimeType);
        }
        if(editUri != null) {
            outState.putString("arg_edit_uri", editUri);
        }
    }

    @Override
    public IImageService getImageService() {
        // Delegates to the hosting activity. A null result makes the rotate and save tasks return
        // false without touching any files.
        Activity activity = getActivity();
        if(activity instanceof ImageServiceProvider) {
            return ((ImageServiceProvider)activity).getImageService();
        }
        return null;
    }

    @Override
    public IStorageService getStorageService() {
        // Same delegation for the storage service; when it returns null, RemoteFetchTask produces
        // no metadata and the download chain stops.
        Activity activity = getActivity();
        if(activity instanceof StorageServiceProvider) {
            return ((StorageServiceProvider)activity).getStorageService();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before any state is read, because updateFrameButtons, updateSizeButtons
        // and rebuildPreview below all use them.
        View view = inflater.inflate(R.layout.fragment_photo_edit, container, false);
        Bundle args = getArguments();

        btnSave = (JButton) view.findViewById(R.id.setting);
        btnDelete = (JButton) view.findViewById(R.id.delete);
        btnCancel = (JButton) view.findViewById(R.id.cancel);
        containerSetting = (TableLayout) view.findViewById(R.id.setting_container);
        containerPreview = (LinearLayout) view.findViewById(R.id.preview_container);
        btnTrimming = (JButton) view.findViewById(R.id.trimming);
        // Arrays sized from the id lists, so slot i always holds the button for entry i of the
        // matching list.
        frameButtons = new JButton[frameIds.size()];
        sizeButtons = new JButton[sizeIds.size()];
        rotateButtons = new JButton[rotateIds.size()];
        for(int i = 0; i < frameIds.size(); i++) {
            frameButtons[i] = (JButton) view.findViewById(frameIds.get(i));
        }
        for(int i = 0; i < sizeIds.size(); i++) {
            sizeButtons[i] = (JButton) view.findViewById(sizeIds.get(i));
        }
        for(int i = 0; i < rotateIds.size(); i++) {
            rotateButtons[i] = (JButton) view.findViewById(rotateIds.get(i));
        }

        // All buttons share this fragment's onClick, which routes by view id.
        btnSave.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnTrimming.setOnClickListener(this);
        for(JButton button : frameButtons) {
            button.setOnClickListener(this);
        }
        for(JButton button : sizeButtons) {
            button.setOnClickListener(this);
        }
        for(JButton button : rotateButtons) {
            button.setOnClickListener(this);
        }

        // Saved state wins over arguments because it also holds the edit fields and any replaced
        // localUri.
        if(savedInstanceState != null) {
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            calendarId = savedInstanceState.containsKey("calendar_id") ? (CalendarId) savedInstanceState.getParcelable("calendar_id") : null;
            eventId = savedInstanceState.containsKey("event_id") ? Long.valueOf(savedInstanceState.getLong("event_id")) : null;
            contentId = savedInstanceState.containsKey("arg_content_id") ? savedInstanceState.getString("arg_content_id") : null;
            mimeType = savedInstanceState.containsKey("arg_mime_type") ? savedInstanceState.getString("arg_mime_type") : null;
            remoteUri = savedInstanceState.containsKey("arg_remote_uri") ? savedInstanceState.getString("arg_remote_uri") : null;
            remoteAccount = savedInstanceState.containsKey("arg_remote_account") ? savedInstanceState.getString("arg_remote_account") : null;
            localUri = savedInstanceState.containsKey("arg_local_uri") ? savedInstanceState.getString("arg_local_uri") : null;
            tempUri = savedInstanceState.containsKey("arg_temp_uri") ? savedInstanceState.getString("arg_temp_uri") : null;
            appearanceFrame = savedInstanceState.containsKey("arg_appearance_frame") ? Boolean.valueOf(savedInstanceState.getBoolean("arg_appearance_frame")) : null;
            appearanceSize = savedInstanceState.containsKey("arg_appearance_size") ? ImageSize.valueOfSelf(savedInstanceState.getString("arg_appearance_size")) : null;
            // A missing key counts as reduced, which keeps cropping and rotation disabled instead
            // of editing a possibly reduced image.
            isReduced = savedInstanceState.containsKey("arg_is_reduced") ? savedInstanceState.getBoolean("arg_is_reduced") : true;
            // Edit state is only ever restored from saved state; it is never read from arguments.
            editPhoto = savedInstanceState.containsKey("arg_edit_photo") ? savedInstanceState.getBoolean("arg_edit_photo") : false;
            editMimeType = savedInstanceState.containsKey("arg_edit_mime_type") ? savedInstanceState.getString("arg_edit_mime_type") : null;
            editUri = savedInstanceState.containsKey("arg_edit_uri") ? savedInstanceState.getString("arg_edit_uri") : null;
        } else if(args != null) {
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            calendarId = args.containsKey("calendar_id") ? (CalendarId) args.getParcelable("calendar_id") : null;
            eventId = args.containsKey("event_id") ? Long.valueOf(args.getLong("event_id")) : null;
            contentId = args.containsKey("arg_content_id") ? args.getString("arg_content_id") : null;
            mimeType = args.containsKey("arg_mime_type") ? args.getString("arg_mime_type") : null;
            remoteUri = args.containsKey("arg_remote_uri") ? args.getString("arg_remote_uri") : null;
            remoteAccount = args.containsKey("arg_remote_account") ? args.getString("arg_remote_account") : null;
            localUri = args.containsKey("arg_local_uri") ? args.getString("arg_local_uri") : null;
            tempUri = args.containsKey("arg_temp_uri") ? args.getString("arg_temp_uri") : null;
            appearanceFrame = args.containsKey("arg_appearance_frame") ? Boolean.valueOf(args.getBoolean("arg_appearance_frame")) : null;
            appearanceSize = args.containsKey("arg_appearance_size") ? ImageSize.valueOfSelf(args.getString("arg_appearance_size")) : null;
            isReduced = args.containsKey("arg_is_reduced") ? args.getBoolean("arg_is_reduced") : true;
        }

        // Buttons first, then the preview; rebuildPreview also applies editUri after a restore.
        updateFrameButtons(appearanceFrame);
        updateSizeButtons(appearanceSize);
        rebuildPreview();

        if(isReduced) {
            // 縮小写真の場合は元画像を取得するまで編集不可
            disableActionButtons();
            // The download needs a valid calendar number, an event id, a content id and a remote
            // URI; if any is missing, editing stays disabled for the life of this view.
            if(calendarId != null && calendarId.isValid() && calendarId.number != null && eventId != null
                    && !TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(remoteUri)) {
                // A separate cache file from both the content copy and the edit output, so the
                // download cannot overwrite either of them.
                File file = getCopyTempFile(getActivity());
                if(!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // Removes any copy left from an earlier download, so the file that reaches
                // onPhotoFileReady can only be the one this download writes.
                file.delete();
                // The task holds the fragment weakly and calls back through onFileLoaded once the
                // full image has been copied into the file.
                new PhotoDownloadTask(this, calendarId.number, eventId, contentId, remoteUri, file).execute();
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same path that copyContentUri writes. getContext must still return a context at this
        // point.
        File file = FileUtil.resolveFile(getContext().getCacheDir(), "quatefen/edit/temp/photo_edit_temp_content_copy");
        // The copy is kept while localUri still refers to it; it is deleted once localUri has
        // moved to a download or to tempUri.
        if(file.exists() && !Uri.fromFile(file).toString().equals(localUri)) {
            file.delete();
        }
    }

    /**
     * テンポラリ写真ダウンロード・編集用取得タスク
     */
    class PhotoDownloadTask extends RemoteFetchTask {
        /**
         * Held separately from the base class's Fragment reference, so onFileLoaded can call
         * onPhotoFileReady without a cast.
         */
        private final WeakReference<PhotoEditFragment> fragmentRef;

        public PhotoDownloadTask(PhotoEditFragment fragment, Long calendarId, Long eventId, String contentId, String remoteUri, File targetFile) {
            super(fragment, calendarId, eventId, contentId, remoteUri, targetFile);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on the main thread, called from ForwardingFileTask.onPostExecute after the cached
         * image was copied into the target file.
         */
        @Override
        protected void onFileLoaded(File file) {
            PhotoEditFragment fragment = fragmentRef.get();
            // The weak reference lets the fragment be collected while the download runs. A missing
            // fragment, or one for which isDetached() is true, gets no callback.
            if(fragment == null || fragment.isDetached()) {
                return;
            }
            // Hands the copied full image to the fragment, which switches its preview and editing
            // to it.
            fragment.onPhotoFileReady(file);
        }
    }

    /**
     * 元画像の取得後に編集機能のボタンを有効化し、プレビューを更新します。
     */
    final void onPhotoFileReady(File file) {
        // A missing file leaves the buttons disabled and localUri unchanged.
        if(file == null || !file.exists()) {
            return;
        }
        // Re-enables exactly the buttons that disableActionButtons turned off.
        Button btn = btnTrimming;
        if(btn != null) {
            btn.setEnabled(true);
        }
        JButton[] buttons = rotateButtons;
        if(buttons != null) {
            for (Button button : buttons) {
                if(button != null) {
                    button.setEnabled(true);
                }
            }
        }
        // From here on, rotation, cropping and saving read the full image instead of the reduced
        // one.
        localUri = Uri.fromFile(file).toString();
        // Cleared so that onSaveInstanceState records the photo as complete and a restore does not
        // download it again.
        isReduced = false;
        // Shows the full image unless an edit already exists, since updatePreviews prefers
        // editUri.
        updatePreviews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 14 is the request code the trimming branch passes to startActivityForResult.
        if (requestCode == 14) {
            Bundle args = data == null ? null : data.getExtras();
            // A cancelled crop, or one with no extras, leaves the edit state as it was.
            if (resultCode == Activity.RESULT_OK && args != null) {
                editPhoto = true;
                // The crop activity is expected to return these two keys; editUri normally names
                // the edit temp file passed in as arg_result_uri.
                editMimeType = args.getString("arg_mime_type");
                editUri = args.getString("arg_result_uri");

                Activity act = getActivity();
                if (act != null) {
                    // The crop output always goes to the same edit temp path, so its cached bitmap
                    // is evicted; otherwise the preview could show the previous edit.
                    FileBitmapCache.getInstance().removeCache(act, ImageSource.LOCAL_FILE, new FileImageItem(editUri));
                }

                updatePreviews();
            }
        }
        // The superclass receives every result, whether or not this code handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A null view becomes -1, which matches no id list and no switch case, so nothing happens.
        final int id = v == null ? -1 : v.getId();
        // Routing is by membership in the id lists; only save, delete, cancel and trimming reach
        // the final switch.
        if (frameIds.contains(id) ) {
            final Boolean appearanceFrame;
            switch (id) {
                case R.id.photo_frame_have:
                    appearanceFrame = true;
                    break;
                case R.id.photo_frame_none:
                    appearanceFrame = false;
                    break;
                default:
                    // Only reached for an id in frameIds with no case above; it clears the frame
                    // choice.
                    appearanceFrame = null;
                    break;
            }
            // The field is updated before the buttons and preview, because updatePreviews reads
            // it.
            this.appearanceFrame = appearanceFrame;
            updateFrameButtons(this.appearanceFrame);
            updatePreviews();
        } else if(sizeIds.contains(id) ) {
            final ImageSize appearanceSize;
            switch (id) {
                case R.id.photo_size_large:
                    appearanceSize = ImageSize.LARGE;
                    break;
                case R.id.photo_size_middle:
                    appearanceSize = ImageSize.MEDIUM;
                    break;
                case R.id.photo_size_small:
                    appearanceSize = ImageSize.SMALL;
                    break;
                default:
                    appearanceSize = null;
                    break;
            }
            // Same update order as for the frame choice.
            this.appearanceSize = appearanceSize;
            updateSizeButtons(this.appearanceSize);
            updatePreviews();
        } else if(rotateIds.contains(id)) {
            // rotate_left passes 270 and rotate_right passes 90 to the image service.
            final int degree = id == R.id.rotate_left ? 270 : 90;

            // Rotation writes to the same edit temp file as cropping, so the newest edit always
            // replaces the previous one.
            final File outFile = getEditTempFile(getActivity());
            // Starts from the current edit when there is one, so rotations accumulate: a second
            // right rotation reads the first one's output.
            String uri = editUri != null ? editUri : localUri;
            // The service works on file paths, so the URI is reduced to its path; this relies on
            // localUri and editUri being file URIs.
            final String inFile = uri != null ? Uri.parse(uri).getPath() : uri;

            new DialogAsyncTask<String, Void, Boolean>(getActivity(), this) {
                @Override
                protected Boolean doInBackground(String... params) {
                    // No input path means no rotation and no state change.
                    if(params == null || params.length < 1) {
                        return false;
                    }

                    // The image service is reached through the fragment's ImageServiceProvider
                    // implementation, which in turn asks the activity.
                    Fragment fragment = getFragment();
                    if (!(fragment instanceof ImageServiceProvider)) {
                        return false;
                    }

                    IImageService service = ((ImageServiceProvider) fragment).getImageService();
                    if (service == null) {
                        return false;
                    }

                    try {
                        // On success the edit fields are written here on the background thread,
                        // before onPostExecute calls updatePreviews on the main thread.
                        boolean result = service.copyFile(params[0], outFile.getAbsolutePath(), degree, compressFormat.ordinal());
                        if (result) {
                            editPhoto = true;
                            editMimeType = PNG_MIME;
                            editUri = Uri.fromFile(outFile).toString();
                        }
                        return result;
                    } catch (RemoteException e) {
                        if (BuildConfigReader.DEBUG) {
                            Log.e(TAG, "Failed to rotate image.", e);
                        }
                    } finally {
                        // Evicts the cached bitmap for the output path whether or not the call
                        // succeeded, because that path is reused for every edit.
                        Activity act = getActivity();
                        if(act != null) {
                            FileBitmapCache.getInstance().removeCache(act, ImageSource.LOCAL_FILE, new FileImageItem(outFile));
                        }
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The preview is redrawn only after a successful rotation.
                    if (result != null && result) {
                        updatePreviews();
                    }
                }
            }.execute(inFile);

        } else {
            switch (id) {
                case R.id.setting: {
                    new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // Even with nothing to save, onPostExecute still reports to the
                            // listener, with the original MIME type and the current localUri.
                            if (!editPhoto) {
                                //編集していない場合は保存処理なし
                                return false;
                            }
                            // All four URIs are needed: local and edit as sources, temp as the
                            // destination.
                            if (editUri == null || editMimeType == null || localUri == null || tempUri == null) {
                                //URIが足りない場合は問答無用で処理中止
                                return false;
                            }
                            // The edit result is already the temp file with the original type, so
                            // there is nothing to write.
                            if (editUri.equals(tempUri) && editMimeType.equals(mimeType)) {
                                //一時ファイルのまま変化なし
                                return false;
                            }

                            Fragment fragment = getFragment();
                            if (!(fragment instanceof ImageServiceProvider)) {
                                return false;
                            }

                            IImageService service = ((ImageServiceProvider) fragment).getImageService();
                            if (service == null) {
                                return false;
                            }

                            // Built from URI paths, so these must be file URIs; a content URI that
                            // failed to copy has no usable path here.
                            File localFile = new File(Uri.parse(localUri).getPath());
                            File editFile = new File(Uri.parse(editUri).getPath());
                            File tempFile = new File(Uri.parse(tempUri).getPath());
                            // Both the original and the edited file must exist; a missing temp
                            // file is fine because it is created here.
                            if(!localFile.exists() || !editFile.exists()) {
                                //ファイルがなければ編集できない
                                return false;
                            }
                            // The destination directory may not exist yet.
                            if (!tempFile.getParentFile().exists()) {
                                tempFile.getParentFile().mkdirs();
                            }

                            try {
                                // A JPEG result gets the service call with the EXIF tag list on
                                // the edited file and is then copied byte for byte. Any other
                                // type, such as PNG after a rotation, first goes through
                                // checkCache into the temp file and then gets the same EXIF call
                                // there.
                                if (JPG_MIME.equals(editMimeType)) {
                                    // 出来上がったファイルが JPEG の場合は、そのままファイルコピーしてOK
                                    service.removeFiles(ExifConfig.exifTagsBase, localFile.getAbsolutePath(), editFile.getAbsolutePath());
                                    // 写真一時ファイルにコピー
                                    FileUtil.copyFile(editFile, tempFile);
                                } else {
                                    // 編集結果が JPEG でない場合は、一時ファイルにコピー
                                    if (!service.checkCache(editFile.getAbsolutePath(), tempFile.getAbsolutePath())) {
                                        // If the service cannot produce the temp file, the save
                                        // stops and the caller gets the original MIME type.
                                        return false;
                                    }
                                    service.removeFiles(ExifConfig.exifTagsBase, localFile.getAbsolutePath(), tempFile.getAbsolutePath());
                                    // Both branches end with a JPEG at tempUri; for example, a
                                    // rotated photo recorded as PNG_MIME leaves here recorded as
                                    // JPG_MIME.
                                    editMimeType = JPG_MIME;
                                }

                                //処理OK
                                localUri = tempUri;
                                // localUri now equals tempUri, and onPostExecute passes that to
                                // the listener.
                                return true;
                            } catch (RemoteException e) {
                                if (BuildConfigReader.DEBUG) {
                                    Log.e(TAG, "Failed to save image.", e);
                                }
                            } finally {
                                // Evicts cached bitmaps for all three paths whatever the outcome,
                                // so later previews reread the files from disk.
                                Activity act = getActivity();
                                if(act != null) {
                                    File[] cacheTarget = new File[] {localFile, editFile, tempFile};
                                    for(File file : cacheTarget) {
                                        FileBitmapCache.getInstance().removeCache(act, ImageSource.LOCAL_FILE, new FileImageItem(file));
                                    }
                                }
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            final Activity activity = getActivity();
                            // The edited MIME type is reported only on success; any false result,
                            // including no edit at all, reports the MIME type the fragment was
                            // opened with.
                            final String resultMimeType = result != null && result ? editMimeType : mimeType;

                            // The target fragment is tried before the activity; if neither
                            // implements the listener, an IllegalStateException is thrown on the
                            // main thread.
                            Fragment fragment = getTargetFragment();
                            if (fragment instanceof OnPhotoEditListener) {
                                ((OnPhotoEditListener) fragment).onEditResult(contentId, resultMimeType, remoteUri, localUri, appearanceFrame, appearanceSize);
                            } else if (activity instanceof OnPhotoEditListener) {
                                ((OnPhotoEditListener) activity).onEditResult(contentId, resultMimeType, remoteUri, localUri, appearanceFrame, appearanceSize);
                            } else {
                                throw new IllegalStateException("OnPhotoEditListener is not implemented in fragment or activity.");
                            }
                            // Dismissed only after the listener has received the result.
                            onDismiss(getDialog());
                        }
                    }.execute();
                    break;
                }
                case R.id.delete: {
                    // Delete only notifies the listener with the content id; this fragment does no
                    // file work for it.
                    final Activity activity = getActivity();

                    Fragment fragment = getTargetFragment();
                    if (fragment instanceof OnPhotoEditListener) {
                        ((OnPhotoEditListener) fragment).onDeleteRequested(contentId);
                    } else if (activity instanceof OnPhotoEditListener) {
                        ((OnPhotoEditListener) activity).onDeleteRequested(contentId);
                    } else {
                        // Same listener lookup order and failure as for save.
                        throw new IllegalStateException("OnPhotoEditListener is not implemented in fragment or activity.");
                    }
                    onDismiss(getDialog());
                    break;
                }
                case R.id.cancel:
                    // Cancel dismisses without notifying anyone, so edits stay only in the cache
                    // files.
                    onDismiss(getDialog());
                    break;
                case R.id.trimming: {
                    // The crop output goes to the shared edit temp file, which onActivityResult
                    // then reads back through arg_result_uri.
                    File outFile = getEditTempFile(getActivity());
                    // Cropping starts from the latest edit, and the MIME type follows the same
                    // choice, so a crop after a rotation sends PNG_MIME.
                    String srcUri = editUri != null ? editUri : localUri;
                    String mime = editMimeType != null ? editMimeType : mimeType;

                    // 加工画面起動
                    Intent intent = new Intent(getActivity(), PhotoCropActivity.class);
                    intent.putExtra("arg_source_uri", srcUri);
                    intent.putExtra("arg_mime_type", mime);
                    intent.putExtra("arg_result_uri", Uri.fromFile(outFile).toString());

                    // The matching request code is checked in onActivityResult.
                    startActivityForResult(intent, 14);
                    break;
                }
            }
        }
    }

    /**
     * テンポラリ編集ファイルを取得します。
     *
     * @param context コンテキスト
     * @return テンポラリ編集ファイル
     */
    private File getEditTempFile(Context context) {
        // One fixed cache path shared by crop and rotation output, so each edit overwrites the
        // last; callers evict its cached bitmap after writing it.
        return new File(context.getCacheDir(), "quatefen/edit/temp/photo_edit_temp");
    }

    /**
     * テンポラリ写真コピーファイルを取得します。
     *
     * @param context コンテキスト
     * @return テンポラリ写真コピーファイル
     */
    private File getCopyTempFile(Context context) {
        // The download destination, kept apart from the edit output and from the content copy
        // path.
        return new File(context.getCacheDir(), "quatefen/edit/temp/photo_edit_temp_2");
    }

    /**
     * ダウンロードタスク
     */
    abstract class RemoteFetchTask extends AsyncTask<Void, Void, Metadata> implements
            ImageLoader.DisplayListener,
            ImageLoader.FinishListener,
            ImageLoader.ChangeListener,
            ImageLoader.AbortListener
    {
        /**
         * Weak, so a running fetch does not keep the fragment alive; every callback checks it
         * before acting.
         */
        private final WeakReference<Fragment> fragmentRef;
        private final Long calendarId;
        private final Long eventId;
        private final String contentId;
        private final String remoteUri;
        private final File targetFile;

        public RemoteFetchTask(PhotoEditFragment fragment, Long calendarId, Long eventId, String contentId, String remoteUri, File targetFile) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.calendarId = calendarId;
            this.eventId = eventId;
            this.contentId = contentId;
            this.remoteUri = remoteUri;
            this.targetFile = targetFile;
        }

        @Override
        protected Metadata doInBackground(Void... voids) {
            // The storage service is taken from the fragment; without it the result is null and
            // onPostExecute stops.
            Fragment fragment = fragmentRef.get();
            if(!(fragment instanceof StorageServiceProvider)) {
                return null;
            }
            IStorageService service = ((StorageServiceProvider)fragment).getStorageService();
            if(service == null) {
                return null;
            }
            try {
                // Any exception from fetchRange is swallowed and becomes a null result, so a
                // failed fetch leaves editing disabled.
                Result result = service.fetchRange(calendarId, eventId, contentId);
                return result == null ? null : result.metadata;
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Metadata metadata) {
            super.onPostExecute(metadata);
            Fragment fragment = fragmentRef.get();
            // Nothing happens when the fragment is gone, detached, or no metadata came back.
            if(fragment == null || fragment.isDetached() || metadata == null) {
                return;
            }
            // The full image is loaded only when metadata says reduceImage is explicitly false; a
            // null or true flag ends the chain here.
            if(metadata.reduceImage != null && !metadata.reduceImage && !TextUtils.isEmpty(remoteUri)) {
                // This task is its own listener; only onLoadingFinished acts on the outcome.
                ImageLoader.getInstance().loadUri(Uri.parse(remoteUri), this);
            }
        }

        /**
         * Implemented by PhotoDownloadTask, and called from ForwardingFileTask once the file is in
         * place.
         */
        protected abstract void onFileLoaded(File file);

        /**
         * These callbacks are no-ops, so a failed, cancelled or aborted load simply leaves editing
         * disabled.
         */
        @Override
        public void onLoadingStarted(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onLoadingFailed(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onLoadingComplete(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onLoadingCancelled(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onLoadingDuplicated(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onLoadingAborted(ImageSource source, ImageItem imageItem) {}
        @Override
        public void onDetectedChange(ImageSource source, ImageItem imageItem) {}

        @Override
        public void onLoadingFinished(ImageSource source, ImageItem imageItem) {
            // Continues only if the loader left the image in the file cache, since the copy step
            // reads it from there.
            FileBitmapCache cache = FileBitmapCache.getInstance();
            if(!cache.hasFileCache(source, imageItem)) {
                return;
            }

            Fragment fragment = fragmentRef.get();
            // The fragment must still be attached, and its activity is needed as the context for
            // the copy task.
            if(fragment == null || fragment.isDetached()) {
                return;
            }
            Activity activity = fragment.getActivity();
            if(activity == null) {
                return;
            }

            // キャッシュからファイルに転送する
            new ForwardingFileTask(this, activity, source, imageItem, targetFile).execute();
        }

        /**
         * キャッシュからファイルに転送します。
         */
        private abstract class LocalFileTask extends AsyncTask<Void, Void, File> {
            /**
             * Weak so the copy does not keep the activity alive; a collected context makes
             * doInBackground return null.
             */
            private final WeakReference<Context> contextRef;
            private final ImageItem options;
            private final ImageSource source;
            private final File outputFile;

            public LocalFileTask(Context context, ImageSource source, ImageItem options, File outputFile) {
                this.contextRef = new WeakReference<>(context);
                this.source = source;
                this.options = options;
                this.outputFile = outputFile;
            }

            @Override
            protected File doInBackground(Void... voids) {
                Context context = contextRef.get();
                if(context == null) {
                    return null;
                }
                // Looks up the cached file for the loaded item; the result must exist and pass
                // isValidImage before it is copied.
                File file = FileBitmapCache.getInstance().getCachedFile(context, source, options, Bitmap.Config.ARGB_8888);
                if(file == null || !file.exists() || !ImageUtils.isValidImage(file)) {
                    return null;
                }
                // After a successful copy, the cached bitmap for the output path is evicted, so
                // the preview decodes the new file.
                if(FileUtil.copyFile(file, outputFile)) {
                    // キャッシュを削除
                    FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new FileImageItem(outputFile));
                    // 編集用
                    return outputFile;
                }
                // A failed copy returns null, and onPostExecute then delivers nothing.
                return null;
            }

            /**
             * Called on the main thread only when a copied file exists.
             */
            protected abstract void onFileCopied(File file);

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // Null or missing output ends the chain without a callback.
                if(file == null || !file.exists()) {
                    return;
                }
                onFileCopied(file);
            }
        }

        /**
         * LocalFileTaskの結果を転送します。
         */
        class ForwardingFileTask extends LocalFileTask {
            /**
             * Weak reference back to the fetch task that started this copy; if it has been
             * collected, the result is dropped.
             */
            private final WeakReference<RemoteFetchTask> taskRef;

            public ForwardingFileTask(RemoteFetchTask task, Context context, ImageSource source, ImageItem options, File outputFile) {
                super(context, source, options, outputFile);
                this.taskRef = new WeakReference<>(task);
            }

            @Override
            protected void onFileCopied(File file) {
                RemoteFetchTask task = taskRef.get();
                if(task == null) {
                    return;
                }
                // Completes the chain fetch, load, copy, onFileLoaded and finally
                // onPhotoFileReady.
                task.onFileLoaded(file);
            }
        }
    }

    /**
     * Single-method callback used by updatePreviews as an anonymous class, so that accept can call
     * itself recursively on nested view groups.
     */
    interface ValueConsumer<A> {
        void accept(A a);
    }
}
