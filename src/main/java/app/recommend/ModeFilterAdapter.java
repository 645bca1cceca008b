/*
 * Lists the filters a user can pick for the current display mode, grouped under section headers,
 * and highlights the selected one. The constructor builds the underlying filter list. With no
 * mode, it holds four fixed filters plus, for a Japan locale, one filter per mode from
 * ModeManager. With a mode, it holds that mode's filters followed by the manager's end-space
 * filter. refresh2 rebuilds the shown items and the section arrays from that list. The building
 * and reloadRequested flags turn a refresh made during a rebuild into one extra rebuild
 * afterwards. Section lookups map list positions through sectionPositions, shifted by the offset
 * last reported by onSectionScrolled.
 */
package app.recommend;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import agreement.ContentViewBinder;

import app.listing.SectionAdapter;
import app.mode.ModeManager;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.theme.ThemeManager;
import app.util.LocaleUtils;

/**
 * 表示モード・フィルタを表示するリスト {@link ListBaseAdapter} 。
 */
public class ModeFilterAdapter extends ListBaseAdapter<ModeInfo.ModeFilter> implements Refreshable, Reloadable, SectionAdapter, ScrollableSectionIndexer {
    private Fragment fragment = null;
    /**
     * True while refresh2 runs; a refresh2 call during that time only sets reloadRequested.
     */
    private boolean building = false;
    private boolean reloadRequested = false;
    /**
     * Start position of each section within the item list, parallel to sections; both stay null
     * until refresh2 calls setSections.
     */
    private int[] sectionPositions = null;
    private SectionHeader[] sections = null;
    /**
     * Subtracted from positions in getSectionForPosition and added in getPositionForSection.
     */
    private int positionOffset = 0;
    private ModeInfo info;
    private String[] fallbackCodes = {"078"};

    /**
     * getView compares against this by reference to pick the highlighted row.
     */
    private ModeInfo.ModeFilter selectedFilter;

    /**
     * Entries of filterList are ordered with the fixed filters first and the recommended ones
     * after them, and refresh2 relies on that index split.
     */
    private ModeInfo.ModeFilter[] fixedFilters;
    private ModeInfo.ModeFilter[] recommendedFilters;
    private List<ModeInfo.ModeFilter> filterList;

    public void setSelectedFilter(ModeInfo.ModeFilter mode) {
        this.selectedFilter = mode;
    }

    public ModeFilterAdapter(Context context, ModeInfo info) {
        super(context);

        this.info = info;
        ModeManager manager = ModeManager.getInstance(context);
        // Runs before the null check, so a null info is also passed to the manager.
        manager.setCurrentMode(info);
        filterList = new ArrayList<>();

        if(info == null) {
            fixedFilters = new ModeInfo.ModeFilter[]{
                    manager.homeFilter,
                    manager.scheduleFilter,
                    manager.todoFilter,
                    manager.diaryFilter
            };
            for(int i = 0; i < fixedFilters.length; i++) {
                filterList.add(fixedFilters[i]);
            }
            // Recommended filters are added only when LocaleUtils reports a Japan locale.
            if(LocaleUtils.isJapan(context)) {
                List<ModeInfo> recommendedModes = ModeManager.getInstance(context).getAllModes();
                recommendedFilters = new ModeInfo.ModeFilter[recommendedModes.size()];
                int i = 0;
                for(ModeInfo mode : recommendedModes) {
                    recommendedFilters[i++] = new ModeInfo.ModeFilter(mode);
                }
                for(int j = 0; j < recommendedFilters.length; j++) {
                    filterList.add(recommendedFilters[j]);
                }
            }

        } else {
            if(info.filters != null) {
                for (ModeInfo.ModeFilter filter : info.filters) {
                    filterList.add(filter);
                }
            }
            // In the mode case, the end-space filter always comes last.
            filterList.add(manager.endSpaceFilter);
        }

        // Selects the first filter when the list is non-empty; an empty list leaves the selection
        // null.
        if(selectedFilter == null && filterList.size() > 0) {
            selectedFilter = filterList.get(0);
        }

    }

    private void setSections(List<Integer> positions, List<SectionHeader> titles) {
        // Mismatched lists clear both arrays, so every lookup falls back to its no-section result.
        if(positions.size() != titles.size()) {
            this.sectionPositions = null;
            this.sections = null;
            return;
        }
        int[] si = new int[positions.size()];
        SectionHeader[] ss = new SectionHeader[titles.size()];
        for(int i=0; i<si.length; i++) {
            si[i] = positions.get(i);
            ss[i] = titles.get(i);
        }
        this.sectionPositions = si;
        this.sections = ss;
    }

    @Override
    public void refresh2() {
        // 構築中なら再読み込みを予約する
        if(this.isBuilding()) {
            // The request is replayed once the running build finishes, so the nested call does not
            // rebuild the list halfway through.
            this.requestReload();
            return;
        }
        this.markBuilding();
        List<Integer> sectionPositions = new ArrayList<>();
        List<SectionHeader> sectionTitles = new ArrayList<>();
        // Empties the adapter's items; filterList is kept and re-read below.
        this.clear();

        if(info == null) {
            // The value stored is the section's start position, here 0, and the section lookups
            // compare positions against it.
            sectionPositions.add(0);
            sectionTitles.add(new SectionHeader(getContext()
                    .getString(R.string.filter_section)));
            // The first fixedFilters.length entries of filterList are the fixed filters placed
            // there by the constructor.
            for(int i = 0; i < fixedFilters.length ; i++) {
                addItem(filterList.get(i));
            }

            Context context = getContext();
            if(LocaleUtils.isJapan(context)) {
                // 既存のリストから推奨Modeを消す
                for(ModeInfo.ModeFilter recommendedFilter : recommendedFilters){
                    // Drops the previous recommended objects so the fresh ones below are appended
                    // directly after the fixed filters.
                    filterList.remove(recommendedFilter);
                }
                // 更新したものを取得
                List<ModeInfo> recommendedModes = ModeManager.getInstance(context).getAllModes();
                // Rebuilt from ModeManager on every refresh, so modes added or removed since
                // construction show up.
                recommendedFilters = new ModeInfo.ModeFilter[recommendedModes.size()];
                int i = 0;
                for(ModeInfo recommendedMode : recommendedModes) {
                    recommendedFilters[i++] = new ModeInfo.ModeFilter(recommendedMode);
                }
                for(i = 0; i < recommendedFilters.length; i++) {
                    filterList.add(recommendedFilters[i]);
                }

                // The recommended section starts right after the four fixed filters, at position
                // 4.
                sectionPositions.add(fixedFilters.length);
                sectionTitles.add(new SectionHeader(getContext()
                        .getString(R.string.filter_section_recommend)));
                // Reads indexes 4 onward, which hold only the newly built recommended filters
                // after the removal above.
                for(int j = fixedFilters.length; j < fixedFilters.length + recommendedFilters.length; j++) {
                    addItem(filterList.get(j));
                }
            }

        } else {
            sectionPositions.add(filterList.size());
            sectionTitles.add(new SectionHeader(getContext()
                    .getString(R.string.filter_section)));
            for(int i = 0; i < filterList.size() ; i++) {
                addItem(filterList.get(i));
            }
        }

        // Section arrays are set before notifying, so views built in response already see the new
        // sections.
        this.setSections(sectionPositions, sectionTitles);
        this.notifyDataSetChanged();
        // The building flag is cleared before the replay so the nested refresh2 actually rebuilds;
        // the request flag is cleared first so each pending request replays once.
        this.clearBuilding();
        if(this.isReloadRequested()) {
            this.clearReloadRequest();
            this.refresh2();
        }
    }

    @Override
    public View getHeaderView(int section, View view, ViewGroup parent) {
        if(view == null) {
            // Inflated without attaching to the parent.
            view = this.getInflater().inflate(R.layout.item_timeview_calendar_selector_section, null, false);
        }
        SectionHeader sectionHeader = this.getSection(section);
        TextView titleView = (TextView) view.findViewById(R.id.section_title);
        // A recycled view without a section_title is replaced by a freshly inflated one.
        if(titleView == null) {
            view = this.getInflater().inflate(R.layout.item_timeview_calendar_selector_section, null, false);
            titleView = (TextView) view.findViewById(R.id.section_title);
        }
        if(titleView != null) {
            if(sectionHeader == null) {
                // No header for this section gives an empty title rather than stale text.
                titleView.setText("");
            } else {
                if(sectionHeader.titleResId != null) {
                    titleView.setText(sectionHeader.titleResId);
                    // Stores the resource id on the view as a tag next to the text it produced.
                    titleView.setTag(R.id.vtag_string_resource_id, sectionHeader.titleResId);
                } else {
                    titleView.setText(!TextUtils.isEmpty(sectionHeader.title) ? sectionHeader.title : "");
                }
            }
        }
        ContentViewBinder.scaleView(view);
        // Sections below 4 get an empty placeholder View instead of the bound header; the bound
        // view is returned only from section 4 on.
        if(section < 4) {
            return new View(view.getContext());
        } else {
            return view;
        }
    }

    public SectionHeader getSection(int position) {
        // The argument is treated as a list position and mapped to its section before indexing.
        int section = this.getSectionForPosition(position);

        if(this.sections == null) {
            return null;
        } else if(section < 0 || section >= this.sections.length) {
            return null;
        }
        return this.sections[section];
    }

    @Override
    public int getPositionForSection(int section) {
        if(this.sectionPositions == null || this.sectionPositions.length == 0) {
            // With no sections, every section maps to the current offset.
            return this.positionOffset;
        } else if(section >= this.sectionPositions.length) {
            // Out-of-range sections are clamped to the last or first section.
            section = this.sectionPositions.length - 1;
        } else if(section < 0) {
            section = 0;
        }
        // Example: starts {0, 4} with offset 2 map section 1 to position 6.
        return this.sectionPositions[section] + this.positionOffset;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(this.sectionPositions == null) {
            return 0;
        }

        for(int i=0; i < this.sectionPositions.length; i++) {
            // Returns the section before the first start greater than the shifted position. With
            // starts {0, 4} and offset 0, position 3 gives section 0 and position 4 falls through
            // to section 1; a position below the first start yields -1.
            if(position - this.positionOffset < this.sectionPositions[i]) {
                return i - 1;
            }
        }

        // Positions at or past the last start belong to the last section.
        return this.sectionPositions.length - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view argument is overwritten, not
        // reused.
        view = this.getInflater().inflate(R.layout.item_timeview_filter_selector, null, false);
        ModeInfo.ModeFilter filter = this.getItem(position);
        if(filter == null) {
            return view;
        }

        TextView titleView = (JTextView) view.findViewById(R.id.title);
        if(! TextUtils.isEmpty(filter.panelTitle)) {
            titleView.setText(filter.panelTitle);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        FitImageView iconView = (FitImageView)view.findViewById(R.id.icon);
        if (!android.text.TextUtils.isEmpty(filter.icon)) {
            try {
                // Any exception from parsing or loading the icon is printed and hides the icon
                // instead of failing the row.
                iconView.setImageURI(Uri.parse(filter.icon));
                iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                iconView.setVisibility(View.GONE);
            }
        } else {
            iconView.setVisibility(View.GONE);
        }
        ContentViewBinder.scaleView(view);
        // Reference comparison with selectedFilter; only that row gets the theme's section
        // colours, and the others keep the layout defaults.
        if(filter == selectedFilter) {
            ColorSet colors = ThemeManager.getInstance().getController().getTheme();
            view.setBackgroundColor(colors.section_back_color);
            titleView.setTextColor(colors.section_text_color.intValue());
        }

        return view;
    }

    /**
     * Header value for one section; refresh2 builds each one from a string only, so titleResId is
     * null there.
     */
    private class SectionHeader {
        public final String title;
        public final Integer titleResId;
        public SectionHeader(final String title, final Integer titleResId) {
            this.title = title;
            this.titleResId = titleResId;
        }
        public SectionHeader(final String title) {
            this(title, null);
        }
    }

    @Override
    public long getHeaderId(int section) {
        SectionHeader header = this.getSection(section);
        // SectionHeader does not override hashCode, so the id is the object's identity hash; a
        // missing header gives 0.
        return (header == null) ? 0 : header.hashCode();
    }

    private void clearReloadRequest() {
        this.reloadRequested = false;
    }
    private void clearBuilding() {
        this.building = false;
    }
    private void requestReload() {
        this.reloadRequested = true;
    }
    private boolean isReloadRequested() {
        return this.reloadRequested;
    }
    private boolean isBuilding() {
        return this.building;
    }
    private void markBuilding() {
        this.building = true;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void reload() {
        // A reload is the same rebuild as refresh2, including its reentry guard.
        this.refresh2();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array rather than null before the first refresh.
        return (this.sections == null) ? new Object[0] : this.sections;
    }

    @Override
    public void onSectionScrolled(int position) {
        this.positionOffset = position;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Every position counts as enabled once refresh2 has recorded at least one section; the
        // position itself is not checked.
        return sectionPositions != null && sectionPositions.length > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int section) {
        return SectionAdapter.ItemKind.CAPTION;
    }
}
