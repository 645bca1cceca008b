/*
 * Shows one search-result calendar event in a fixed table layout. The event arrives as a
 * Parcelable under the "data" key, set by newInstance; onCreateView caches the layout's views and
 * restores the event from saved state or the arguments. onViewCreated then calls bindEvent, which
 * fills the views from the event's start and end JSON nodes and hides rows whose data is empty.
 * onSaveInstanceState writes the same key back so the event survives recreation, and helper
 * parsers turn JSON arrays into (text, URL) pairs and time strings into TzDateTime values.
 */
package search.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.fragment.app.FragmentActivity;

import agreement.AppUtils;
import agreement.ContentViewBinder;

import app.astro.DateTimeUtil;
import app.base.BaseFragment2;
import app.icon.EventDrawables;
import app.icon.EventIconDrawable;
import app.theme.ThemeManager;

import calendar.model.EventKind;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.agenda.R;
import com.quatefen.open.platform.search.define.SearchEventCalendar;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * View fields are filled by onCreateView and stay null before it; bindEvent checks nearly all of
 * them before use, so a layout lacking a view mostly just skips that part.
 */
public class SearchEventFragment extends BaseFragment2 {

    /**
     * Log tag for parseDate's debug-only error message.
     */
    private static final String TAG = SearchEventFragment.class.getSimpleName();

    private TableRow dateRow;
    private TableRow locationRow;
    private TableRow contentRow;
    private TableRow imageRow;
    private TableRow linksRow;

    private JTextView headerTitle;
    private LinearLayout titleContainer;
    private ImageView iconView;
    private JTextView titleView;
    private BorderView titleBorder;
    private JTextView dateView;
    private JTextView locationView;
    private JTextView contentView;
    private LinearLayout imageContainer;
    private LinearLayout linkContainer;

    /**
     * Event being shown; set in onCreateView from the "data" entry of the saved state or the
     * arguments, and null if neither holds it.
     */
    private SearchEventCalendar event;

    public SearchEventFragment() {
    }

    /**
     * Packs the event into the arguments under "data", the key that onCreateView and
     * onSaveInstanceState also use; a null resp leaves event null after restore.
     */
    public static SearchEventFragment newInstance(SearchEventCalendar resp) {
        Bundle args = new Bundle();
        args.putParcelable("data", resp);
        SearchEventFragment fragment = new SearchEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects (url, title) pairs in order from the node's "imageInfo" array, skipping entries
     * whose url is empty; title may be empty. A null node, a missing key or a non-array value all
     * give an empty list, never null, so callers can test isEmpty directly.
     */
    private List<Pair<String, String>> parseImages(JsonNode start) {
        List<Pair<String, String>> tmp = new ArrayList<>();
        JsonNode images = start == null ? null : start.get("imageInfo");
        if(images != null && images.isArray()) {
            Iterator<JsonNode> image = images.iterator();
            while (image != null && image.hasNext()) {
                JsonNode node = image.next();
                String url = StringUtils.getString(node, "url");
                String title = StringUtils.getString(node, "title");
                if(TextUtils.isEmpty(url)) {
                    continue;
                }
                tmp.add(new Pair<>(url, title));
            }
        }
        return tmp;
    }

    /**
     * Zips the parallel "urlString" (label) and "url" arrays into (label, url) pairs, stopping at
     * the shorter array and skipping a pair when either side is empty or JSON null. Example:
     * labels [A, B, C] and urls [u1, null] yield only (A, u1); B is dropped for its null url and C
     * has no partner. Returns an empty list, not null, when either array is missing.
     */
    private List<Pair<String, String>> parseLinks(JsonNode start) {
        List<Pair<String, String>> tmp = new ArrayList<>();
        JsonNode strings = start == null ? null : start.get("urlString");
        JsonNode urls = start == null ? null : start.get("url");
        if(strings != null && strings.isArray() && urls != null && urls.isArray()) {
            Iterator<JsonNode> string = strings.iterator();
            Iterator<JsonNode> url = urls.iterator();
            while (string != null && string.hasNext() && url != null && url.hasNext()) {
                JsonNode stringNode = string.next();
                JsonNode urlNode = url.next();
                String s = stringNode == null || stringNode.isNull() ? null : stringNode.asText();
                String u = urlNode == null || urlNode.isNull() ? null : urlNode.asText();
                if(TextUtils.isEmpty(s) || TextUtils.isEmpty(u)) {
                    continue;
                }
                tmp.add(new Pair<>(s, u));
            }
        }
        return tmp;
    }

    /**
     * Parses a yyyyMMddHHmmss string (fourteen digits, no separators) in the zone that AuthManager
     * gives for tz, passing along the utcOffset of a fresh TzDateTime for that id times 1000.
     * Returns null for an empty string or any parse failure, so callers must handle null.
     */
    private TzDateTime parseDate(String s, String tz) {
        if(TextUtils.isEmpty(s)) {
            return null;
        }
        TzDateTime d = new TzDateTime(tz);
        // SimpleDateFormat is not thread-safe, so a new one per call avoids shared state.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(AuthManager.getInstance().getTimeZone(tz, d.utcOffset * 1000));
        try {
            // parse applies the formatter's zone, so the epoch millis reflect tz rather than the
            // device zone.
            d.setMillis(format.parse(s).getTime());
            d.computeMillis(false);
            return d;
        } catch (ParseException e) {
            // Failures are logged only in debug builds; release builds return null silently.
            if(BuildConfigReader.debug) {
                Log.e(TAG, String.format("Failed to convert time strings. (%s)", s));
            }
            return null;
        }
    }

    /**
     * Fills every cached view from the event: the header title comes from the start node and all
     * other fields from the end node. Rows and containers are shown or hidden to match whether
     * their data is present, and dynamic children are removed before re-adding, so binding again
     * does not duplicate buttons or images.
     */
    private void bindEvent(SearchEventCalendar event) {
        // Returns early when the fragment is not attached, since resources, strings and new views
        // all need a context.
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        // A null event gives null nodes here rather than failing, and the lookups below receive
        // them.
        final JsonNode start = event == null ? null : event.start;
        final JsonNode end = event == null ? null : event.end;

        if (headerTitle != null) {
            String title = StringUtils.getString(start, "title");
            headerTitle.setText(TextUtils.isEmpty(title) ? "" : title);
        }
        if(iconView != null) {
            // The icon is display-only, so it must not take clicks or focus.
            iconView.setClickable(false);
            iconView.setFocusable(false);

            final String iconId = StringUtils.getString(end, "iconId");
            boolean empty = TextUtils.isEmpty(iconId);
            // Visible only when an icon id is present; otherwise the drawable is cleared below.
            iconView.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (!empty) {
                EventIcon eventIcon = new EventIcon(iconId);
                // The tag records which icon this view currently shows, so the asynchronous
                // listener can ignore results for an icon the view no longer displays.
                iconView.setTag(R.id.vtag_icon, eventIcon);
                // Weak references keep the listener from holding the views alive after the
                // fragment's view is gone.
                final WeakReference<ImageView> iconRef = new WeakReference<ImageView>(iconView);
                final WeakReference<JTextView> titleRef = new WeakReference<JTextView>(titleView);
                final EventIconDrawable.IconListener iconListener = new EventIconDrawable.IconListener() {
                    @Override
                    public void onIconLoaded(EventIcon icon, boolean fromLoopBuffer) {
                        // Results served from the loop buffer are ignored here.
                        if (fromLoopBuffer) {
                            return;
                        }
                        ImageView iconView = iconRef.get();
                        if(iconView != null) {
                            // Acts only when the reported icon still equals the view's tag, that
                            // is, the view was not rebound to another icon in the meantime.
                            if (CompareUtils.objectsEqual(icon, iconView.getTag(R.id.vtag_icon))) {
                                showFallbackTitle();
                            }
                        }
                    }

                    @Override
                    public void onMarkLoaded(EventMark mark, boolean fromLoopBuffer) {
                    }

                    // Hides the icon and, only if the title is still empty, shows the no_title
                    // text so the title area is not left blank.
                    private void showFallbackTitle() {
                        ImageView iconView = iconRef.get();
                        if(iconView != null) {
                            iconView.setVisibility(View.GONE);
                        }
                        JTextView titleView = titleRef.get();
                        if(titleView != null && TextUtils.isEmpty(titleView.getText())) {
                            titleView.setText(R.string.no_title);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                };
                iconView.setImageDrawable(EventDrawables.buildEventMarkFlatDrawable(context, null, null, null, eventIcon, iconListener));
            } else {
                iconView.setImageDrawable(null);
            }
            // Forces the icon to a square of the event_icon dimension, rounded to whole pixels;
            // for example 23.6 px becomes 24 x 24.
            float space = context.getResources().getDimension(R.dimen.event_icon);
            ViewGroup.LayoutParams iconLayout = iconView.getLayoutParams();
            iconLayout.width = Math.round(space);
            iconLayout.height = Math.round(space);
            iconView.setLayoutParams(iconLayout);
        }
        if (titleView != null) {
            String title = StringUtils.getString(end, "title");
            // An empty title becomes no_title only when no icon shows; with a visible icon the
            // empty title is hidden instead. This reads the visibility set in the icon block, so
            // that block must run first.
            if(TextUtils.isEmpty(title) && iconView.getVisibility() != View.VISIBLE) {
                title = context.getString(R.string.no_title);
            }
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        }
        if (titleContainer != null || titleBorder != null) {
            // True when the icon or the title is visible; each double negation reduces to "the
            // view exists and is VISIBLE". Container and border are hidden together only when
            // neither shows.
            final boolean visible = !(iconView == null || iconView.getVisibility() != View.VISIBLE)
                    || !(titleView == null || titleView.getVisibility() != View.VISIBLE);
            if (titleContainer != null) {
                titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (titleBorder != null) {
                titleBorder.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        String begin = StringUtils.getString(end, "begin");
        String finish = StringUtils.getString(end, "end");
        String timezone = StringUtils.getString(end, "timezoneId");

        // The date row shows when either end of the range is present; a missing side reaches the
        // formatter as null.
        final boolean staExist = !TextUtils.isEmpty(begin);
        final boolean endExist = !TextUtils.isEmpty(finish);
        final boolean existStDt = staExist || endExist;

        if(dateRow != null) {
            dateRow.setVisibility(existStDt ? View.VISIBLE : View.GONE);
        }
        if(dateView != null) {
            Integer beginJulian = null;
            Integer beginMinutes= null;
            Integer finishJulian= null;
            Integer finishMinutes=null;
            // Each side yields a Julian day and minutes since midnight; an unparseable string
            // leaves both null, the same as an absent one, and both sides use the one timezoneId.
            if(staExist) {
                TzDateTime startTime = parseDate(begin, timezone);
                beginJulian = startTime == null ? null : startTime.getJulianDay();
                beginMinutes= startTime == null ? null : DateTimeUtil.getMinutesOfDay(startTime);
            }
            if(endExist) {
                TzDateTime endTime = parseDate(finish, timezone);
                finishJulian = endTime == null ? null : endTime.getJulianDay();
                finishMinutes= endTime == null ? null : DateTimeUtil.getMinutesOfDay(endTime);
            }

            String dateTimeString = DateTimeUtil.formatEventTimeRangeSimple(context,
                            beginJulian,
                            beginMinutes,
                            timezone,
                            finishJulian,
                            finishMinutes,
                            timezone,
                            context.getString(R.string.month_char),
                            context.getString(R.string.day_char),
                            EventKind.EVENT.value(), false);
            dateView.setText(dateTimeString);
        }

        String location = StringUtils.getString(end, "location");
        boolean existLo = !TextUtils.isEmpty(location);
        if(locationRow != null) {
            locationRow.setVisibility(existLo ? View.VISIBLE : View.GONE);
        }
        if(locationView != null) {
            // An empty location is turned into "" before special characters are encoded for
            // display.
            location = !existLo ? "" : location;
            location = StringUtils.encodeSpecialChars(location);
            locationView.setText(location);
            // With the maps app installed, default autolinking is turned off and the whole text
            // becomes one link under the geo:0,0?q= prefix, so a tap searches for the location.
            // The pattern has no MULTILINE flag, so it matches only when the text has no line
            // break in the middle.
            if (AppUtils.isAppInstalled(context, "com.google.android.apps.maps")) {
                locationView.setAutoLinkMask(0);
                Linkify.addLinks(locationView, Pattern.compile("^.*$"), "geo:0,0?q=");
            }
        }

        String content = StringUtils.getString(end, "content");
        boolean existCo = !TextUtils.isEmpty(content);
        if(contentView != null) {
            contentView.setVisibility(existCo ? View.VISIBLE : View.GONE);
            // Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the body
            // tappable.
            contentView.setAutoLinkMask(Linkify.ALL);
            content = !existCo ? "" : content;
            contentView.setText(content);
        }

        // Links and images are read from the end node, like the other event fields.
        List<Pair<String, String>> links = parseLinks(end);
        if(linksRow != null) {
            linksRow.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if(linkContainer != null) {
            // Old buttons are removed first so a rebind does not stack duplicates.
            linkContainer.removeAllViews();
            final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
            for(final Pair<String, String> link : links) {
                Button button = new JButton(context);
                // Each button wraps its label and is 44 dp high, converted to pixels and rounded.
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(ThemeManager.getInstance().getLayout().dpToPx(44f))));
                button.setText(link.first);
                // The URL is kept on the view tag, and the click handler reads it back from there.
                button.setTag(R.id.vtag_item, link.second);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is held weakly; a click after it is gone does nothing, and
                        // a non-String tag is ignored.
                        FragmentActivity activity = activityRef.get();
                        if(activity == null) {
                            return;
                        }
                        Object tag = v.getTag(R.id.vtag_item);
                        if(tag instanceof String) {
                            AppUtils.launchUri(activity, (String)tag);
                        }
                    }
                });
                linkContainer.addView(button);
            }
            // Runs after the buttons are added, so it sees the finished container.
            ContentViewBinder.scaleView(linkContainer);
        }

        List<Pair<String, String>> images = parseImages(end);
        if(imageRow != null) {
            imageRow.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if(imageContainer != null) {
            imageContainer.removeAllViews();
            // Each image fills the width and takes its height from it; the URL is also stored as
            // the view tag.
            for(Pair<String, String> image : images) {
                FitImageView view = new FitImageView(context);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setAdjust(UniversalImageView.AdjustMode.WIDTH);
                view.setImageURI(Uri.parse(image.first));
                view.setTag(R.id.vtag_item, image.first);
                imageContainer.addView(view);
            }
            ContentViewBinder.scaleView(imageContainer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null event is saved; otherwise restore finds no "data" key and leaves event
        // null.
        if(this.event != null) {
            outState.putParcelable("data", this.event);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // By this point onCreateView has cached the views and restored event, which bindEvent
        // needs.
        bindEvent(this.event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches views first, then restores the event; binding is left to onViewCreated.
        View v = inflater.inflate(R.layout.fragment_platform_search_event_calendar, container, false);

        final Bundle arg = getArguments();

        dateRow = (TableRow)v.findViewById(R.id.tr_date);
        locationRow = (TableRow)v.findViewById(R.id.tr_location);
        contentRow = (TableRow)v.findViewById(R.id.tr_content);
        imageRow = (TableRow)v.findViewById(R.id.tr_image);
        linksRow = (TableRow)v.findViewById(R.id.tr_links);

        headerTitle = (JTextView)v.findViewById(R.id.header_title);
        titleContainer = (LinearLayout)v.findViewById(R.id.title_container);
        iconView = (ImageView)v.findViewById(R.id.icon_view);
        titleView = (JTextView)v.findViewById(R.id.title);
        titleBorder = (BorderView)v.findViewById(R.id.title_border);
        dateView = (JTextView)v.findViewById(R.id.date);
        locationView = (JTextView)v.findViewById(R.id.location);
        contentView = (JTextView)v.findViewById(R.id.content);
        imageContainer = (LinearLayout)v.findViewById(R.id.image_container);
        linkContainer = (LinearLayout)v.findViewById(R.id.link_container);

        // Saved state takes priority over the arguments, so a recreated fragment shows what it
        // last saved; the arguments are read only on a fresh start.
        this.event = null;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("data")) {
                this.event = savedInstanceState.getParcelable("data");
            }
        } else if(arg != null) {
            if(arg.containsKey("data")) {
                this.event = arg.getParcelable("data");
            }
        }

        return v;
    }
}
