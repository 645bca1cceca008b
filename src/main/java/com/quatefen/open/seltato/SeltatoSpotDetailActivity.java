/*
 * Shows one spot, taken from StampUtils rather than from the intent, as a themed list of the spot,
 * its summary, paged comments and nearby spots, with toolbar buttons to comment, open a map, stamp
 * and like. onCreate hands control to the DetailViews constructor, which builds the views, fills
 * the SeltatoListAdapter, starts the first comment fetch and sets the stamp and like buttons from
 * the spot's string flags. Comment paging is shared state: commentPageIndex picks a size from
 * commentPageSizes, and commentData carries the previous SyncResult2 into the next fetch. After a
 * comment is saved (request 15), refreshSpotInfo reloads the spot and restarts paging; after a
 * like, fetchSpotDetail only refreshes the counts. onDestroy cancels the singletons' work and sets
 * handler to null, which every asynchronous callback checks before it touches the screen.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import agreement.AppUtils;
import agreement.ContentViewBinder;
import app.analytics.FlurryTracker;
import app.astro.DialogHelper;
import app.astro.ViewScaler;
import api.model.Event;
import app.settings.ToolbarAction;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.events.CommentEditActivity;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * スポット詳細画面。
 */
public class SeltatoSpotDetailActivity extends FragmentActivity implements JAlertDialogFragment.ClickListener {

    /**
     * comment current page size
     */
    private static final int[] commentPageSizes = {3, 5, 10, 20, 30};

    /**
     * handler
     */
    private Handler handler;

    /**
     * The views.
     */
    private DetailViews views;

    /**
     * The item
     */
    private SeltatoListAdapter.ListItem detailItem;

    /**
     * Comment data
     */
    private SeltatoCommentSyncer.SyncResult2 commentData;

    /**
     * adapter
     */
    private SeltatoListAdapter adapter;

    /**
     * comment page index
     */
    private int commentPageIndex;

    /**
     * spot stamped
     */
    private boolean stamped;

    /**
     * spot stampable
     */
    private boolean stampable;

    /**
     * The liked
     */
    private boolean liked;

    /**
     * Builds the screen from the spot held by StampUtils. The state fields are reset first, and
     * the DetailViews constructor then overwrites liked, stamped and stampable from the spot. If
     * StampUtils holds no item, the activity finishes without building views, so adapter and views
     * stay null, and onDestroy's null checks cover that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StampUtils.setFlag(true);

        setContentView(R.layout.activity_sakachodetail);

        liked = false;
        stampable = false;
        stamped = false;
        commentPageIndex = 0;
        commentData = null;
        // The no-argument Handler binds to the looper of the thread that runs onCreate, the main
        // thread, so the callbacks below post their view updates through it. Setting it to null in
        // onDestroy marks the screen as gone.
        handler = new Handler();

        // 引数を取得
        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        // The item is passed through a static holder in StampUtils, not through extras. The
        // adapter's 12289 action fills that holder just before it starts a new instance of this
        // activity.
        detailItem = StampUtils.getStampResult();
        if (detailItem == null) {
            // No spot to show, so the screen closes at once and no analytics event is sent.
            finish();
        } else {
            this.views = new DetailViews(this);
            // The DetailViews constructor also writes the adapter field and the three state flags.
            // views itself is assigned only after the constructor returns.
            FlurryTracker.getInstance().sendEventWithKeyValues("seltato_detail_screen",
                new String[][]{{"title", detailItem.spot.title }});
        }
    }

    /**
     * Tears down in a fixed order: the like, stamp, comment and spot requests still pending are
     * cancelled through their singletons, and then the adapter, the item, the views and the
     * handler are dropped. Callbacks that arrive later find handler or adapter null and return
     * early.
     */
    @Override
    protected void onDestroy() {

        LikeManager.getInstance().cancel(this);

        StampFetcher.getInstance().cancelFetch();

        SeltatoCommentSyncer.getInstance().cancel();

        EventLoader.getInstance().stop(this);

        if (this.adapter != null) {
            this.adapter.release();
            // Posted runnables test adapter == null, so clearing this stops them from touching a
            // released adapter.
            this.adapter = null;
        }

        // loadComments returns early once this is null.
        this.detailItem = null;

        if (this.views != null) {
            this.views.release();
            this.views = null;
        }

        // Cleared last among the fields; each comment, like, stamp and spot callback checks it to
        // skip UI work after destruction.
        this.handler = null;
        super.onDestroy();
    }

    /**
     * Only forwards to super. The spot on screen is not reloaded when a new intent arrives.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request 15 is started by the comment button to open CommentEditActivity. When it returns
     * RESULT_OK, the spot and its comments are reloaded. Other request codes, including 11 from
     * the cloud settings screen, change nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 15:
                if (resultCode == RESULT_OK) {
                    refreshSpotInfo();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request 257 is set on the 'cloud sync required' dialogs shown by the comment, like and stamp
     * buttons when no account exists. Pressing any of the dialog's buttons opens
     * CloudSettingActivity. Error dialogs use -1 and fall through to default.
     */
    @Override
    public void onDialogClick(int requestCode, Bundle extras, DialogInterface dialog, int which) {
        switch (requestCode) {
            case 257:
                startActivityForResult(new Intent(this, CloudSettingActivity.class), 11);
                break;

            default:
                break;
        }
    }

    /**
     * Views of the detail screen
     */
    private class DetailViews {

        /**
         * Toolbar buttons
         */
        public JToolbarButton commentButton, stampEnableButton, stampDisableButton, likeEnableButton, likeDisableButton, mapButton;

        /**
         * The main container.
         */
        public LinearLayout mainContainer;

        /**
         * The bottom bar.
         */
        public LinearLayout bottomBar;

        /**
         * the header layout
         */
        public LinearLayout headerLayout;

        /**
         * the header text view
         */
        public TextView headerText;

        /**
         * Constructor
         */
        public DetailViews(FragmentActivity activity) {
            // Reads the spot's flags, applies theme colors and font to the header and bottom bar,
            // creates the adapter with its action listener, adds the fixed rows, starts the first
            // comment fetch, fills nearby spots from the cache and configures the toolbar buttons.
            // The scaler sizes all toolbar labels from the same 11.5 dip base.
            ViewScaler scaler = new ContentViewBinder();

            // スポットなら今の地点からスタンプ可能か確認 (no stamp while no location is known yet)
            stampable = StampUtils.getLastLocation() != null && StampUtils.isNearby(StampUtils.getLastLocation(), detailItem.spot);
            // The server sends stamp and like as strings. Only the exact text "true" counts, so
            // null, "TRUE" or "1" all give false.
            stamped = detailItem.spot.stamp != null && detailItem.spot.stamp.equals("true");
            liked = detailItem.spot.like != null && detailItem.spot.like.equals("true");

            // context
            final Context context = activity.getApplicationContext();

            // テーマカラー
            final ThemeController themeController = ThemeManager.getInstance().getController();
            ColorSet theme = themeController.getTheme();
            int containerColor = theme.title_color;
            int textColor = theme.back_color;
            // The header colors are applied to the bottom bar, the header layout and the header
            // text, so all three match the theme's header.
            int headerTextColor = theme.header_text_color;
            int headerBackGroundColor = theme.header_back_color;

            // フォント
            FontInfo dateFont = themeController.getFontSet();
            // titleFace stays null when the theme has no font set, and setTypeface then receives
            // null.
            Typeface titleFace = null;
            if (dateFont != null) {
                titleFace = themeController.getFontSet().getTextTypeface(context);
            }

            // コンテナ確保
            View mainView = activity.findViewById(R.id.main_container);
            mainContainer = (LinearLayout) mainView;
            bottomBar = (LinearLayout) activity.findViewById(R.id.sakachodetail_bottombar_parent);
            bottomBar.setBackgroundColor(headerBackGroundColor);

            headerLayout = (LinearLayout) activity.findViewById(R.id.sakachodetail_header_ll);
            headerLayout.setBackgroundColor(headerBackGroundColor);
            headerText = (TextView) activity.findViewById(R.id.sakachodetail_header_tv);
            headerText.setTextColor(headerTextColor);
            headerText.setBackgroundColor(headerBackGroundColor);
            headerText.setTypeface(titleFace);
            headerText.setText(detailItem.spot.title);

            // イメージの最大高を決める
            final Resources resources = context.getResources();
            int maxImageHeight = resources.getDimensionPixelSize(com.quatefen.agenda.R.dimen.seltato_detail_image_maxheight);

            // The adapter gets its own color set: text from title_color, container from
            // back_color, header from the header colors, and the same font lookup as the header.
            SeltatoListAdapter.ColorTheme atheme = new SeltatoListAdapter.ColorTheme();
            atheme.textColor = theme.title_color;
            atheme.containerColor = theme.back_color;
            atheme.headerTextColor = theme.header_text_color;
            atheme.headerBackground = theme.header_back_color;
            atheme.typeface = (themeController.getFontSet() != null) ?
                themeController.getFontSet().getTextTypeface(context) : null;

            // アダプタへデータを登録
            final ListView listview = (ListView) activity.findViewById(R.id.listview_sakachomain);
            // The backing list starts empty, with capacity for 100 rows. The listener dispatches
            // on the tapped row's numeric type and ignores types it does not list.
            adapter = new SeltatoListAdapter(context, listview,
                new ArrayList<SeltatoListAdapter.ListItem>(100),
                atheme, true, new SeltatoListAdapter.ItemActionListener() {
                @Override
                public void onItemAction(SeltatoListAdapter.ListItem item, int position) {
                    switch (item.type) {
                    case 12289:
                        // Opens the tapped nearby spot in a new detail screen.
                        Intent newitem = new Intent(context, SeltatoSpotDetailActivity.class);
                        // A start from the application context, which is not an Activity, needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        newitem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Must come before startActivity, because the new instance reads the item
                        // from StampUtils in onCreate.
                        StampUtils.setStampResult(item);
                        context.startActivity(newitem);
                        // Closes this screen so the new detail screen takes its place and does not
                        // stack on top of it.
                        finish();
                        break;

                    case 4097:
                    case 8193:
                        // Open the linked URL
                        if ((item.avatarUrl == null) || (item.avatarUrl.isEmpty())) {
                            break;
                        }
                        Uri uri = Uri.parse(item.avatarUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;

                    case 4098:
                        // These three types only ask the adapter to mark the row of the same type
                        // as loading. No fetch is started here.
                        adapter.markLoadingItem(4098);
                        break;

                    case 8194:
                        adapter.markLoadingItem(8194);
                        break;

                    case 12290:
                        adapter.markLoadingItem(12290);
                        break;

                    case 16386:
                        // Fetches the next, larger page of comments.
                        loadComments();
                        break;

                    case 16385:
                        // 詳細画面を出す
                        final Intent newcomment = new Intent(context, SeltatoSpotCommentActivity.class);
                        newcomment.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Passes the tapped comment to SeltatoSpotCommentActivity through
                        // StampUtils. The first field joins dateText and subtitle with one space;
                        // for example, dateText "2/3" and subtitle "Taro" give "2/3 Taro".
                        StampUtils.StampInfo stampinfo = new StampUtils.StampInfo(
                            item.dateText + " " + item.subtitle, item.title, item.imageUrl, item.avatarUrl);
                        StampUtils.setStampInfo(stampinfo);
                        context.startActivity(newcomment);
                        break;

                    default:
                        break;
                    }
                }
            });
            listview.setAdapter(adapter);

            // 各項目を設定する
            List<SeltatoListAdapter.ListItem> items = new ArrayList<SeltatoListAdapter.ListItem>();

            // Six rows are added in this order: the spot row, the summary (type 8193), the comment
            // heading, a 16387 row, the spot heading and a 12291 row. The comment and nearby spot
            // calls that follow act on this content.
            items.add(new SeltatoListAdapter.ListItem(detailItem.spot, false));
            items.add(new SeltatoListAdapter.ListItem(8193,
                detailItem.spot.summary, null, null, null, -1, false));

            items.add(new SeltatoListAdapter.ListItem(16384,
                getString(R.string.seltato_detail_comment), null, null, null, -1, false));
            items.add(new SeltatoListAdapter.ListItem(16387, null, null, null, null, -1, false));

            items.add(new SeltatoListAdapter.ListItem(12288,
                getString(R.string.seltato_detail_spot), null, null, null, 0, false));
            items.add(new SeltatoListAdapter.ListItem(12291, null, null, null, null, -1, false));

            adapter.addItems(items);

            // Runs after the adapter field is set, because its callbacks use adapter and not
            // views, which is still null at this point.
            loadInitialComments();

            // 周辺スポットを取得して埋める
            EventLoader.FetchResult result = StampUtils.getCache();
            // Nearby spots come from the StampUtils cache. With results, they are shown while this
            // spot stays selected; with a null or empty cache, the spot rows are cleared.
            if ((result != null) && (result.events != null) && !result.events.isEmpty()) {
                adapter.setSpotsKeepingSelection(result, detailItem);
            } else {
                adapter.clearSpots();
            }

            // Comment button
            commentButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_comment_button);
            commentButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_comment,
                R.drawable.seltato_icon_comment_bottom)
                .setVisible(true));
            // scaleSize adjusts the 11.5 dip base. The same value is used for all six toolbar
            // buttons so their labels match.
            commentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            commentButton.onChanged2(themeController);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryTracker.getInstance().sendEvent("seltato_comment_button_click");
                    // The helper shows its own network error and returns false, so this only needs
                    // to stop.
                    if (!AppUtils.checkNetworkOrShowError(SeltatoSpotDetailActivity.this)) {
                        return;
                    }
                    // アカウントが無い場合はダイアログを出す
                    if (!QuatefenApplication.getInstance().hasAccount()) {
                        // Without an account, a dialog with request code 257 is shown, and
                        // onDialogClick turns a click into the cloud settings screen.
                        JAlertDialogFragment.Builder fragmentBuilder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.quatefen_cloud)
                            .setMessage(R.string.comment__error_cloud_sync_require)
                            .setPositiveButton(R.string.ok);
                        JAlertDialogFragment f = JAlertDialogFragment.newInstance(null,
                            257, fragmentBuilder);
                        DialogHelper.showDialog(SeltatoSpotDetailActivity.this, f);
                        return;
                    }

                    // コメント書き込みダイアログを出す
                    if (detailItem.spot.id == null) {
                        // With no spot id there is nothing to attach a comment to, so the tap is
                        // ignored silently.
                        return;
                    }

                    // The editor receives a fixed calendar_sync_id and the spot id as
                    // event_sync_id.
                    final Intent newcomment = new Intent(context, CommentEditActivity.class);
                    newcomment.putExtra("calendar_sync_id",
                        "58b66696e4b050c3f7426332");
                    newcomment.putExtra("event_sync_id",
                        detailItem.spot.id);
                    // Called on the activity so the result returns to onActivityResult under
                    // request 15.
                    startActivityForResult(newcomment, 15);
                }
            });

            // Map button
            mapButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_map_button);
            mapButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_map,
                R.drawable.seltato_icon_map_bottom)
                .setVisible(true));
            mapButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            mapButton.onChanged2(themeController);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryTracker.getInstance().sendEvent("seltato_map_button_click");
                    if (!AppUtils.checkNetworkOrShowError(SeltatoSpotDetailActivity.this)) {
                        return;
                    }
                    // Builds a geo URI with the coordinates and the title in parentheses. For
                    // example, latitude 35.0, longitude 139.0 and title "Park" give
                    // "geo:0,0?q=35.0,139.0(Park)".
                    Uri mapUri = Uri.parse("geo:0,0?q=" + detailItem.spot.geolocation.latitude + ","
                        + detailItem.spot.geolocation.longitude + "(" + detailItem.spot.title + ")");
                    Intent mapintent = new Intent(Intent.ACTION_VIEW, mapUri);
                    // Restricted to the Google Maps package. When resolveActivity finds no
                    // activity for it, a long toast is shown instead.
                    mapintent.setPackage("com.google.android.apps.maps");
                    if (mapintent.resolveActivity(context.getPackageManager()) != null) {
                        mapintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mapintent);
                    } else {
                        Toast.makeText(context, getString(R.string.seltato_detail_no_mapapp),
                            Toast.LENGTH_LONG /* duration */).show();
                    }
                }
            });

            // Stamp button
            stampEnableButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_stamp_enable);
            // The stamp and like features each use two buttons: the 'enable' one with the full
            // icon for the done state, and the 'disable' one with the faint icon to start the
            // action. updateStampButton and updateLikeButton show at most one of each pair.
            stampEnableButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_stamp_fin,
                R.drawable.seltato_icon_stanp_bottom)
                .setVisible(true));
            stampEnableButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            stampEnableButton.onChanged2(themeController);

            stampDisableButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_stamp_disable);
            stampDisableButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_stamp,
                R.drawable.seltato_icon_stanp_usu_bottom)
                .setVisible(true));
            stampDisableButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            stampDisableButton.onChanged2(themeController);

            // Uses stamped and stampable, which were set at the top of this constructor.
            updateStampButton();

            // Like button
            likeEnableButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_iine_enable);
            likeEnableButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_like,
                R.drawable.seltato_icon_iine_bottom)
                .setVisible(true));
            likeEnableButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            likeEnableButton.onChanged2(themeController);

            likeDisableButton = (JToolbarButton) activity.findViewById(R.id.seltato_spotdetail_iine_disable);
            likeDisableButton.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
                R.string.toolbar_like,
                R.drawable.seltato_icon_iine_usu_bottom)
                .setVisible(true));
            likeDisableButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
            likeDisableButton.onChanged2(themeController);

            updateLikeButton();
        }

        /**
         * Updates the like buttons
         */
        public void updateLikeButton() {
            // liked shows the enable button with its click listener removed, so a liked spot
            // cannot be liked again. Otherwise the disable button gets a fresh listener that runs
            // the like request. Each call builds a new listener with its own busy flag.
            if (liked) {
                likeDisableButton.setVisibility(View.GONE);
                likeEnableButton.setVisibility(View.VISIBLE);
                likeEnableButton.setOnClickListener(null);
            } else {
                likeEnableButton.setVisibility(View.GONE);
                likeDisableButton.setVisibility(View.VISIBLE);
                likeDisableButton.setOnClickListener(new View.OnClickListener() {
                    // Blocks repeated taps while a request is running. Every exit path below sets
                    // it back to false, except a like result after the handler is gone.
                    private boolean busy;

                    @Override
                    public void onClick(View v) {
                        if (busy) {
                            return;
                        }
                        busy = true;
                        FlurryTracker.getInstance().sendEvent("seltato_like_button_click");
                        if (!AppUtils.checkNetworkOrShowError(SeltatoSpotDetailActivity.this)) {
                            busy = false;
                            return;
                        }
                        // アカウントが無い場合はダイアログを出す
                        if (!QuatefenApplication.getInstance().hasAccount()) {
                            JAlertDialogFragment.Builder fragmentBuilder = new JAlertDialogFragment.Builder()
                                .setTitle(R.string.quatefen_cloud)
                                .setMessage(R.string.like__error_cloud_sync_require)
                                .setPositiveButton(R.string.ok);
                            JAlertDialogFragment f = JAlertDialogFragment.newInstance(null,
                                257, fragmentBuilder);
                            DialogHelper.showDialog(SeltatoSpotDetailActivity.this, f);
                            busy = false;
                            return;
                        }

                        // いいね処理
                        LikeManager.getInstance().like(getApplicationContext(), detailItem.spot, new LikeManager.LikeResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // After onDestroy the handler is null and the result is dropped
                                // without changing the screen.
                                if (handler == null) {
                                    return;
                                }
                                // Set before the post, so updateLikeButton in the runnable
                                // switches to the enable button.
                                liked = true;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // リフレッシュ
                                        fetchSpotDetail(null);
                                        updateLikeButton();

                                        busy = false;
                                    }
                                });
                            }
                            @Override
                            public void onFailure(int errcode, String message) {
                                // The error dialog uses request code -1, which onDialogClick
                                // ignores.
                                JAlertDialogFragment.Builder fragmentBuilder = new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.failed_to_connect)
                                    .setPositiveButton(R.string.ok);
                                JAlertDialogFragment f = JAlertDialogFragment.newInstance(null, -1, fragmentBuilder);
                                DialogHelper.showDialog(SeltatoSpotDetailActivity.this, f);

                                busy = false;
                            }
                        });
                    }
                });
            }
        }

        /**
         * Updates the stamp buttons
         */
        public void updateStampButton() {
            // Three states: stamped shows the enable button with no listener; not stamped but near
            // enough shows the disable button with a stamping listener; neither case hides both
            // and clears both listeners.
            if (stamped) {
                stampDisableButton.setVisibility(View.GONE);
                stampEnableButton.setVisibility(View.VISIBLE);
                stampEnableButton.setOnClickListener(null);
            } else {
                if (stampable) {
                    stampEnableButton.setVisibility(View.GONE);
                    stampDisableButton.setVisibility(View.VISIBLE);
                    stampDisableButton.setOnClickListener(new View.OnClickListener() {
                        // Stops repeated taps while a stamp request is running. It is reset on
                        // every path except a success that arrives after the handler is gone.
                        private boolean busy;

                        @Override
                        public void onClick(View v) {
                            if (busy) {
                                return;
                            }
                            busy = true;

                            FlurryTracker.getInstance().sendEvent("seltato_stamp_button_click");

                            if (!AppUtils.checkNetworkOrShowError(SeltatoSpotDetailActivity.this)) {
                                busy = false;
                                return;
                            }
                            // アカウントが無い場合はダイアログを出す
                            if (!QuatefenApplication.getInstance().hasAccount()) {
                                JAlertDialogFragment.Builder fragmentBuilder = new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.quatefen_cloud)
                                    .setMessage(R.string.stamp__error_cloud_sync_require)
                                    .setPositiveButton(R.string.ok);
                                JAlertDialogFragment f = JAlertDialogFragment.newInstance(null,
                                    257, fragmentBuilder);
                                DialogHelper.showDialog(SeltatoSpotDetailActivity.this, f);
                                busy = false;
                                return;
                            }

                            // 登録処理
                            StampFetcher.getInstance().fetchStamp(getApplicationContext(),
                                detailItem.spot, new StampFetcher.StampListener() {
                                    @Override
                                    public void onFailed(int code, String errorMessage) {
                                        // エラー
                                        JAlertDialogFragment.Builder fragmentBuilder = new JAlertDialogFragment.Builder()
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.failed_to_connect)
                                            .setPositiveButton(R.string.ok);
                                        // The error dialog uses request code -1, which
                                        // onDialogClick ignores.
                                        JAlertDialogFragment f = JAlertDialogFragment.newInstance(null, -1, fragmentBuilder);
                                        DialogHelper.showDialog(SeltatoSpotDetailActivity.this, f);
                                        busy = false;
                                    }

                                    @Override
                                    public void onSucceeded(boolean added) {
                                        // After onDestroy the handler is null, and neither the
                                        // flag nor the spot is changed.
                                        if (handler == null) {
                                            return;
                                        }

                                        // 成功
                                        stamped = true;
                                        // Keeps the spot's own string in step with the flag, in
                                        // the same "true" form the constructor reads.
                                        detailItem.spot.stamp = "true";

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // With stamped now true, this shows the enable
                                                // button and removes its listener.
                                                updateStampButton();
                                                busy = false;
                                            }
                                        });
                                    }
                                });
                        }
                    });
                } else {
                    // Not stamped and not close enough, or location unknown: no stamp control is
                    // offered.
                    stampEnableButton.setVisibility(View.GONE);
                    stampDisableButton.setVisibility(View.GONE);
                    stampEnableButton.setOnClickListener(null);
                    stampDisableButton.setOnClickListener(null);
                }
            }
        }

        /**
         * 更新後のスポットを反映
         */
        public void applyUpdatedSpot(EventLoader.FetchResult spot) {
            // Searches the fetched events for the first one whose id equals the current spot's id,
            // makes it the shown spot and passes its comment and like counts to the adapter. With
            // no match nothing changes. Each event's id must be non-null, because equals is called
            // on it.
            for (Event e : spot.events) {
                if (e.id.equals(detailItem.spot.id)) {
                    detailItem.spot = e;
                    adapter.updateCounts(e.commentCount, e.likeCount);
                    break;
                }
            }
        }

        /**
         * 解放する
         */
        public void release() {
        }
    }

    /**
     * Loads the first page of comments
     */
    private void loadInitialComments() {

        // Fetches the first page, commentPageSizes[0] = 3 comments, with no previous result. A
        // failure clears the comment rows. A success stores the result for paging and posts
        // setComments with the spot's total comment count.
        SeltatoCommentSyncer.getInstance().fetch(this,
            detailItem.spot.id, commentPageSizes[0], null, new SeltatoCommentSyncer.SyncCallback() {
                @Override
                public void onFailure(Context context, int errcode, String message) {
                    // failed
                    Log.e("SeltatoSDAct", "SeltatoEventReaderSingleton failed. errcode:" + errcode
                        + " msg:" + message);
                    // A failure after onDestroy is dropped. Inside the runnable, adapter is
                    // checked again because it may be released between post and run.
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter == null) {
                                return;
                            }
                            adapter.clearComments();
                        }
                    });
                }
                @Override
                public void onSuccess(Context context, SeltatoCommentSyncer.SyncResult2
                        syncResult) {
                    Log.e("SeltatoSDAct", "SeltatoEventReaderSingleton success.");
                    if (handler == null) {
                        return;
                    }
                    // Stored before the post, so a following loadComments continues from this
                    // result even if the runnable has not yet run.
                    commentData = syncResult;

                    final SeltatoCommentSyncer.SyncResult2 result =  syncResult;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter == null) {
                                return;
                            }
                            adapter.setComments(result, detailItem.spot.commentCount);
                        }
                    });
                }
            });
    }

    /**
     * load comments
     */
    private void loadComments() {

        // Returns when the screen has been destroyed or was never built.
        if (detailItem == null) {
            return;
        }

        // 置き換え
        adapter.replaceMoreButton();
        // Incremented before the size lookup, so successive 'more' taps fetch 5, 10, 20 and 30
        // comments, and 30 after that.
        commentPageIndex++;

        // コメント読み込み
        SeltatoCommentSyncer.getInstance().fetch(this,
            detailItem.spot.id, currentCommentPageSize(), commentData, new SeltatoCommentSyncer.SyncCallback() {
                @Override
                public void onFailure(Context context, int errcode, String message) {
                    // failed
                    Log.e("SeltatoSDAct", "SeltatoEventReaderSingleton failed. errcode:" + errcode
                        + " msg:" + message);
                    if (adapter == null) {
                        return;
                    }
                    adapter.removeCommentPlaceholder();
                }
                @Override
                public void onSuccess(Context context, SeltatoCommentSyncer.SyncResult2
                        syncResult) {
                    Log.e("SeltatoSDAct", "SeltatoEventReaderSingleton success.");
                    if (adapter == null) {
                        return;
                    }
                    // Saved for the next page. Unlike loadInitialComments, the adapter is updated
                    // directly inside the callback, without going through the handler.
                    commentData = syncResult;

                    final SeltatoCommentSyncer.SyncResult2 result =  syncResult;
                    adapter.appendComments(result, detailItem.spot.commentCount);
                }
            });
    }

    /**
     * Return current available comment page size.
     * @return  the comment page size
     */
    public int currentCommentPageSize() {
        // Clamps the index to the last entry. With sizes {3, 5, 10, 20, 30}, index 0 gives 3,
        // index 4 gives 30, and index 7 also gives 30.
        return (commentPageIndex < commentPageSizes.length) ? commentPageSizes[commentPageIndex] : commentPageSizes[commentPageSizes.length - 1];
    }

    /**
     * fetch spot detail
     */
    private void fetchSpotDetail(final EventLoader.FetchCallback callback) {

        // Reloads this spot by id. An error is forwarded to the optional callback. A success
        // restores stamp state through StampUtils, replaces detailItem with a new item for the
        // event, calls the callback, and then posts applyUpdatedSpot to refresh the counts.
        EventLoader.getInstance().fetchOne(this,
            detailItem.spot.id, new EventLoader.FetchCallback() {
                @Override
                public void onError(Context context, int errcode, String message) {
                    if (handler == null) {
                        return;
                    }
                    if (callback != null) {
                        callback.onError(context, errcode, message);
                    }
                }

                @Override
                public void onSuccess(Context context, final EventLoader.FetchResult result) {
                    if (handler == null) {
                        return;
                    }

                    // The success result must contain at least one event, because the first one is
                    // taken as this spot.
                    final Event theEvent = result.events.get(0);

                    // スタンプ関連の処理情報を復元
                    StampUtils.replaceStamp(theEvent);

                    detailItem = new SeltatoListAdapter.ListItem(theEvent, true);

                    // The callback runs before the count update is posted, so refreshSpotInfo
                    // queues its comment reload after the reload of this spot.
                    if (callback != null) {
                        callback.onSuccess(context, result);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity may be destroyed between the post
                            // and the run, and views is released then.
                            if (handler == null) {
                                return;
                            }
                            views.applyUpdatedSpot(result);
                        }
                    });
                }
            });
    }

    /**
     * スポット情報をリフレッシュする
     */
    private void refreshSpotInfo() {

        // Load event from server
        if (detailItem != null) {
            // Reloads the spot and then restarts comment paging. The reset runs whether the reload
            // succeeds or fails, so a newly written comment is fetched in either case.
            fetchSpotDetail(new EventLoader.FetchCallback() {
                @Override
                public void onError(Context context, int errcode, String message) {
                    if (handler == null) {
                        return;
                    }
                    refreshViews();
                }

                @Override
                public void onSuccess(Context context, final EventLoader.FetchResult fetchResult) {
                    if (handler == null) {
                        return;
                    }
                    refreshViews();
                }

                private void refreshViews() {
                    // Back main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // リフレッシュ
                            if (adapter == null) {
                                return;
                            }
                            // Reverses the paging: the loaded pages are collapsed, the index
                            // returns to 0 so the next page size is 5 again, and commentData is
                            // cleared so the first page is fetched from the start.
                            adapter.collapseComments();
                            commentPageIndex = 0;
                            commentData = null;
                            loadInitialComments();
                        }
                    });
                }
            });
        }
    }
}
