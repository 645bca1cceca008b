/*
 * Shows one notification as a dialog: its message, an optional banner and icon, and an optional
 * action button. The notification arrives as a parcelable in the arguments, or it is looked up by
 * id in the local content provider on a background task; both paths end in showNotification.
 * Showing it writes a dismissed status back to the provider and, on the first showing only,
 * broadcasts a list-refresh intent. Title, id, notification and the refresh flag are saved across
 * recreation. The action button dispatches on the link type to a URL, a calendar event, a market
 * product or a market group.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.AppUtils;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import calendar.model.ReminderState;
import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenContract.Notification;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import types2.LinkType;
import types2.MarketListType;

/**
 * お知らせ詳細画面を表示する。
 */
public class NotificationDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = NotificationDetailFragment.class.getSimpleName();

    private FitImageView bannerView;
    private UniversalImageView iconView;
    private JTextView textView;
    private JButton actionButton;

    /** タイトル */
    private String title;

    /** Notification ID */
    private String notificationId;
    /**
     * The notification on screen. It is set from saved state, the "data" argument or a finished
     * load, and it is read by markDismissed and the action button handler.
     */
    private ViewMarketNotification notification;
    /**
     * Starts true and is cleared after the first refresh broadcast. It is saved under
     * "arg_refresh_list" so that a recreated fragment does not broadcast again.
     */
    private boolean shouldRefresh = true;

    /**
     * お知らせを閲覧済みにする。
     */
    private void markDismissed() {
        // Builds a one-row batch that sets the status to DISMISSED on the row whose id is
        // this.notification.id, then applies it through the content resolver. It reads the field,
        // not a parameter; both callers of showNotification pass that same field, so it is set by
        // then.
        DataGateway batch = DaoManager.newBatchBuilder();
        Notification notification = new Notification();
        notification.status = ReminderState.DISMISSED.value();
        batch.setFlagById(notification, true, this.notification.id);
        batch.applyBatch(getActivity().getContentResolver(), QuatefenContract.authority);
    }

    /**
     * 指定した親フラグメントに親子関係にあるフラグメントを返す。
     * @param parentFragment 親となるフラグメント
     * @param tag タイトル
     * @return フラグメント
     */
    public static NotificationDetailFragment newInstance(Fragment parentFragment, String tag, ViewMarketNotification notification) {
        // The title goes under "title" and the notification under "data". With "data" present,
        // onCreateView shows the notification directly and no database load runs.
        Bundle args = new Bundle();
        args.putString("title", tag);
        args.putParcelable("data", notification);
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        // Without a parent, no target fragment is set.
        if(parentFragment != null) {
            fragment.setTargetFragment(parentFragment, 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 親子関係のないフラグメントを返す。
     * @param tag タイトル
     * @return フラグメント
     */
    public static NotificationDetailFragment newInstanceForIdWithoutParent(String tag, String id) {
        // Passes a null parent, so the fragment gets no target fragment.
        return newInstanceForId(null, tag, id);
    }

    /**
     * 指定した親フラグメントに親子関係にあるフラグメントを返す。
     * @param parentFragment 親となるフラグメント
     * @param tag タイトル
     * @param id Notification ID
     * @return フラグメント
     */
    public static NotificationDetailFragment newInstanceForId(Fragment parentFragment, String tag, String id) {
        Bundle args = new Bundle();
        args.putString("title", tag);
        // A null id leaves the "id" key out. onCreateView then has neither a notification nor an
        // id, so the load returns null and onPostExecute dismisses the dialog.
        if(id != null) {
            args.putString("id", id);
        }
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        if(parentFragment != null) {
            fragment.setTargetFragment(parentFragment, 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notification IDを元に内部DBからお知らせデータを読み込む。
     * @param notificationId Notification ID
     */
    private void loadNotification(final String notificationId) {
        // doInBackground runs the query with the id passed to execute. onPostExecute applies the
        // result to the field and the views.
        new DialogAsyncTask<String, Void, ViewMarketNotification>(getActivity(), this) {
            @Override
            protected ViewMarketNotification doInBackground(String... params) {
                String id = params[0];
                if(id != null) {
                    NotificationDao dao = (NotificationDao) DaoManager.getDao(Notification.class);
                    // Matches the given id against the _sync_id column. Only the first matching
                    // row is turned into a ViewMarketNotification.
                    TypedCursor<Notification> cursor = dao.queryTypedContext(getActivity(), dao.defaultUri(),
                            "_sync_id=?", new String[]{id}, null);
                    try {
                        if (cursor != null && cursor.moveToNext()) {
                            ViewMarketNotification entity = new ViewMarketNotification();
                            entity.fromNotification(cursor.readEntity());
                            return entity;
                        }
                    }
                    finally {
                        // Runs on the early return above as well, so the cursor is closed whether
                        // or not a row was read.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Null when no id was given or no row matched.
                return null;
            }

            @Override
            protected void onPostExecute(ViewMarketNotification viewMarketNotification) {
                super.onPostExecute(viewMarketNotification);
                // A null result keeps any notification already held. The dialog dismisses itself
                // only when nothing is held at all.
                if(viewMarketNotification != null) {
                    NotificationDetailFragment.this.notification = viewMarketNotification;
                }
                if(NotificationDetailFragment.this.notification != null) {
                    showNotification(NotificationDetailFragment.this.notification);
                } else {
                    onDismiss(getDialog());
                }
            }
        }.execute(notificationId);
    }

    /**
     * 画面状態を更新する。
     * @param notification お知らせ
     */
    private void showNotification(ViewMarketNotification notification) {
        // A null notification only hides the action button. Nothing is marked dismissed and
        // nothing is broadcast.
        if(notification != null) {
            // TextView
            textView.setText(notification.message);

            // BannerView
            if(TextUtils.isEmpty(notification.bannerUrl)) {
                // Hidden when the banner URL is null or empty. Otherwise the parsed URI is handed
                // to the banner view.
                bannerView.setVisibility(View.GONE);
            } else {
                Uri iconUri = Uri.parse(notification.bannerUrl);
                bannerView.setImageURI(iconUri);
            }

            // IconView
            if(TextUtils.isEmpty(notification.iconUrl)) {
                iconView.setVisibility(View.GONE);
            } else {
                Uri iconUri = Uri.parse(notification.iconUrl);
                // The icon is made visible explicitly before its image is set.
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageURI(iconUri);
            }

            ViewMarketNotification.ViewAction action = notification.action;
            // The button stays only when the action has a type, the action has a non-empty value,
            // and the notification has a non-empty caption. Its label is the caption of the held
            // notification.
            if (action == null || action.type == null || TextUtils.isEmpty(action.value) || TextUtils.isEmpty(notification.caption)) {
                actionButton.setVisibility(View.GONE);
            } else {
                this.actionButton.setText(this.notification.caption);
                this.actionButton.setOnClickListener(this);
            }

            // Marked dismissed on every showing, including a re-show after recreation. The
            // broadcast goes out once per fragment because the flag is saved and restored.
            markDismissed();
            if(shouldRefresh) {
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.MARKET_NOTIFICATION_REFRESH"));
                shouldRefresh = false;
            }
        } else {
            // Hide action button.
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror the arguments so that onCreateView reads both sources the same way. An empty
        // title is not saved and so restores as null.
        if(!TextUtils.isEmpty(title)) {
            outState.putString("title", title);
        }
        if(this.notificationId != null) {
            outState.putString("id", this.notificationId);
        }
        if(this.notification != null) {
            outState.putParcelable("data", this.notification);
        }
        // Always written, so a restore never falls back to the default of true.
        outState.putBoolean("arg_refresh_list", shouldRefresh);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tells the host activity when it implements DismissListener. The close button reaches
        // this path, while the OK button does not.
        super.onCancel(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DismissListener) {
            ((DismissListener)activity).onDismissed();
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch(v==null ? -1 : v.getId()) {
            case R.id.ok:
                // OK
                onDismiss(getDialog());
                break;
            case R.id.close:
                // Close
                onCancel(getDialog());
                // Close first reports the cancel, then dismisses like OK.
                onDismiss(getDialog());
                break;
            case R.id.action:
                if (notification != null) {
                    ViewMarketNotification.ViewAction action = notification.action;
                    // With no action or an empty value, the click does nothing.
                    if (action == null || TextUtils.isEmpty(action.value)) {
                    } else if (LinkType.URL.equals(notification.action.type)) {
                        // Returning here instead of breaking has the same effect, since nothing
                        // follows the switch.
                        if(!AppUtils.checkNetworkOrShowError(getActivity())) {
                            return;
                        }
                        String url = notification.action.value;
                        if(!TextUtils.isEmpty(url)) {
                            // When launchUri reports failure, an error alert is shown with the URL
                            // in its message.
                            if(!AppUtils.launchUri(getActivity(), url)) {
                                // 開けなければエラーダイアログ
                                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1,
                                        new JAlertDialogFragment.Builder()
                                                .setTitle(R.string.error)
                                                .setMessage(getActivity().getString(R.string.events__error_link_display_failed, url))
                                                .setPositiveButton(R.string.ok)
                                );
                                DialogHelper.showDialog(getActivity(), dialog);
                            }
                        }
                    } else if(LinkType.CALENDAR.equals(notification.action.type)) {
                        String eventId = notification.action.value;
                        Long calendarId = notification.calendarId;
                        // Needs both the event id from the action value and the notification's
                        // calendar id. The query matches both columns, so an event id belonging to
                        // another calendar finds nothing.
                        if(!TextUtils.isEmpty(eventId) && calendarId != null) {
                            TypedCursor<Event> cursor = null;
                            try {
                                EventDao dao = (EventDao)DaoManager.getDao(Event.class);
                                cursor = dao.queryTypedContext(getActivity(), dao.defaultUri(),
                                        "calendar_id = ? AND _sync_id = ?",
                                        new String[]{calendarId.toString(), eventId},
                                        null
                                );
                                // Only the first row is used. With no match, the click does
                                // nothing.
                                if(cursor != null && cursor.moveToNext()) {
                                    Event entity = cursor.readEntity();
                                    // 詳細表示
                                    Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                                    intent.putExtra("service_type", "quatefen");
                                    intent.putExtra("id", entity.rowId.longValue());
                                    intent.putExtra("selected_date", entity.begin);
                                    // Started from the fragment with request code 19, so the
                                    // result comes back to this fragment. The product and group
                                    // screens are started from the activity, with codes 13 and 12,
                                    // and report there.
                                    startActivityForResult(intent, 19);
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    } else if(LinkType.CONTENT.equals(notification.action.type)) {
                        if(!AppUtils.checkNetworkOrShowError(getActivity())) {
                            return;
                        }
                        String productId = notification.action.value;
                        if(!TextUtils.isEmpty(productId)) {
                            Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                            // The action value is passed on as the product id.
                            intent.putExtra("product_id", productId);
                            getActivity().startActivityForResult(intent, 13);
                        }
                    } else if(LinkType.GROUP.equals(notification.action.type)) {
                        if(!AppUtils.checkNetworkOrShowError(getActivity())) {
                            return;
                        }
                        String id = notification.action.value;
                        if(!TextUtils.isEmpty(id)) {
                            // グループ行きはMarketActivity
                            Intent intent = new Intent(getActivity(), MarketActivity.class);
                            // Opens the market list in group mode, with the action value as the
                            // group to show.
                            intent.putExtra("arg_list_type", MarketListType.GROUP.value());
                            intent.putExtra("arg_item_id", id);
                            getActivity().startActivityForResult(intent, 12);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        Bundle arguments = getArguments();
        // Saved state takes precedence over the arguments. Both are read with the keys written by
        // onSaveInstanceState and the factory methods.
        if(savedInstanceState != null) {
            title = !savedInstanceState.containsKey("title") ? null : savedInstanceState.getString("title");
            notification = !savedInstanceState.containsKey("data") ? null : (ViewMarketNotification) savedInstanceState.getParcelable("data");
            notificationId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getString("id");
            // Defaults to true when the key is absent.
            shouldRefresh = savedInstanceState.getBoolean("arg_refresh_list", true);
        } else if(arguments != null) {
            // タイトル取得
            title = !arguments.containsKey("title") ? null : arguments.getString("title");
            notification = !arguments.containsKey("data") ? null : (ViewMarketNotification) arguments.getParcelable("data");
            // From the arguments, the id is read only when no notification was passed, so a passed
            // notification never triggers a load.
            if(notification == null) {
                notificationId = !arguments.containsKey("id") ? null : arguments.getString("id");
            }
            // The factory methods never set this key, so fresh arguments give true.
            shouldRefresh = arguments.getBoolean("arg_refresh_list", true);
        }

        /* Register Listeners */
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);

        /* Initialize views */
        this.bannerView = view.findViewById(R.id.banner);
        this.iconView = view.findViewById(R.id.icon);
        this.textView = view.findViewById(R.id.text);
        this.actionButton = view.findViewById(R.id.action);

        /* Initialize common header view */
        ContentViewBinder.setHeaderTitle(view, title);

        /* Show data */
        if(notification != null) {
            // The views must already be bound here, since both branches end up filling them.
            showNotification(notification);
        } else {
            loadNotification(notificationId);
        }

        // Cancelling is switched off, leaving the OK and close buttons to dismiss explicitly.
        setCancelable(false);
        FragmentActivity activity = getActivity();
        // The host activity is registered as the listener only when it implements
        // ActivityListener.
        if (activity instanceof ActivityListener) {
            setActivityListener((ActivityListener)activity);
        }
        return view;
    }

    /**
     * キャンセルを通知するためのコールバック。
     */
    public interface DismissListener {
        /**
         * Called from onCancel, which in this class runs from the close button.
         */
        void onDismissed();
    }
}
