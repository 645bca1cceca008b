/*
 * Shows one list that joins third-party licenses, read from an XML raw resource, with every
 * non-system font known to FontManager. onCreateView reads both sources and wraps two adapters in
 * a CompositeAdapter, licenses first and fonts after. onViewCreated then applies a preset theme
 * through onRefresh and sets the header font. Tapping a license row does nothing, while tapping a
 * font that has a readme opens FontIntroductionActivity.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.listing.CompositeAdapter;
import agreement.ContentViewBinder;
import app.base.BaseFragment2;
import app.util.BuildConfigReader;
import db.IconSetType;
import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.PresetTheme;
import app.theme.ThemeController;

import com.quatefen.agenda.R;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ライセンス一覧フラグメント
 */
public class LicenseListFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = LicenseListFragment.class.getSimpleName();

    private JListView listView;

    /**
     * One license element from the raw XML, holding its name, license-type and path attributes.
     */
    private static class License {
        public final String name;
        public final String licenseType;
        public final String path;
        public License(String name, String licenseType, String path) {
            this.name = name;
            this.licenseType = licenseType;
            this.path = path;
        }
    }

    /**
     * The order of addAdapter sets the row order: license rows come before font rows, and
     * onItemClick tells them apart by item type. Both adapters get FontInfo's default typeface.
     */
    private CompositeAdapter buildAdapter(Context context, List<License> licenses, List<FontInfo> fontInfos, ThemeController themeController) {
        Typeface typeface = FontInfo.getDefaultTypeface();
        CompositeAdapter adapter = new CompositeAdapter();
        adapter.addAdapter(
                new LicenseAdapter(context, licenses, typeface)
        );
        adapter.addAdapter(
                new LicenseFontAdapter(context, fontInfos, typeface)
        );
        return adapter;
    }

    private static class LicenseAdapter extends ListBaseAdapter<License> {
        private Typeface typeface;

        public LicenseAdapter(Context context, List<License> objects, Typeface typeface) {
            super(context, objects);
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LicenseViewHolder licenseViewHolder;
            // A recycled view is reused only if its tag holds this adapter's holder type. Both
            // adapters inflate the same layout, so a view tagged with a FontViewHolder is inflated
            // anew instead of being cast.
            if (convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof LicenseViewHolder) {
                licenseViewHolder = (LicenseViewHolder) convertView.getTag(R.id.vtag_view_holder);
            } else {
                convertView = getInflater().inflate(R.layout.item_license_list, null, false);
                licenseViewHolder = new LicenseViewHolder();
                licenseViewHolder.nameView = (JTextView) convertView.findViewById(R.id.name);
                licenseViewHolder.licenseTypeView = (JTextView) convertView.findViewById(R.id.license_type);
                convertView.setTag(R.id.vtag_view_holder, licenseViewHolder);
            }

            License item = getItem(position);
            // Scaling runs on every bind, reused views included.
            ContentViewBinder.scaleView(convertView);

            if (licenseViewHolder.nameView != null) {
                // A null item blanks the text so a recycled row does not keep the previous row's
                // name.
                if (item != null) {
                    licenseViewHolder.nameView.setText(item.name);
                } else {
                    licenseViewHolder.nameView.setText("");
                }
                licenseViewHolder.nameView.setTypeface(typeface);
            }
            if (licenseViewHolder.licenseTypeView != null) {
                if (item != null) {
                    licenseViewHolder.licenseTypeView.setText(item.licenseType);
                } else {
                    licenseViewHolder.licenseTypeView.setText("");
                }
                licenseViewHolder.licenseTypeView.setTypeface(typeface);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever rows shift.
            return position;
        }

        private class LicenseViewHolder {
            public JTextView nameView;
            public JTextView licenseTypeView;
        }
    }

    private static class LicenseFontAdapter extends ListBaseAdapter<FontInfo> {
        private Typeface typeface;

        public LicenseFontAdapter(Context context, List<FontInfo> objects, Typeface typeface) {
            super(context, objects);
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FontViewHolder licenseViewHolder;
            // Same reuse rule as LicenseAdapter, keyed on FontViewHolder.
            if (convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof FontViewHolder) {
                licenseViewHolder = (FontViewHolder) convertView.getTag(R.id.vtag_view_holder);
            } else {
                // Reuses the license row layout, but only the name view is bound; the license_type
                // view keeps whatever the layout defines.
                convertView = getInflater().inflate(R.layout.item_license_list, null, false);
                licenseViewHolder = new FontViewHolder();
                licenseViewHolder.nameView = (JTextView) convertView.findViewById(R.id.name);
                convertView.setTag(R.id.vtag_view_holder, licenseViewHolder);
            }

            FontInfo item = getItem(position);
            ContentViewBinder.scaleView(convertView);

            if (licenseViewHolder.nameView != null) {
                if (item != null) {
                    // displayName is the only font field shown in the row.
                    licenseViewHolder.nameView.setText(item.displayName);
                } else {
                    licenseViewHolder.nameView.setText("");
                }
                licenseViewHolder.nameView.setTypeface(typeface);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class FontViewHolder {
            public JTextView nameView;
        }
    }

    /**
     * Parses the raw XML with DOM and turns each license element into a License from its name,
     * license-type and path attributes. A missing attribute makes getNodeValue throw. The catch
     * only logs, and only in debug builds, and the stream is closed in finally either way. The
     * result is null if the failure comes before the list is created.
     */
    private List<License> readLicenses(Context context) {
        InputStream stream = null;
        List<License> results = null;
        try {
            stream = context.getResources().openRawResource(R.raw.quatefen_licenses);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();
            NodeList licenses = root.getElementsByTagName("license");
            if (licenses == null) {
                return null;
            }
            results = new ArrayList<License>();
            for (int i = 0; i < licenses.getLength(); i++) {
                Node license = licenses.item(i);

                Node idAttr = license.getAttributes().getNamedItem("id");
                Node nameAttr = license.getAttributes().getNamedItem("name");
                Node licenseTypeAttr = license.getAttributes().getNamedItem("license-type");
                Node pathAttr = license.getAttributes().getNamedItem("path");

                String name = nameAttr.getNodeValue();
                String licenseType = licenseTypeAttr.getNodeValue();
                String path = pathAttr.getNodeValue();
                results.add(new License(name, licenseType, path));
            }
            return results;
        } catch (Exception e) {
            if (BuildConfigReader.debug) Log.e(TAG, "Failed to read licenses define.", e);
        } finally {
            if (stream != null) {
                // Close errors are ignored, since the list is already as complete as it will get.
                try { stream.close(); } catch (IOException ignore) {}
            }
        }
        // 読み込み途中で失敗した場合はそれまでに読み込めた分を返す
        return results;
    }

    private ThemeController createPresetSource(Context context) {
        // Wraps the font FontManager finds for the preset icon set in a PresetTheme; reload and
        // onCreateView each build their own.
        FontInfo fontInfo = FontManager.getInstance().findFont(IconSetType.PRESET, "");
        return new PresetTheme(context, fontInfo);
    }

    /**
     * インスタンス生成
     */
    public static LicenseListFragment newInstance() {
        // The title is passed as a string resource id under the "title" key of the arguments.
        Bundle args = new Bundle();
        args.putInt("title", R.string.licenses);
        LicenseListFragment fragment = new LicenseListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void reload() {
        // Each reload builds a fresh preset theme and asks onRefresh to apply the design with it.
        ThemeController themeController = createPresetSource(getActivity());
        onRefresh(new RefreshInfo().setApplyDesign(true), themeController);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the list and its adapter already exist when the theme is
        // applied.
        reload();

        JTextView header = (JTextView) view.findViewById(R.id.header_title);
        Typeface typeface = FontInfo.getDefaultTypeface();
        // The header keeps its layout font when no default typeface is available.
        if (typeface != null) {
            header.setTypeface(typeface);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item type decides the action; license rows have no detail screen.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof License) {
            return;
        } else if (object instanceof FontInfo) {
            FontInfo fontInfo = (FontInfo) object;
            // Fonts with an empty or null readme do nothing on tap.
            if (!TextUtils.isEmpty(fontInfo.readme)) {
                Intent intent = new Intent(getActivity(), FontIntroductionActivity.class);
                // Preset fonts that are not built in pass readme under extra_txt_path, and all
                // other fonts pass it under extra_txt; the name goes under extra_font_name in both
                // cases.
                if (fontInfo.isPreset() && !fontInfo.builtIn) {
                    intent.putExtra("extra_font_name", fontInfo.displayName);
                    intent.putExtra("extra_txt_path", fontInfo.readme);
                } else {
                    intent.putExtra("extra_font_name", fontInfo.displayName);
                    intent.putExtra("extra_txt", fontInfo.readme);
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_license_list, container, false);
        ThemeController themeController = createPresetSource(getActivity());

        listView = (JListView) view.findViewById(R.id.list);
        // May be null or partial if the XML could not be read fully.
        List<License> licenses = readLicenses(getActivity());
        List<FontInfo> fontInfos = new ArrayList<>();
        // System fonts are left out; every other font gets a row, with or without a readme.
        for (FontInfo fontInfo : FontManager.getInstance().getFonts()) {
            if (!fontInfo.isSystemFont()) {
                fontInfos.add(fontInfo);
            }
        }
        CompositeAdapter adapter = buildAdapter(
                getActivity(),
                licenses,
                fontInfos,
                themeController
        );
        listView.setAdapter(adapter);
        // Row taps are handled in onItemClick.
        listView.setOnItemClickListener(this);
        getArguments();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            default:
                break;
        }
    }
}
