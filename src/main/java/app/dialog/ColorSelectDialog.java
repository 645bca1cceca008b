/*
 * Shows a list of title colors, one row per key in EventDisplayUtils.titleColorKeys, each drawn in
 * its theme color with a radio button marking the current choice. Either newInstance stores the
 * request code and the current color id in the arguments. onCreateView reads them back, or reads
 * saved state when present, and hands the id to ColorAdapter. Tapping a row reports the key, or
 * its index, to the first matching listener on the target fragment or activity and then closes the
 * dialog. Cancel only closes it.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;
import app.astro.EventDisplayUtils;
import app.base.BaseFragment;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;

import java.util.List;

/**
 * 色指定ダイアログ
 */
public class ColorSelectDialog extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * インデックス選択リスナー
     */
    public interface OnColorIndexSelectedListener {
        void onColorIndexSelected(int requestCode, Integer colorIndex);
    }
    /**
     * 色ID選択リスナー
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int requestCode, String colorId);
    }

    /** 表示色 */
    private final static String[] colorIds;
    /**
     * Names are looked up by the same index as colorIds, so this list must follow the key order
     * and have at least as many entries as there are keys. Entry i is the label for key i.
     */
    private final static int[] colorNameResIds = new int[]{
            R.string.schedule_title_color,
            R.string.schedule_title_color_01,
            R.string.schedule_title_color_02,
            R.string.schedule_title_color_03,
            R.string.schedule_title_color_04,
            R.string.schedule_title_color_05,
            R.string.schedule_title_color_06,
            R.string.schedule_title_color_07,
            R.string.schedule_title_color_08,
            R.string.schedule_title_color_09,
            R.string.schedule_title_color_10,
            R.string.schedule_title_color_11,
            R.string.schedule_title_color_12,
            R.string.schedule_title_color_13,
            R.string.schedule_title_color_14,
            R.string.schedule_title_color_15,
            R.string.schedule_title_color_16,
            R.string.schedule_title_color_17,
            R.string.schedule_title_color_18,
            R.string.schedule_title_color_19,
            R.string.schedule_title_color_20
    };

    static {
        // colorIds is filled once, when the class is loaded, from the key list in its order at
        // that time.
        List<String> colors = EventDisplayUtils.titleColorKeys;
        colorIds = colors.toArray(new String[colors.size()]);
    }

    /** 色IDに相当するインデックスを返す */
    private static Integer indexOfColorId(String colorId) {
        // Linear search that returns the first matching position. An id not in the list, including
        // null, gives null rather than -1.
        for(int i=0; i<colorIds.length; i++) {
            if(colorIds[i].equals(colorId)) {
                return i;
            }
        }
        return null;
    }

    /** リクエスト */
    private int requestCode = -1;
    /** 選択色ID */
    private String selectedColorId;

    // Views
    private JButton cancelButton;
    private ListView listView;

    /**
     * 色指定ダイアログを生成して返す
     *
     * @param target 呼び出し元フラグメント
     * @param requestCode リクエストコード
     * @param colorIndex 現在選択されている色を表すインデックス
     * @return 色指定ダイアログ
     */
    public static ColorSelectDialog newInstance(Fragment target, int requestCode, Integer colorIndex) {
        String colorId;
        // A null index, or one outside 0 to colorIds.length-1, falls back to the first key. With
        // 21 keys, index 21 and index -1 both select colorIds[0]. This needs colorIds to be
        // non-empty.
        if(colorIndex!= null && colorIndex >= 0 && colorIndex < colorIds.length) {
            colorId = colorIds[colorIndex];
        } else {
            colorId = colorIds[0];
        }
        return newInstance(target, requestCode, colorId);
    }

    /**
     * 色指定ダイアログを生成して返す
     *
     * @param target 呼び出し元フラグメント
     * @param requestCode リクエストコード
     * @param colorId 現在選択されている色を表すID
     * @return 色指定ダイアログ
     */
    public static ColorSelectDialog newInstance(Fragment target, int requestCode, String colorId) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putInt("title", R.string.color_select);
        // With a null id no key is stored, and onCreateView then leaves selectedColorId null.
        if(colorId != null) {
            args.putString("arg_color_id", colorId);
        }

        ColorSelectDialog dialog = new ColorSelectDialog();
        // The target fragment is what onItemClick checks first for a listener. Its own request
        // code here is 0, and the caller's code travels in the arguments instead.
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    // Fragment overrides
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These use the same keys as the arguments, so onCreateView reads either bundle the same way.
        outState.putInt("request_code", requestCode);
        if(selectedColorId != null) {
            outState.putString("arg_color_id", selectedColorId);
        }
    }

    /**
     * フラグメントのビューを生成する。<br>
     * @param inflater インフレータ
     * @param container コンテナ
     * @param savedInstanceState 保存された状態
     *
     * @return 結果ビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_list, container, false);
        Bundle args = getArguments();

        // 保存済み情報を復元
        if(savedInstanceState != null) {
            // When saved state exists the arguments are not read at all, and a missing key then
            // gives null or -1.
            selectedColorId = savedInstanceState.containsKey("arg_color_id") ? savedInstanceState.getString("arg_color_id") : null;
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
        } else if(args != null) {
            selectedColorId = args.containsKey("arg_color_id") ? args.getString("arg_color_id") : null;
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
        }

        cancelButton = view.findViewById(R.id.cancel);
        listView = view.findViewById(R.id.list);

        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // The adapter takes the id once, at creation, so the checked row reflects selectedColorId
        // as it stood here.
        listView.setAdapter(new ColorAdapter(getActivity(), selectedColorId));
        // Queues a rebuild of all visible rows to run later on the UI thread, so getView is called
        // again for each row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.invalidateViews();
            }
        });

        return view;
    }

    /**
     * ダイアログを閉じる
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch(v == null ? -1 : v.getId()) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are the colorIds entries themselves, so an index listener gets the first
        // position holding an equal key.
        String colorId = ((ColorAdapter)parent.getAdapter()).getItem(position);

        FragmentActivity selectedActivity = getActivity();
        Fragment selectedFragment = getTargetFragment();
        // The getTargetFragment() result is tried before the activity, and an id listener before an index
        // listener. If none matches, the choice is dropped, but the dialog still closes.
        if(selectedFragment instanceof OnColorSelectedListener) {
            ((OnColorSelectedListener)selectedFragment).onColorSelected(requestCode, colorId);
        } else if(selectedFragment instanceof OnColorIndexSelectedListener) {
            ((OnColorIndexSelectedListener)selectedFragment).onColorIndexSelected(requestCode, indexOfColorId(colorId));
        } else if(selectedActivity instanceof OnColorSelectedListener) {
            ((OnColorSelectedListener)selectedActivity).onColorSelected(requestCode, colorId);
        } else if(selectedActivity instanceof OnColorIndexSelectedListener) {
            ((OnColorIndexSelectedListener)selectedActivity).onColorIndexSelected(requestCode, indexOfColorId(colorId));
        }

        onDismiss(getDialog());
    }

    // Inner classes
    private class ColorAdapter extends ArrayAdapter<String> {
        /**
         * Never null: a null or empty id is stored as "", so the equals check in getView needs no
         * null guard and then checks no row.
         */
        private final String selectedId;
        public ColorAdapter(Context context, String colorId) {
            // Passing colorIds as the item list makes getItem(position) return the key, which is
            // what onItemClick reports.
            super(context, R.layout.item_select_radio, R.id.title, ColorSelectDialog.colorIds);

            selectedId = (TextUtils.isEmpty(colorId) ? "" : colorId);
        }
        /**
         * Returns "" for an id not in colorIds, so such a row shows an empty label.
         */
        private String getColorName(String colorId) {
            for(int i=0; i<ColorSelectDialog.colorIds.length; i++) {
                if(ColorSelectDialog.colorIds[i].equals(colorId)) {
                    return getContext().getString(ColorSelectDialog.colorNameResIds[i]);
                }
            }
            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter fills R.id.title with the raw key, and the lines below overwrite it
            // with the localized name.
            View view = super.getView(position, convertView, parent);
            String colorId = getItem(position);

            ContentViewBinder.scaleView(view);
            CalendarColorSet colorSet = ThemeManager.getInstance().getTheme();

            TextView title = view.findViewById(R.id.title);
            if(title != null) {
                title.setText(getColorName(colorId));
                // A key the theme has no color for falls back to the theme's default title color.
                Integer color = colorSet.getColorByName(colorId);
                if(color == null) {
                    title.setTextColor(colorSet.title_color);
                } else {
                    title.setTextColor(color);
                }
            }

            RadioButton radio = (JRadioButton) view.findViewById(R.id.radio);
            if(radio != null) {
                // Set on every row, not only the selected one, because a recycled view may still
                // carry the checked state of another position.
                radio.setChecked(selectedId.equals(colorId));
            }

            return view;
        }
    }
}
