/*
 * Shows a recommendation list for an optional EventBase inside the search screen. newInstance
 * stores the event as a Serializable under "data"; onCreateView caches views, hides the footer and
 * the calendar-reference button, and restores the event from saved state or arguments.
 * onViewCreated then calls showRecommendations to build the list adapter and pick the background
 * styling. onSaveInstanceState writes the same key back, and a click on the reference button opens
 * the calendar settings screen.
 */
package search.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;

import app.analytics.FlurryTracker;
import app.agenda.event.EventBase;
import app.base.BaseFragment2;
import app.recommend.RecommendListAdapter2;
import app.theme.ColorSetRegistry;
import app.theme.PresetTheme;

import com.quatefen.agenda.R;
import com.quatefen.open.init.EventCalendarSettingActivity;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;

import db.ColorSetType;

public class SearchRecommendFragment extends BaseFragment2 implements View.OnClickListener {

    private static final String TAG = SearchRecommendFragment.class.getSimpleName();

    private TableRow contentRow;
    private TableRow imageRow;
    private TableRow linksRow;

    private JTextView headerTitle;
    private LinearLayout titleContainer;
    private ImageView iconView;
    private JTextView titleView;
    private BorderView titleBorder;
    private JTextView contentView;
    private LinearLayout imageContainer;
    private LinearLayout linkContainer;
    private JButton calendarReferenceButton;
    private JListView listView;
    private ImageView bgView;
    private JHeaderLayout headerLayout;
    private JFooterLayout footerLayout;

    /**
     * Event the list is built for, or null, in which case the adapter uses the current
     * recommendation type.
     */
    private EventBase recommend;

    public SearchRecommendFragment() {
    }

    /**
     * A null recommend adds no "data" key, so onCreateView leaves the field null.
     */
    public static SearchRecommendFragment newInstance(EventBase recommend) {
        Bundle args = new Bundle();
        if (recommend != null) {
            args.putSerializable("data", recommend);
        }
        SearchRecommendFragment fragment = new SearchRecommendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.recommend != null) {
            outState.putSerializable("data", this.recommend);
        }
    }

    /**
     * Must run after onCreateView: the list step checks listView, but the styling step uses
     * bgView, the header and footer layouts and getView() without checks. Returns early when
     * detached, leaving the stored event unchanged.
     */
    public void showRecommendations(EventBase recommend) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        this.recommend = recommend;

        if (headerTitle != null) {
            headerTitle.setText(getString(R.string.recommended_info));
        }
        if (listView != null) {
            RecommendListAdapter2 adapter;
            // A given event uses type ALL for that event; without one the adapter takes
            // RecommendType.getCurrent(). onViewReady is called before setAdapter, and refresh2
            // after it.
            adapter = new RecommendListAdapter2(activity, 30, false, false, true,
                    this.recommend, this.recommend == null ? RecommendListAdapter2.RecommendType.getCurrent() : RecommendListAdapter2.RecommendType.ALL, true);
            adapter.onViewReady(listView);
            adapter.setFragment(this);

            listView.setAdapter(adapter);
            adapter.refresh2();
        }
        // This recommendation is shown on a dark preset theme with its own background
        if(this.recommend != null && this.recommend.hasMatchingId("571dd220e4b0697c1147bf22")) {
            // Header and footer get background alpha 24, then the whole view is rescaled with the
            // "black" preset color set and the bg_jazz image is stretched to fill the background
            // view.
            headerLayout.setBgAlpha(24);
            footerLayout.setBgAlpha(24);
            PresetTheme spec = new PresetTheme(getView().getContext(), ColorSetRegistry.getInstance().findEntry(ColorSetType.PRESET, "black"));
            ContentViewBinder.scaleViewWithSpec(getView(), spec);
            bgView.setImageResource(R.drawable.bg_jazz);
            bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // Other events clear any background image from an earlier call and use the default
            // scaling; the header and footer alpha is left as it is.
            bgView.setImageBitmap(null);
            ContentViewBinder.scaleView(getView());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showRecommendations(this.recommend);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no id, so the click is ignored.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.calendar_reference) {
            // カレンダー設定画面を表示する
            startActivity(new Intent(getActivity(), EventCalendarSettingActivity.class));
            // The tracker event is sent after the settings screen is started.
            FlurryTracker.getInstance().sendEvent("click_recommend_second_reference");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_platform_search_list, container, false);

        final Bundle arg = getArguments();

        contentRow = (TableRow)v.findViewById(R.id.tr_content);
        imageRow = (TableRow)v.findViewById(R.id.tr_image);
        linksRow = (TableRow)v.findViewById(R.id.tr_links);

        headerTitle = (JTextView)v.findViewById(R.id.header_title);
        titleContainer = (LinearLayout)v.findViewById(R.id.title_container);
        iconView = (ImageView)v.findViewById(R.id.icon_view);
        titleView = (JTextView)v.findViewById(R.id.title);
        titleBorder = (BorderView)v.findViewById(R.id.title_border);
        contentView = (JTextView)v.findViewById(R.id.content);
        imageContainer = (LinearLayout)v.findViewById(R.id.image_container);
        linkContainer = (LinearLayout)v.findViewById(R.id.link_container);
        calendarReferenceButton = (JButton)v.findViewById(R.id.calendar_reference);
        // The reference button and the footer start hidden, and nothing in this class shows them
        // again.
        calendarReferenceButton.setVisibility(View.GONE);
        listView = (JListView)v.findViewById(R.id.list);
        bgView = (ImageView)v.findViewById(R.id.bg);
        headerLayout = (JHeaderLayout)v.findViewById(R.id.header);
        footerLayout = (JFooterLayout)v.findViewById(R.id.footer);
        footerLayout.setVisibility(View.GONE);

        // Saved state wins over the arguments; the cast expects the stored Serializable to be an
        // EventBase.
        this.recommend = null;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("data")) {
                this.recommend = (EventBase) savedInstanceState.getSerializable("data");
            }
        } else if(arg != null) {
            if(arg.containsKey("data")) {
                this.recommend = (EventBase) arg.getSerializable("data");
            }
        }

        // Registered after restore; this fragment's onClick acts only on the calendar_reference
        // id.
        calendarReferenceButton.setOnClickListener(this);

        return v;
    }
}
