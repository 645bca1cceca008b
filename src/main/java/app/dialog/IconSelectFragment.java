/*
 * A dialog that lets the user pick an event icon from a grid, with a selector that narrows the
 * grid to one icon source and a second grid of recently used icons. onCreateView starts three
 * background loads. The selector lists the available sources. The main grid starts empty because
 * it has no filter yet. The recent grid maps the saved icon history back to icons. When the
 * selector load ends, updateFilterVisibility applies the first source through applyFilter, and the
 * grid adapter then queries that source's icons off the main thread. Tapping an icon builds an
 * EventIcon, reports it to the target fragment or else the activity through OnIconSelectListener,
 * saves it to history and dismisses; the mark button opens MarkEditFragment instead, and the
 * delete button reports onIconDeleted. Which sources appear is decided by IconSourceOptions,
 * looked up the same way, with presets off and products on when neither implements it.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DialogHelper;
import app.calendar.query.HistoryRepository;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.prefs.GeneralPreferences;
import app.util.StringUtils;
import agreement.PresetIconLoader;
import agreement.PresetIconRegistry;
import db.CalendarStoreType;
import db.ThemeSettings;
import types.Gender;
import types.ResourceRef;
import types.SourceType;
import types2.TargetGender;
import icon.IconModel;

import com.quatefen.agenda.R;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ProductIconDao;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;
import com.quatefen.sdk_ui.view.SquareImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JGridView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IconSelectFragment extends EventStyleDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = IconSelectFragment.class.getSimpleName();
    /**
     * Sentinel id in a PRESET ResourceRef for the All entry: the grid then loads preset icons plus
     * purchased, provisional and calendar icons. It is compared with equals against filter.id.
     */
    private static final Long ALL_ID = -1L;
    /**
     * Sentinel id in a PRESET ResourceRef for the Default entry: the grid loads only preset icons
     * for it, never product or calendar icons.
     */
    private static final Long DEFAULT_ID = -2L;
    /** アイコン選択オプション。 */
    public interface IconSourceOptions {
        /**
         * Gates the gender icons from PresetIconRegistry, both in the grid and when resolving
         * recent history, and also keeps the Default entry in the selector.
         */
        boolean isPresetEnabled();
        /**
         * Gates the product and calendar sources, the item icons from PresetIconLoader, and the
         * loader lookup for recent presets.
         */
        boolean isProductEnabled();
    }
    /**
     * Callback for the result; onItemClick and the delete button look it up on the target fragment
     * first and then on the activity, and throw IllegalStateException when neither implements it.
     */
    public interface OnIconSelectListener {
        /**
         * The EventIcon is new for each tap: presetIcon is set for a preset tile, customIcon for a
         * product or calendar tile.
         */
        void onIconSelected(int requestCode, EventIcon icon);
        void onIconDeleted(int requestCode);
    }
    /**
     * View references bound in onCreateView; applyFilter and updateFilterVisibility tolerate them
     * being null before that.
     */
    private JOptionButton iconSelector;
    private JGridView gridView;
    private JGridView recentGridView;
    private JButton markButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private JTextView recentTitleView;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the dialog;
     * all inputs travel in the arguments built by newInstance.
     */
    public IconSelectFragment() {
    }

    /**
     * Icon and mark are stored only when non-null, so a missing value shows up as an absent key.
     * requestTo becomes the target fragment, where the listener, option and BackPressListener
     * lookups start; the target request code itself is fixed at 0.
     */
    public static IconSelectFragment newInstance(Fragment requestTo, int requestCode, EventIcon icon, EventMark mark) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.icon_select);
        args.putInt("request_code", requestCode);
        if(icon != null) {
            args.putParcelable("arg_icon", icon);
        }
        if(mark != null) {
            args.putParcelable("arg_mark", mark);
        }
        IconSelectFragment fragment = new IconSelectFragment();
        fragment.setTargetFragment(requestTo, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_icon_select, container, false);
        getArguments();
        // Each cast assumes the layout declares these ids with these widget types; a mismatch
        // fails here with ClassCastException.
        iconSelector = (JOptionButton) layout.findViewById(R.id.icon_selector);
        gridView = (JGridView) layout.findViewById(R.id.grid);
        recentGridView = (JGridView) layout.findViewById(R.id.grid_recent);
        markButton = (JButton) layout.findViewById(R.id.mark);
        deleteButton = (JButton) layout.findViewById(R.id.delete);
        cancelButton = (JButton) layout.findViewById(R.id.cancel);
        recentTitleView = (JTextView) layout.findViewById(R.id.txt_icon_recent);

        // ボタン設定
        markButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // アイコン種別選択セットアップ
        {
            // The adapter keeps a reference to this fragment so the selection listener can reach
            // applyFilter through the adapter. The listener is attached before loadItems starts
            // the query.
            IconSelectorAdapter adapter = new IconSelectorAdapter(getActivity());
            adapter.setFragment(this);
            iconSelector.setAdapter(adapter);
            iconSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The fragment is taken from the adapter rather than captured, and a selected
                    // item that is not a ResourceRef is ignored.
                    Adapter adapter = parent.getAdapter();
                    Fragment fragment = adapter instanceof IconSelectorAdapter? ((IconSelectorAdapter) adapter).getFragment(): null;
                    if(!(fragment instanceof IconSelectFragment)) {
                        return;
                    }
                    Object item = parent.getItemAtPosition(position);
                    if(item instanceof ResourceRef) {
                        ((IconSelectFragment) fragment).applyFilter((ResourceRef) item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Starts the background query of sources; when it completes, updateFilterVisibility
            // applies the first entry, and that is what first fills the icon grid.
            adapter.loadItems();
        }

        // アイコングリッドセットアップ
        gridView.setAdapter(new IconGridAdapter(getActivity()));
        // Both grids share onItemClick. The main adapter was created with no filter, so its first
        // load returns nothing and the grid stays empty until a source is applied.
        gridView.setOnItemClickListener(this);
        // The recent adapter reads icon history in its constructor and reveals the recent title
        // and grid itself once at least one icon is found.
        recentGridView.setAdapter(new RecentIconAdapter(getActivity()));
        recentGridView.setOnItemClickListener(this);

        // 表示制御セットアップ
        recentGridView.setVisibility(View.GONE);
        // Both start hidden; RecentIconAdapter's onPostExecute makes them visible only when
        // history yields an icon, so an empty history leaves the section gone.
        recentTitleView.setVisibility(View.GONE);
        // When neither getTargetFragment() nor getActivity() is a BackPressListener, the mark button keeps its layout
        // visibility.
        if(getTargetFragment() instanceof BackPressListener) {
            // The boolean result of onBackPressed() sets the visibility: true shows the mark
            // button, false makes it INVISIBLE so it keeps its space in the layout.
            markButton.setVisibility(((BackPressListener) getTargetFragment()).onBackPressed() ? View.VISIBLE : View.INVISIBLE);
        } else if(getActivity() instanceof BackPressListener) {
            markButton.setVisibility(((BackPressListener) getActivity()).onBackPressed() ? View.VISIBLE : View.INVISIBLE);
        }
        return layout;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case and does nothing.
        switch((view == null? -1 : view.getId())) {
            case R.id.mark:
            {
                // The target, request code, icon and mark copy are read now, before onDismiss
                // below runs and before the posted runnable executes.
                Fragment owner = getTargetFragment();
                WeakReference<Fragment> weakOwner = new WeakReference<Fragment>(owner);
                int code = getRequestCode();
                EventIcon icon = getEventIcon();
                EventMark mark = getMarkCopy();
                // Posting defers opening the mark editor until this click and the onDismiss call
                // have run. The weak reference makes the runnable do nothing if the target
                // fragment has been collected by then.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment f = weakOwner.get();
                        if(f == null) {
                            return;
                        }
                        // The editor is built with this dialog's target and request code.
                        MarkEditFragment dialog = MarkEditFragment.newInstance(f, code, icon, mark);
                        DialogHelper.showDialog(f.getActivity(), dialog);
                    }
                });
                onDismiss(getDialog());
                break;
            }
            case R.id.delete: {
                FragmentActivity owner = getActivity();
                Fragment target = getTargetFragment();
                // The listener is looked up on getTargetFragment() first, then getActivity(). When neither implements it,
                // the exception is thrown before onDismiss, so the dialog stays open.
                if (target instanceof  OnIconSelectListener) {
                    ((OnIconSelectListener) target).onIconDeleted(getRequestCode());
                } else if (owner instanceof  OnIconSelectListener) {
                    ((OnIconSelectListener) owner).onIconDeleted(getRequestCode());
                } else {
                    throw new IllegalStateException("OnIconSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
            case R.id.cancel: {
                onDismiss(getDialog());
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shared by the main and recent grids; both adapters hold IconModel items, and any other
        // item is ignored.
        Object item = parent.getItemAtPosition(position);
        if(!(item instanceof IconModel)) {
            return;
        }
        // A preset tile fills presetIcon and a custom tile fills customIcon; the other field stays
        // unset.
        EventIcon icon = new EventIcon();
        if(item instanceof PresetIcon) {
            icon.presetIcon = (PresetIcon) item;
        }
        if(item instanceof CustomIcon) {
            icon.customIcon = (CustomIcon) item;
        }
        FragmentActivity owner = getActivity();
        Fragment target = getTargetFragment();
        // The lookup order matches the delete button: target fragment, then activity. When neither
        // implements the listener, the exception fires before recordRecentIcon and onDismiss, so
        // nothing is saved and the dialog stays open.
        if (target instanceof  OnIconSelectListener) {
            ((OnIconSelectListener) target).onIconSelected(getRequestCode(), icon);
        } else if(owner instanceof OnIconSelectListener){
            ((OnIconSelectListener) owner).onIconSelected(getRequestCode(), icon);
        } else {
            throw new IllegalStateException("OnIconSelectListener is not implemented in fragment or activity.");
        }
        // History is written only after the listener has received the choice. The write runs in a
        // background task, so the dismissal below does not wait for it.
        recordRecentIcon(icon);
        onDismiss(getDialog());
    }

    /**
     * The lookup order is getTargetFragment() first, then getActivity(). When neither implements IconSourceOptions,
     * presets default to off.
     */
    private boolean resolvePresetEnabled() {
        if(getTargetFragment() instanceof IconSourceOptions) {
            return ((IconSourceOptions) getTargetFragment()).isPresetEnabled();
        }
        if(getActivity() instanceof IconSourceOptions) {
            return ((IconSourceOptions) getActivity()).isPresetEnabled();
        }
        return false;
    }
    /**
     * Uses the same lookup as resolvePresetEnabled, but products default to on: with no
     * IconSourceOptions anywhere, the selector lists products and calendars and the grid loads
     * them.
     */
    private boolean resolveProductEnabled() {
        if(getTargetFragment() instanceof IconSourceOptions) {
            return ((IconSourceOptions) getTargetFragment()).isProductEnabled();
        }
        if(getActivity() instanceof IconSourceOptions) {
            return ((IconSourceOptions) getActivity()).isProductEnabled();
        }
        return true;
    }
    /**
     * アイコン種別に属するアイコンを返す。
     */
    private class IconGridAdapter extends ListBaseAdapter<IconModel> {
        /**
         * The current source; it is null until a selection is applied, and it is the value that
         * the next load or pending reload uses.
         */
        private ResourceRef presetFilter;
        /** true=読み込み中。 */
        private boolean loading = false;
        /** true=読み込み完了時に再読み込みする。 */
        private boolean reloadPending = false;

        /**
         * The constructor's reload runs with a null filter, so that task returns null and
         * onPostExecute just clears the list.
         */
        public IconGridAdapter(Context context) {
            super(context);
            reload();
        }

        /**
         * The filter is stored before the busy check, so a queued reload picks up the latest
         * choice. For example, while a load for A is running the user picks B and then C.
         * presetFilter ends as C and reloadPending is simply true. When A's task ends, reload()
         * starts one load for C and B is never queried.
         */
        public void setPresetFilter(ResourceRef presetFilter) {
            this.presetFilter = presetFilter;
            if(isLoading()) {
                setReloadPending();
            } else {
                setLoading();
                // The weak references keep the task from holding the adapter or context. The
                // source options are resolved here on the calling thread and captured as finals,
                // so the background body reads no fragment state.
                WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
                WeakReference<IconGridAdapter> weakAdapter = new WeakReference<IconGridAdapter>(this);
                // The filter is copied so that later setPresetFilter calls cannot change what this
                // running task queries.
                final ResourceRef filter = this.presetFilter;
                final boolean presetEnabled = resolvePresetEnabled();
                final boolean productEnabled = resolveProductEnabled();
                new AsyncTask<Void, Void, List<IconModel>>() {
                    @Override
                    protected List<IconModel> doInBackground(Void... voids) {
                        Context context = contextRef.get();
                        if(context == null) {
                            return null;
                        }
                        List<IconModel> results = null;
                        // No filter yields null rather than an empty list; onPostExecute treats
                        // both the same way and leaves the grid empty.
                        if(filter == null) {
                            return null;
                        }
                        results = new ArrayList<>();
                        // Both the All and the Default entries take this branch. Common icons are
                        // always added, gender icons need presetEnabled, and item icons need
                        // productEnabled. The gender comes from the recommend_gender preference
                        // and falls back to BOTH.
                        if(SourceType.PRESET.equals(filter.kind) && (ALL_ID.equals(filter.id) || DEFAULT_ID.equals(filter.id))) {
                            TargetGender gender = TargetGender.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));
                            // 共通アイコンを取得
                            List<PresetIcon> presetIcons = PresetIconLoader.getInstance().findIconsByGroup(Gender.ALL);
                            results.addAll(presetIcons);
                            // 性別に応じたアイコンを取得
                            if (presetEnabled) {
                                List<PresetIcon> genderIcons = PresetIconRegistry.getInstance().getIconsForType(gender);
                                results.addAll(genderIcons);
                            }
                            // 性別に応じたアイコンを取得
                            if (productEnabled) {
                                List<PresetIcon> recommendedIcons = PresetIconLoader.getInstance().getIconsForItem(gender);
                                results.addAll(recommendedIcons);
                            }
                        }
                        // && binds tighter than ||, so this reads productEnabled && ((PRESET and
                        // All) || PRODUCT). For example, (PRESET, -1) runs it with no id condition
                        // and (PRODUCT, 7) runs it limited to purchase row 7. (PRESET, -2) and any
                        // CALENDAR filter skip it.
                        if(productEnabled && (SourceType.PRESET.equals(filter.kind) && ALL_ID.equals(filter.id) || SourceType.PRODUCT.equals(filter.kind))) {
                            // 購入済みプロダクトのアイコンを取得
                            ProductIconDao productIconDao = DaoManager.getDao(InternalContract.ProductIcon.class);
                            TypedCursor<InternalContract.ProductIcon> cursor = null;
                            try {
                                // One entity is reused for every row; bindEntity overwrites it,
                                // and each CustomIcon is built from its fields right after
                                // binding.
                                InternalContract.ProductIcon icon = new InternalContract.ProductIcon();
                                String where;
                                List<String> args = new ArrayList<String>();
                                if(SourceType.PRODUCT.equals(filter.kind)) {
                                    where = "EXISTS (SELECT * FROM purchase_products WHERE purchase_products.product_id=product_icons.product_id AND purchase_products._id=?)";
                                    args.add(String.valueOf(filter.id));
                                } else {
                                    where = "EXISTS (SELECT * FROM purchase_products WHERE purchase_products.product_id=product_icons.product_id)";
                                }
                                // An empty argument list is passed as null because the unfiltered
                                // where clause has no placeholder; rows come back ordered by
                                // product_id and then sequence.
                                cursor = productIconDao.queryTypedContext(context, productIconDao.defaultUri(), where, (args.size() <= 0 ? null : args.toArray(new String[args.size()])), "product_id,sequence");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(icon);
                                    results.add(new CustomIcon(icon.iconUrl, SourceType.PRODUCT.value(), icon.productId));
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // Runs under the same conditions and with the same query shape as the
                        // purchased block, but against provisional_purchase_products. Both blocks
                        // append, so for the All entry purchased icons come before provisional
                        // ones.
                        if(productEnabled && (SourceType.PRESET.equals(filter.kind) && ALL_ID.equals(filter.id) || SourceType.PRODUCT.equals(filter.kind))) {
                            // 仮購入プロダクトのアイコンを取得
                            ProductIconDao productIconDao = DaoManager.getDao(InternalContract.ProductIcon.class);
                            TypedCursor<InternalContract.ProductIcon> cursor = null;
                            try {
                                InternalContract.ProductIcon icon = new InternalContract.ProductIcon();
                                String where;
                                List<String> args = new ArrayList<String>();
                                if(SourceType.PRODUCT.equals(filter.kind)) {
                                    where = "EXISTS (SELECT * FROM provisional_purchase_products WHERE provisional_purchase_products.product_id=product_icons.product_id AND provisional_purchase_products._id=?)";
                                    args.add(String.valueOf(filter.id));
                                } else {
                                    where = "EXISTS (SELECT * FROM provisional_purchase_products WHERE provisional_purchase_products.product_id=product_icons.product_id)";
                                }
                                cursor = productIconDao.queryTypedContext(context, productIconDao.defaultUri(), where, (args.size() <= 0 ? null : args.toArray(new String[args.size()])), "product_id,sequence");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(icon);
                                    results.add(new CustomIcon(icon.iconUrl, SourceType.PRODUCT.value(), icon.productId));
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // Runs for the All entry and for a CALENDAR filter, and never for Default
                        // or PRODUCT filters.
                        if(productEnabled && (SourceType.PRESET.equals(filter.kind) && ALL_ID.equals(filter.id) || SourceType.CALENDAR.equals(filter.kind))) {
                            // カスタムカレンダーが持つアイコンを取得
                            CalendarDao calendarDao = DaoManager.getDao(QuatefenContract.Calendar.class);
                            TypedCursor<QuatefenContract.Calendar> cursor = null;
                            try {
                                QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
                                // Only calendars of the QUATEFEN_CALENDARS store type that have an
                                // extension are read. A CALENDAR filter adds _id so only that
                                // calendar's icons come back.
                                String where = "type=? AND extension IS NOT NULL";
                                List<String> args = new ArrayList<String>();
                                args.add(CalendarStoreType.QUATEFEN_CALENDARS.value());
                                if(SourceType.CALENDAR.equals(filter.kind)) {
                                    where += " AND _id=?";
                                    args.add(String.valueOf(filter.id));
                                }
                                // args always holds at least the store type, so unlike the product
                                // queries it is never passed as null.
                                cursor = calendarDao.queryTypedContext(context, calendarDao.defaultUri(), where, args.toArray(new String[args.size()]), "name");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(calendar);
                                    // The extension column is parsed as ThemeSettings JSON; a null
                                    // result or a missing style, theme or iconUrls list adds
                                    // nothing for that calendar.
                                    ThemeSettings settings = StringUtils.fromJson(calendar.extension, ThemeSettings.class);
                                    ThemeSettings.Style style = settings == null? null: settings.style;
                                    ThemeSettings.Style.Theme theme = style == null? null: style.theme;
                                    List<String> icons = theme == null? null: theme.iconUrls;
                                    if(theme != null && icons != null && 0 < icons.size()) {
                                        for(String icon: icons) {
                                            // Each URL becomes its own tile carrying the
                                            // calendar's row id as text, so a theme with three
                                            // URLs adds three icons.
                                            results.add(new CustomIcon(icon, SourceType.CALENDAR.value(), String.valueOf(calendar.rowId)));
                                        }
                                    }
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        return results;
                    }

                    // A cancelled load still clears the loading flag and honours a pending reload;
                    // otherwise the adapter would stay busy and every later setPresetFilter would
                    // only queue.
                    @Override
                    protected void onCancelled(List<IconModel> iconModels) {
                        super.onCancelled(iconModels);
                        IconGridAdapter adapter = weakAdapter.get();
                        if(adapter != null) {
                            adapter.clearLoading();
                            if(adapter.isReloadPending()) {
                                adapter.clearReloadPending();
                                adapter.reload();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(List<IconModel> iconModels) {
                        super.onPostExecute(iconModels);
                        IconGridAdapter adapter = weakAdapter.get();
                        if(adapter != null) {
                            // The list is replaced, not appended to, so a new filter's icons never
                            // mix with the previous filter's.
                            adapter.clear();
                            if(iconModels != null) {
                                adapter.addAll2(iconModels);
                            }
                            adapter.notifyDataSetChanged();
                            // The flag must be cleared before reload(). Otherwise setPresetFilter
                            // would see a load in progress and only mark a reload pending again,
                            // leaving no task to run it.
                            adapter.clearLoading();
                            if(adapter.isReloadPending()) {
                                adapter.clearReloadPending();
                                adapter.reload();
                            }
                        }
                    }
                }.execute();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getInflater().inflate(R.layout.item_grid_icon, null, false);
            }
            IconModel item = getItem(position);
            SquareImageView icon = (SquareImageView) convertView.findViewById(R.id.icon);
            if(icon != null) {
                // A preset draws from its drawable resource id and a custom icon parses its name
                // field as a URI. Anything else has its image cleared so a recycled view shows no
                // stale icon.
                if (item instanceof PresetIcon) {
                    icon.setImageResource(((PresetIcon) item).resourceId);
                } else if (item instanceof CustomIcon) {
                    icon.setImageURI(Uri.parse(((CustomIcon) item).name));
                } else {
                    icon.clearImage();
                }
            }
            return convertView;
        }

        /**
         * The position doubles as the id, so ids shift whenever the list is reloaded.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        private void clearReloadPending() {
            reloadPending = false;
        }

        private void clearLoading() {
            loading = false;
        }

        private void setReloadPending() {
            reloadPending = true;
        }

        private boolean isReloadPending() {
            return reloadPending;
        }

        private boolean isLoading() {
            return loading;
        }

        private void setLoading() {
            loading = true;
        }
        /**
         * Re-runs the load with the current filter; the finished task calls this to serve a
         * pending request.
         */
        public void reload() {
            setPresetFilter(presetFilter);
        }
    }
    /**
     * アイコン種別セレクタで使うアダプタ。
     */
    private class IconSelectorAdapter extends TextArrayAdapter<ResourceRef> {
        /**
         * The task reads the context through this weak reference, so if the context has been
         * collected doInBackground returns null.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Set by onCreateView through setFragment. The selection listener and the post-load call
         * to updateFilterVisibility reach the fragment through it.
         */
        private Fragment fragment = null;
        /** true=読み込み中。 */
        private boolean loading = false;
        /** true=読み込み完了時に再読み込みする。 */
        private boolean reloadPending = false;

        private IconSelectorAdapter(Context context) {
            super(context);
            contextRef = new WeakReference<Context>(context);
        }

        /**
         * A null or empty name shows as an empty label.
         */
        @Override
        public String formatItem(int position, ResourceRef item) {
            // 表示名に名前を使う
            return TextUtils.isEmpty(item.name)? "": item.name;
        }

        /**
         * アイコン種別を読み込む。
         */
        public void loadItems() {
            // Uses the same busy and pending scheme as IconGridAdapter: a call during a load only
            // sets reloadPending, and the running task starts the next load when it ends.
            if(isLoading()) {
                setReloadPending();
            } else {
                setLoading();
                WeakReference<IconSelectorAdapter> weakAdapter = new WeakReference<IconSelectorAdapter>(this);
                // Captured now; if getFragment() is still null here, no filter is applied after
                // this load.
                WeakReference<Fragment> weakFragment = new WeakReference<Fragment>(getFragment());
                final boolean presetEnabled = resolvePresetEnabled();
                final boolean productEnabled = resolveProductEnabled();
                new AsyncTask<Void, Void, List<ResourceRef>>() {
                    @Override
                    protected List<ResourceRef> doInBackground(Void... voids) {
                        Context context = contextRef.get();
                        if(context == null) {
                            return null;
                        }
                        List<ResourceRef> results = new ArrayList<ResourceRef>();
                        // The Default entry appears when either source option is on; with both off
                        // the list ends up empty.
                        if (productEnabled || presetEnabled) {
                            // デフォルトアイコンを追加
                            results.add(new ResourceRef(SourceType.PRESET, DEFAULT_ID, context.getString(R.string.icons__default_icon)));
                        }
                        if(productEnabled) {
                            // 購入済みプロダクトのアイコンのソースを取得
                            PurchaseProductDao purchaseProductDao = DaoManager.getDao(InternalContract.PurchaseProduct.class);
                            TypedCursor<InternalContract.PurchaseProduct> cursor = null;
                            try {
                                InternalContract.PurchaseProduct entity = new InternalContract.PurchaseProduct();
                                // Keeps purchases whose deleted column is 0 and that have at least
                                // one product_icons row for their product_id; each becomes a
                                // PRODUCT entry keyed by its row id.
                                String where =
                                        "EXISTS (SELECT * FROM product_icons WHERE purchase_products.product_id=product_icons.product_id AND purchase_products.deleted =?) AND EXISTS (SELECT * FROM product_icons WHERE purchase_products.product_id=product_icons.product_id)";
                                cursor = purchaseProductDao.queryTypedContext(context, purchaseProductDao.defaultUri(), where, new String[]{String.valueOf(0)}, "product_name");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(entity);
                                    results.add(new ResourceRef(SourceType.PRODUCT, entity.rowId, entity.receiptData));
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        if(productEnabled) {
                            // 仮購入アイコンのソースを取得
                            ProvisionalPurchaseProductDao purchaseProductDao = DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class);
                            TypedCursor<InternalContract.ProvisionalPurchaseProduct> cursor = null;
                            try {
                                InternalContract.ProvisionalPurchaseProduct entity = new InternalContract.ProvisionalPurchaseProduct();
                                // Applies the same filter to provisional purchases. These entries
                                // are also PRODUCT kind, keyed by the provisional table's row id,
                                // and the grid's PRODUCT branch queries both tables with that id.
                                String where =
                                        "EXISTS (SELECT * FROM product_icons WHERE provisional_purchase_products.product_id=product_icons.product_id AND provisional_purchase_products.deleted =?) AND EXISTS (SELECT * FROM product_icons WHERE provisional_purchase_products.product_id=product_icons.product_id)";
                                cursor = purchaseProductDao.queryTypedContext(context, purchaseProductDao.defaultUri(), where, new String[]{String.valueOf(0)}, "product_name");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(entity);
                                    results.add(new ResourceRef(SourceType.PRODUCT, entity.rowId, entity.orderId));
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        if(productEnabled) {
                            // カレンダーが持つアイコンのソースを取得
                            CalendarDao calendarDao = DaoManager.getDao(QuatefenContract.Calendar.class);
                            TypedCursor<QuatefenContract.Calendar> cursor = null;
                            try {
                                QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
                                // A calendar gets an entry only when its theme lists at least one
                                // icon URL, which is the same check the grid applies to each
                                // calendar.
                                String where = "type=? AND extension IS NOT NULL";
                                cursor = calendarDao.queryTypedContext(context, calendarDao.defaultUri(), where, new String[]{CalendarStoreType.QUATEFEN_CALENDARS.value()}, "name");
                                while(cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(calendar);
                                    ThemeSettings settings = StringUtils.fromJson(calendar.extension, ThemeSettings.class);
                                    ThemeSettings.Style style = settings == null? null: settings.style;
                                    ThemeSettings.Style.Theme theme = style == null? null: style.theme;
                                    List<String> icons = theme == null? null: theme.iconUrls;
                                    if(theme != null && icons != null && 0 < icons.size()) {
                                        results.add(new ResourceRef(SourceType.CALENDAR, calendar.rowId, calendar.name));
                                    }
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // The All entry is prepended only when there is more than one source. For
                        // example, Default plus one product gives [All, Default, product]. Default
                        // alone stays a single entry, and updateFilterVisibility then hides the
                        // selector.
                        if(results.size() > 1) {
                            // 全て選択
                            results.add(0, new ResourceRef(SourceType.PRESET, ALL_ID, context.getString(R.string.icons__all_icon)));
                        }
                        return results;
                    }

                    // Clears the flag and serves a pending request like onPostExecute, but leaves
                    // the items and the grid filter untouched.
                    @Override
                    protected void onCancelled(List<ResourceRef> iconModels) {
                        super.onCancelled(iconModels);
                        IconSelectorAdapter adapter = weakAdapter.get();
                        if(adapter != null) {
                            adapter.clearLoading();
                            if(adapter.isReloadPending()) {
                                adapter.clearReloadPending();
                                adapter.loadItems();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(List<ResourceRef> iconModels) {
                        super.onPostExecute(iconModels);
                        IconSelectorAdapter adapter = weakAdapter.get();
                        if(adapter != null) {
                            // Items are replaced wholesale, so a reload never duplicates entries.
                            adapter.clear();
                            if(iconModels != null) {
                                adapter.addAll(iconModels);
                            }
                            adapter.notifyDataSetChanged();
                            adapter.clearLoading();
                            if(adapter.isReloadPending()) {
                                adapter.clearReloadPending();
                                adapter.loadItems();
                            }
                        }
                        // Runs even if the adapter was collected; updateFilterVisibility reads
                        // whatever adapter the selector holds now.
                        Fragment fragment = weakFragment.get();
                        if(fragment instanceof IconSelectFragment) {
                            ((IconSelectFragment) fragment).updateFilterVisibility();
                        }
                    }
                }.execute();
            }
        }

        private void clearReloadPending() {
            reloadPending = false;
        }
        private void clearLoading() {
            loading = false;
        }
        private void setReloadPending() {
            reloadPending = true;
        }
        private boolean isReloadPending() {
            return reloadPending;
        }
        private boolean isLoading() {
            return loading;
        }
        private void setLoading() {
            loading = true;
        }
        public final Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }
    /**
     * Forwards a source to the grid adapter; it is ignored when the grid view or its adapter is
     * not there yet.
     */
    private void applyFilter(ResourceRef ref) {
        ListAdapter adapter = gridView == null? null: gridView.getAdapter();
        if(adapter instanceof IconGridAdapter) {
            ((IconGridAdapter) adapter).setPresetFilter(ref);
        }
    }

    /**
     * The selector is shown only with two or more entries, but a single entry is still applied.
     * For example, count 1 hides the selector yet filters the grid to Default. Count 0 hides it
     * and applies nothing, leaving the grid empty.
     */
    private void updateFilterVisibility() {
        if(iconSelector != null) {
            Adapter adapter = iconSelector.getAdapter();
            if(adapter instanceof IconSelectorAdapter) {
                int count = adapter.getCount();
                iconSelector.setVisibility(count >= 2? View.VISIBLE: View.GONE);
                if(count > 0) {
                    // Position 0 is applied directly here, which starts the grid load without
                    // relying on a selection callback.
                    iconSelector.setSelection(0);
                    Object item = iconSelector.getItemAtPosition(0);
                    if(item instanceof ResourceRef) {
                        applyFilter((ResourceRef) item);
                    }
                }
            } else {
                iconSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * アイコン選択を保存する。
     */
    private void recordRecentIcon(EventIcon selected) {
        // Only a weak reference to the activity is held, so the write is skipped if the activity
        // is gone when the task runs.
        WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return false;
                }
                if(selected == null) {
                    return false;
                }
                SourceType type = null;
                String iconPath = null;
                String iconName = null;
                PresetIcon preset = selected.presetIcon;
                CustomIcon custom = selected.customIcon;
                // A preset is saved by name with no path; a custom icon saves its category as the
                // type, plus its path and name. A selection with no resolvable type or an empty
                // name is not saved.
                if(preset != null) {
                    type = SourceType.PRESET;
                    iconName = preset.name;
                } else if(custom != null) {
                    type = SourceType.valueOfSelf(custom.category);
                    iconPath = custom.path;
                    iconName = custom.name;
                }
                if(type == null || TextUtils.isEmpty(iconName)) {
                    return false;
                }
                HistoryRepository.saveIconHistory(activity, type, iconPath, iconName);
                return true;
            }
        }.execute();
    }

    /**
     * 最近使用したアイコンを返す。
     */
    private class RecentIconAdapter extends ListBaseAdapter<IconModel> {

        /**
         * History is read once, when the adapter is built in onCreateView.
         */
        public RecentIconAdapter(Context context) {
            super(context);
            loadRecentIcons();
        }

        public void loadRecentIcons() {
            WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            WeakReference<RecentIconAdapter> weakAdapter = new WeakReference<RecentIconAdapter>(this);
            final boolean presetEnabled = resolvePresetEnabled();
            final boolean productEnabled = resolveProductEnabled();
            new AsyncTask<Void, Void, List<IconModel>>() {
                @Override
                protected List<IconModel> doInBackground(Void... voids) {
                    Context context = contextRef.get();
                    if(context == null) {
                        return null;
                    }
                    // Each history row is mapped back to a displayable icon in history order; rows
                    // that cannot be resolved, or whose source is switched off, are dropped.
                    List<InternalContract.IconHistory> recents = HistoryRepository.getIconHistories(context);
                    List<IconModel> fillableIcons = new ArrayList<>();
                    for(InternalContract.IconHistory recent: recents) {
                        SourceType type = SourceType.valueOfSelf(recent.iconType);
                        if(SourceType.PRESET.equals(type)) {
                            PresetIcon icon = null;
                            // A preset name is looked up in PresetIconLoader when products are on,
                            // then in PresetIconRegistry when presets are on and nothing was
                            // found. For example, with only presetEnabled the loader is skipped
                            // and the registry alone decides.
                            if(productEnabled) {
                                icon = PresetIconLoader.getInstance().findIconByKey(recent.iconName);
                            }
                            if(presetEnabled && icon == null) {
                                icon = PresetIconRegistry.getInstance().findIcon(recent.iconName);
                            }
                            if(icon != null) {
                                fillableIcons.add(icon);
                            }
                        } else if(SourceType.CALENDAR.equals(type) || SourceType.PRODUCT.equals(type)) {
                            // Product and calendar rows need productEnabled; the CustomIcon is
                            // rebuilt from the stored name, type and path.
                            if(productEnabled) {
                                CustomIcon customIcon = new CustomIcon(recent.iconName, recent.iconType, recent.iconPath);
                                fillableIcons.add(customIcon);
                            }
                        }
                    }
                    return fillableIcons;
                }

                @Override
                protected void onPostExecute(List<IconModel> iconModels) {
                    super.onPostExecute(iconModels);
                    RecentIconAdapter adapter = weakAdapter.get();
                    // The list is null only when the context was collected, and then nothing is
                    // shown.
                    if(adapter == null || iconModels == null) {
                        return;
                    }
                    // Items are appended without clearing. The title and grid are revealed only
                    // when at least one icon survived the mapping; otherwise they stay GONE as
                    // onCreateView set them.
                    adapter.addAll2(iconModels);
                    if(iconModels.size() > 0) {
                        recentTitleView.setVisibility(View.VISIBLE);
                        recentGridView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void onCancelled(List<IconModel> iconModels) {
                    super.onCancelled(iconModels);
                }
            }.execute();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getInflater().inflate(R.layout.item_grid_icon, null, false);
            }
            IconModel item = getItem(position);
            SquareImageView icon = (SquareImageView) convertView.findViewById(R.id.icon);
            if(icon != null) {
                // Renders the same way as IconGridAdapter: a resource id for presets, a URI parsed
                // from the name for custom icons, and a cleared image otherwise.
                if (item instanceof PresetIcon) {
                    icon.setImageResource(((PresetIcon) item).resourceId);
                } else if (item instanceof CustomIcon) {
                    icon.setImageURI(Uri.parse(((CustomIcon) item).name));
                } else {
                    icon.clearImage();
                }
            }
            return convertView;
        }

        /**
         * The position doubles as the id, which is enough for the shared onItemClick because it
         * reads items by position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
