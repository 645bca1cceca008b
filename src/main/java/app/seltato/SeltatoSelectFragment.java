/*
 * Lists calendars from SeltatoCalendarLoader, saves a tapped calendar's id through StampUtils, and
 * finishes the hosting activity on back or on a load error. onCreateView prepares the theme
 * controller, Handler, list view and back button that onViewCreated needs. Calendars streamed from
 * the loader's worker thread are posted through the Handler into the adapter, which keeps a
 * loading placeholder last until the final one arrives. onSuccess fills the list when streaming
 * did not finish it. close drops every view reference, and callbacks check adapter or handler for
 * null so late events are ignored.
 */
package app.seltato;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import api.model.Calendar2;
import app.analytics.FlurryTracker;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.agenda.R;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * サカチョーカレンダー選択画面
 */
public class SeltatoSelectFragment extends BaseFragment2 implements View.OnClickListener {
    private static final String TAG = SeltatoSelectFragment.class.getSimpleName();

    public SeltatoSelectFragment() {
        super();
    }

    /**
     * Stored in each row view's tag so recycled rows skip the findViewById lookups.
     */
    private static class ItemViewHolder {
        public ProgressBar loadingView;
        public LinearLayout contentView;
        public ImageView contentImage;
        public JTextView contentText;
    }

    private static interface ItemClickListener {
        public void onItemClick(final CalendarItem item);
    }

    /**
     * One list row holding a calendar; when calendar is null the row is the loading placeholder.
     */
    private static class CalendarItem {
        public Calendar2 calendar;

        public String imageUrl;
        public Bitmap bitmap;
        /**
         * Icon state: 0 not requested, 1 loading, 2 bitmap ready, 3 failed, or cancelled with
         * nothing in the memory cache.
         */
        private int loadState;

        public CalendarItem(Calendar2 calendar) {
            this.calendar = calendar;

            // The calendar's icon, named in its style; null when it has none.
            JsonNode style = (calendar == null || calendar.extension == null) ? null : calendar.extension.get("style");
            this.imageUrl = StringUtils.getString(style, "icon");
            this.bitmap = null;
            this.loadState = 0;
        }



        public ItemViewHolder createHolder(View view) {
            ItemViewHolder holder = new ItemViewHolder();
            holder.loadingView = (ProgressBar) view.findViewById(R.id.nowloading);
            holder.contentView = (LinearLayout) view.findViewById(R.id.content);
            holder.contentImage = (ImageView) view.findViewById(R.id.content_image);
            holder.contentText = (JTextView) view.findViewById(R.id.content_text);
            return holder;
        }

        /**
         * A null calendar shows only the spinner. Otherwise the name is shown and themed, and the
         * icon load starts on the first bind only. Its callbacks set bitmap and loadState and call
         * notifyDataSetChanged, so getView binds again and the state 2 branch puts the bitmap into
         * the view. In states 1 and 3 the image view is made visible without its bitmap being set
         * here.
         */
        public void bind(Context context, ItemViewHolder holder, ThemeController source, final CalendarListAdapter adapter, ItemClickListener listener) {
            if (this.calendar == null) {
                holder.contentView.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.VISIBLE);
            } else {
                holder.loadingView.setVisibility(View.GONE);

                holder.contentText.setText(this.calendar.name);
                if (source != null) {
                    holder.contentText.onChanged2(source);
                }

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // 画像がある場合は画像を表示
                    if (this.loadState == 0) {
                        // Moving to state 1 before loadImage stops repeated binds during scrolling
                        // from starting a second load of the same URL.
                        this.loadState = 1;
                        ImageLoader.getInstance().loadImage(imageUrl, StampUtils.getImageOptions(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                                bitmap = loadedImage;
                                // A null bitmap counts as a failure, giving state 3 with no
                                // redraw.
                                if (loadedImage != null) {
                                    CalendarItem.this.loadState = 2;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    CalendarItem.this.loadState = 3;
                                }
                            }
                            @Override
                            public void onLoadingCancelled(final String imageUri, View view) {
                                // キャンセル
                                // キャッシュが残っているかもしれないので確認
                                List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                                // On cancel, the first bitmap found in the memory cache for this
                                // URI is used if there is one, which also leads to state 2 and a
                                // redraw.
                                if (!cached.isEmpty()) {
                                    // キャンセルはされたけどファイルは存在した
                                    Bitmap cachedImg = cached.get(0);
                                    CalendarItem.this.bitmap = cachedImg;
                                    CalendarItem.this.loadState = 2;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    CalendarItem.this.loadState = 3;
                                }
                            }
                        });
                    } else if (this.loadState == 2) {
                        // 画像がロード完了している
                        holder.contentImage.setImageBitmap(bitmap);
                    }
                    holder.contentImage.setVisibility(View.VISIBLE);
                } else {
                    holder.contentImage.setVisibility(View.GONE);
                }
                holder.contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * items is the same list the ArrayAdapter was given, so changes made through items or through
     * ArrayAdapter methods such as clear are what getCount and getView see.
     */
    private static class CalendarListAdapter extends ArrayAdapter<CalendarItem> {
        private Context context;

        private List<CalendarItem> items;
        private ItemClickListener clickListener;
        private ThemeController calendarSource;

        public CalendarListAdapter(final Context context, JListView listView, ThemeController calendarSource, List<CalendarItem> emptyItems, ItemClickListener clickListener) {
            super(context, R.layout.fragment_sakachoselectcalendar_listitem, emptyItems);
            this.context = context;
            this.items = emptyItems;
            this.clickListener = clickListener;
            this.calendarSource = calendarSource;
            // The click listener is read at click time, so taps do nothing once release has set it
            // to null.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (CalendarListAdapter.this.clickListener == null) {
                        return;
                    }
                    CalendarItem item = (CalendarItem) parent.getItemAtPosition(position);
                    CalendarListAdapter.this.clickListener.onItemClick(item);
                }
            });
        }

        /**
         * Keeps the placeholder, the first item whose calendar is null, last while calendars
         * stream in. With [A, placeholder], B with remaining true is inserted at index 1, giving
         * [A, B, placeholder]. C with remaining false then removes the placeholder and is
         * appended, giving [A, B, C]. A calendar that arrives when there is no placeholder is
         * dropped, and a null calendar appends a new placeholder.
         */
        public synchronized void updateItem(Calendar2 calendar, boolean remaining) {
            // context is null after release, so updates posted before close change nothing.
            if (context == null) {
                return;
            }
            if (calendar != null) {
                int addIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    CalendarItem cItem = items.get(i);
                    if (cItem.calendar == null) {
                        addIndex = i;
                        break;
                    }
                }
                if (addIndex >= 0 ) {
                    if (remaining) {
                        items.add(addIndex, new CalendarItem(calendar));
                    } else {
                        items.remove(addIndex);
                        items.add(new CalendarItem(calendar));
                    }
                    notifyDataSetChanged();
                }
            } else {
                items.add(new CalendarItem(null));
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the whole list with the loaded calendars. An empty or missing result leaves the
         * current list, placeholder included, unchanged.
         */
        public synchronized void setItems(SeltatoCalendarLoader.LoadResult result) {
            if (context == null) {
                return;
            }
            if (result == null || result.calendars == null || result.calendars.isEmpty()) {
                return;
            }
            items.clear();
            for (Calendar2 calendar : result.calendars) {
                items.add(new CalendarItem(calendar));
            }
            notifyDataSetChanged();
        }

        /**
         * Clearing items also empties the ArrayAdapter's list, since both are the same object.
         * getView must not run after this, which close ensures by removing the adapter from the
         * list view first.
         */
        public void release() {
            this.context = null;
            if (items != null) {
                items.clear();
                items = null;
            }
            clickListener = null;
            calendarSource = null;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CalendarItem item = items.get(position);
            ItemViewHolder holder = null;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.fragment_sakachoselectcalendar_listitem, null);
                // A holder is created only for a newly inflated view and kept as its tag; recycled
                // views reuse it.
                holder = (item != null) ? item.createHolder(view) : null;
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder)view.getTag();
            }
            if (holder != null && item != null) {
                item.bind(context, holder, calendarSource, this, clickListener);
            }
            return view;
        }
    }

    /**
     * The title string resource id is stored in the arguments under "title".
     */
    public static SeltatoSelectFragment newInstance() {
        final Bundle args = new Bundle();
        args.putInt("title", R.string.seltato_add_calendar);
        final SeltatoSelectFragment fragment = new SeltatoSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //-------------------- view

    /** リスト */
    private JListView listView;
    /** 戻るボタン */
    private JButton backButton;

    private CalendarListAdapter adapter;
    private ThemeController calendarSource;
    private Handler handler;

    /**
     * Runs after onCreateView, which has already set the listView, calendarSource and handler used
     * by the adapter and callbacks below.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // リストの作成
        adapter = new CalendarListAdapter(getContext(), listView, calendarSource, new ArrayList<CalendarItem>(), new ItemClickListener() {
            @Override
            public void onItemClick(final CalendarItem item) {
                // Taps on the placeholder, or taps after close has nulled handler, are ignored. An
                // id already stored through StampUtils gets the error dialog; otherwise the id is
                // saved and the notice dialog is shown.
                if (item.calendar == null || handler == null) {
                    return;
                }
                if (StampUtils.hasLocal(getContext(), item.calendar.id)) {
                    // 既に登録済みのカレンダー
                    showAlreadyRegisteredDialog();
                } else {
                    StampUtils.saveLocal(getContext(), item.calendar.id);
                    showRegisteredDialog();
                }
            }
        });
        listView.setAdapter(adapter);
        // Adds the loading placeholder before any calendar arrives.
        adapter.updateItem(null, false);

        // カレンダーをロード
        SeltatoCalendarLoader.getInstance().load(getContext(), new SeltatoCalendarLoader.LoadListener() {
            // Set when the streamed calendar with remaining false arrives, because updateItem has
            // then already built the final list and the later onSuccess must not rebuild it. When
            // the loader holds a cached result, onSuccess runs inside this load call and fills the
            // list at once.
            private boolean finished = false;

            @Override
            public void onError(Context context, int errorCode, String errorMessage) {
                if (adapter == null) {
                    // 既に終わっている画面
                    return;
                }
                // Any load error closes the screen and finishes the activity.
                close();
            }

            @Override
            public void onSuccess(Context context, SeltatoCalendarLoader.LoadResult result) {
                if (adapter == null) {
                    // 既に終わっている画面
                    return;
                }
                if (finished) {
                    // 既に取得にかかっているのでなにもしない
                    return;
                }
                // カレンダーの作成
                adapter.clear();
                // Replaces the streamed rows and the placeholder with the full result. This covers
                // the cached path and the case where the last id failed to load.
                adapter.setItems(result);
            }

            @Override
            public void onCalendarLoaded(Context context, final Calendar2 calendar, final boolean remaining) {
                // This runs on the loader's worker thread, so the update is posted to the Handler
                // created on the main thread in onCreateView. The runnable checks adapter again
                // because close may run before it executes.
                final Handler h = handler;
                if (h == null) {
                    // 既に終わっている画面
                    return;
                }

                if (!remaining) {
                    finished = true;
                }
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null) {
                            // 既に終わっている画面
                            return;
                        }
                        adapter.updateItem(calendar, remaining);
                    }
                });
            }
        });
    }

    /**
     * 画面をクローズ
     */
    public void close() {
        // Cancelling the loader first stops its callbacks, and nulling handler stops new posts.
        // The list view is detached before the adapter's list is released, and the activity is
        // finished last.
        SeltatoCalendarLoader.getInstance().cancel(getContext());
        // ハンドラの後始末
        handler = null;
        // リストの後始末
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
            listView    = null;
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        // ボタンの後始末
        if (backButton != null) {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        calendarSource = null;
        getActivity().finish();
    }

    private void showAlreadyRegisteredDialog() {
        JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(null, 9,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(R.string.seltato_error_already_registered)
                        .setPositiveButton(R.string.ok)
        );
        DialogHelper.showDialog(getActivity(), fragment);
    }

    private void showRegisteredDialog() {
        JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(null, 10,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.notice)
                        .setMessage(R.string.seltato_notify_regist_calendar)
                        .setPositiveButton(R.string.ok)
        );
        DialogHelper.showDialog(getActivity(), fragment);
    }

    @Override
    public void onClick(final View v) {
        // A null view maps to -1, which matches no id.
        final int id = (v != null ? v.getId() : -1);
        if (id == R.id.back) {
            close();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sakachoselectcalendar, container, false);
        // The theme controller must exist before onViewCreated builds the adapter, so that row
        // text is themed.
        calendarSource = ThemeManager.getInstance().getController();
        handler = new Handler();

        // リストビューを初期化
        listView = (JListView) view.findViewById(R.id.list);
        backButton = (JButton) view.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        // Sends an analytics event each time the view is created.
        FlurryTracker.getInstance().sendEvent("seltato_select_calendar");

        return view;
    }

}
