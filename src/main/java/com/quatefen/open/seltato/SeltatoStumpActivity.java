/*
 * Shows a themed list of stamped spots. onCreate inflates the layout and creates StumpInitializer,
 * whose constructor does all the setup: theme colors and font, the container background, a
 * SeltatoListAdapter seeded with a title row and a footer row, and the spots returned by
 * StampUtils.filterStamped. Tapping a row of type 12289 stores it with StampUtils, opens
 * SeltatoSpotDetailActivity and finishes this screen, and a row of type 12290 is marked as
 * loading. The remaining lifecycle overrides only delegate to the base class.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.sdk_common.market.content.ColorSet;

import java.util.ArrayList;
import java.util.List;

public class SeltatoStumpActivity extends FragmentActivity {

    // 詳細画像最大高さ
    // -------------------------------------------------------------
    private static int detailImageMaxHeight;


    /**
     * 画面の初期化処理をまとめたクラス
     */
    private class StumpInitializer {
        /**
         * Must run after setContentView, since it looks up views; as an inner class it calls the
         * activity's findViewById and assigns the outer fields mainContainer and listAdapter.
         */
        public StumpInitializer(final FragmentActivity callerActivity) {

            // The application context is used for the adapter and for starting the detail screen,
            // which is why FLAG_ACTIVITY_NEW_TASK is set below.
            final Context context = callerActivity.getApplicationContext();

            final ThemeController themeController = ThemeManager.getInstance().getController();
            final ColorSet colors = themeController.getTheme();

            // Layouts
            // ---------------------------------------------------------------------
            mainContainer = (LinearLayout) findViewById(R.id.main_container);

            // リストアイテムのカラーテーマの設定
            // -----------------------------------
            SeltatoListAdapter.ColorTheme colorTheme = new SeltatoListAdapter.ColorTheme();
            colorTheme.textColor = colors.title_color;
            colorTheme.containerColor = colors.back_color;
            colorTheme.headerTextColor = colors.header_text_color;
            colorTheme.headerBackground = colors.header_back_color;
            // The typeface stays null when the theme has no font set.
            colorTheme.typeface = themeController.getFontSet() != null ? themeController.getFontSet().getTextTypeface(context) : null;

            // 詳細画像最大高さ
            detailImageMaxHeight = getResources().getDimensionPixelSize(R.dimen.seltato_detail_image_maxheight);


            // 画面の基本背景色
            // ---------------------------------------------------------------------
            mainContainer.setBackgroundColor(colorTheme.containerColor);


            // スタンプ一覧リストビュー
            // ---------------------------------------------------------------------
            ListView listView = (ListView) findViewById(R.id.listview_sakachstamp);
            // The capacity of 100 only presizes the list; the rows are added below.
            listAdapter = new SeltatoListAdapter(
                    context, listView,
                    new ArrayList<SeltatoListAdapter.ListItem>(100),
                    colorTheme,
                    false,
                    new SeltatoListAdapter.ItemActionListener() {
                        @Override
                        public void onItemAction(final SeltatoListAdapter.ListItem item, final int position) {
                            // Only types 12289 and 12290 react; every other type, including the
                            // 12288 title row and the 12291 footer row created below, falls
                            // through.
                            switch (item.type) {
                                case 12289: {
                                    // スポットが選ばれたなら詳細画面を開く
                                    Intent intent = new Intent(context, SeltatoSpotDetailActivity.class);
                                    // The chosen item is passed through StampUtils, not through
                                    // the intent, which carries no extras.
                                    StampUtils.setStampResult(item);

                                    // NEW_TASK is required because the activity is started from
                                    // the application context rather than from an activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    // Finishing removes this list from the back stack once the
                                    // detail screen has been launched.
                                    finish();
                                    break;
                                }
                                case 12290: {
                                    // 読み込み中アイテムが選ばれたなら読み込み処理
                                    listAdapter.markLoadingItem(12290);
                                    break;
                                }
                            }
                        }
                    });
            listView.setAdapter(listAdapter);

            // 上部タイトルアイテム追加
            List<SeltatoListAdapter.ListItem> spotData = new ArrayList<SeltatoListAdapter.ListItem>();
            SeltatoListAdapter.ListItem titleItem = new SeltatoListAdapter.ListItem(12288,
                    getString(R.string.toolbar_stamp), null, null, null, 0, false);
            spotData.add(titleItem);

            // フッタアイテムセット
            SeltatoListAdapter.ListItem loadItem = new SeltatoListAdapter.ListItem(12291, null, null, null, null, -1, false);
            spotData.add(loadItem);

            // The title and footer rows are added first; the spots are set afterwards from
            // filterStamped.
            listAdapter.addItems(spotData);

            // スタンプしたイベント取得
            final EventLoader.FetchResult rslt = StampUtils.filterStamped();
            // Spots are set only when the result has at least one event; a null result, a null
            // list or an empty list clears them instead.
            if (rslt != null && (rslt.events != null && !rslt.events.isEmpty())) {
                // リストにデータをセット
                listAdapter.setSpots(rslt);
            } else {
                // データがなかった場合、空をセット
                listAdapter.clearSpots();
            }
        }


        /**
         * The body is empty; onDestroy calls it and then drops the initializer reference.
         */
        public void release()
        {

        }
    }

    private SeltatoListAdapter listAdapter;

    private StumpInitializer stumpInitializer;
    private LinearLayout mainContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sakachostump);

        Intent intent = getIntent();
        Bundle argument = null;
        if (intent != null) {
            argument = intent.getExtras();
        }

        // ページ本体の初期化
        stumpInitializer = new StumpInitializer(this);
    }

    @Override
    protected void onDestroy() {
        if (stumpInitializer != null) {
            stumpInitializer.release();
            stumpInitializer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
