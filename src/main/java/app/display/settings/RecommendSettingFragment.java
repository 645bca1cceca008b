/*
 * Runs a settings screen for recommendations, with a display-mode spinner, a single-category
 * spinner, a count spinner, nineteen category check boxes and save and cancel buttons. On a fresh
 * start loadRecommendSettings reads GeneralPreferences in a DialogAsyncTask. It copies the values
 * into baseline fields through restoreFields and then pushes them into the widgets; on recreation
 * onCreateView rebuilds the baseline from the saved bundle instead. The setting button makes
 * saveRecommendSettings compare baseline values with live widget values and write or remove only
 * the preferences that differ. It then finishes the activity with RESULT_OK and the changed keys,
 * or RESULT_CANCELED if none changed. Spinner choices feed a FlurryTracker step, and a non-premium
 * user who picks HIDE gets a premium dialog whose dismissal moves the spinner back off HIDE.
 */
package app.display.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.quatefen.agenda.R;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import agreement.DialogAsyncTask;
import app.analytics.FlurryTracker;
import app.analytics.ToggleState;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import billing.PremiumManager;
import app.prefs.GeneralPreferences;
import app.prefs.RecommendTypes;
import app.util.CompareUtils;

/**
 * おすすめ設定画面
 */
public class RecommendSettingFragment extends BaseFragment2 implements View.OnClickListener,AdapterView.OnItemSelectedListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.DismissListener {

    private static final String TAG = RecommendSettingFragment.class.getSimpleName();

    /**
     * おすすめ設定画面の生成
     * @return おすすめ設定画面
     */
    public static RecommendSettingFragment newInstance() {
        // The title string resource id goes into the arguments under the key "title". This class
        // never reads that key back, so the name must match whatever reads the arguments.
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__recommend);
        RecommendSettingFragment instance = new RecommendSettingFragment();
        instance.setArguments(args);
        return instance;
    }

    /** 設定ボタン */
    private JButton settingButton;
    /** キャンセルボタン */
    private JButton cancelButton;
    /** おすすめ表示設定ボタン */
    private JOptionButton displayModeButton;
    /** 選択的おすすめ選択ボタン */
    private JOptionButton selectedRecommendButton;
    /** 選択的おすすめ件数選択ボタン */
    private JOptionButton selectedCountButton;
    /** 天気チェック */
    private JCheckBox weatherCheckBox;
    /** 今日チェック */
    private JCheckBox todayCheckBox;
    /** フェス関東チェック */
    private JCheckBox fesKantouCheckBox;
    /** 料理チェック */
    private JCheckBox cookingCheckBox;
    /** 経済チェック */
    private JCheckBox economyCheckBox;
    /** スポーツチェック */
    private JCheckBox sportsCheckBox;
    /** 音楽チェック */
    private JCheckBox musicCheckBox;
    /** その他チェック */
    private JCheckBox otherCheckBox;
    /** 記念日チェック */
    private JCheckBox anniversaryCheckBox;
    /** 年中行事チェック */
    private JCheckBox annualEventsCheckBox;
    /** お出かけチェック */
    private JCheckBox outingCheckBox;
    /** 美術チェック */
    private JCheckBox artCheckBox;
    /** 食べ物チェック */
    private JCheckBox foodCheckBox;
    /** 趣味チェック */
    private JCheckBox hobbyCheckBox;
    /** ファッションチェック */
    private JCheckBox fashionCheckBox;
    /** 占いチェック */
    private JCheckBox furtureTellingCheckBox;
    /** 交通情報チェック */
    private JCheckBox trafficInformationCheckBox;
    /** ゲームチェック */
    private JCheckBox gameCheckBox;
    /** アニメチェック */
    private JCheckBox animeCheckBox;

    /** おすすめ表示モード */
    private RecommendTypes.RecommendDisplayMode displayMode;
    /** 列挙的おすすめ設定 */
    private RecommendTypes.RecommendCategory selectedCategory;
    /** 列挙的おすすめ件数 */
    private Integer selectedCategoryCount;
    /** カテゴリごとの設定 */
    private Boolean categoryWeather;
    /**
     * This and the following category fields hold the baseline, meaning the values last loaded
     * from preferences or rebuilt from the saved bundle, not the live box states.
     * saveRecommendSettings compares against them and onSaveInstanceState writes them. Null means
     * no value was loaded or saved for that category.
     */
    private Boolean categoryToday;
    private Boolean categoryFesKantou;
    private Boolean categoryCooking;
    private Boolean categoryEconomy;
    private Boolean categorySports;
    private Boolean categoryMusic;
    private Boolean categoryOther;
    private Boolean categoryAnniversary;
    private Boolean categoryAnnualEvents;
    private Boolean categoryOuting;
    private Boolean categoryArt;
    private Boolean categoryFood;
    private Boolean categoryHobby;
    private Boolean categoryFashion;
    private Boolean categoryFurtureTelling;
    private Boolean categoryTrafficInformation;
    private Boolean categoryGame;
    private Boolean categoryAnime;

    /**
     * Maps each category check box's view id to its box. It is cleared and refilled in onCreateView each
     * time a view is created, so it only ever holds boxes from the current view.
     */
    private final Map<Integer,JCheckBox> checkBoxesById = new HashMap<>();

/**
 * 選択済の表示モードを取り出す。
 * @return 選択済の表示モード
 */
private RecommendTypes.RecommendDisplayMode getSelectedDisplayMode() {
    // The three get-selected methods share one shape. A missing button, a button whose adapter is
    // not the expected adapter class, or a button set to GONE all yield null, and
    // saveRecommendSettings turns null into removing the preference key.
    SpinnerAdapter adapter = (displayModeButton == null ? null : displayModeButton.getAdapter());
    if(!(adapter instanceof DisplayModeAdapter)) {
        return null;
    }
    final JOptionButton button = displayModeButton;
    // A GONE button counts as no choice even if it still holds a selected item, so hiding the
    // control is enough to clear its setting on the next save when the baseline had a value.
    if(button.getVisibility() == View.GONE) {
        return null;
    }

    Object item = button.getSelectedItem();
    // A null selected item fails the instanceof test as well, so an empty spinner also yields null
    // rather than throwing.
    return (item instanceof RecommendTypes.RecommendDisplayMode ? (RecommendTypes.RecommendDisplayMode)item : null);
}

/**
 * 選択済のカテゴリを取り出す。
 * @return 選択済のカテゴリ
 */
private RecommendTypes.RecommendCategory getSelectedCategory() {
    // The same three checks as getSelectedDisplayMode apply, tested here against CategoryAdapter
    // and the selected-recommend button.
    SpinnerAdapter adapter = (selectedRecommendButton == null ? null : selectedRecommendButton.getAdapter());
    if(!(adapter instanceof CategoryAdapter)) {
        return null;
    }
    final JOptionButton button = selectedRecommendButton;
    if(button.getVisibility() == View.GONE) {
        return null;
    }

    Object item = button.getSelectedItem();
    return (item instanceof RecommendTypes.RecommendCategory ? (RecommendTypes.RecommendCategory)item : null);
}

/**
 * 選択済のカテゴリ表示件数を取り出す。
 * @return 選択済のカテゴリ表示件数
 */
private Integer getSelectedCategoryCount() {
    // The same checks apply again with CountAdapter. A non-null result is one of that adapter's
    // Integer items, which are 3, 5 and 10.
    SpinnerAdapter adapter = (selectedCountButton == null ? null : selectedCountButton.getAdapter());
    if(!(adapter instanceof CountAdapter)) {
        return null;
    }
    final JOptionButton button = selectedCountButton;
    if(button.getVisibility() == View.GONE) {
        return null;
    }

    Object item = button.getSelectedItem();
    return (item instanceof Integer ? (Integer)item : null);
}

    /**
     * 状態を復元する。
     */
    private void loadRecommendSettings() {
        // 完了時に画面が破棄されていても参照を保持しない
        final WeakReference<RecommendSettingFragment> fragmentRef = new WeakReference<>(this);
        // The task is given the activity and this fragment. Preference reads happen in
        // doInBackground, and widgets are touched only in onPostExecute, through the weak
        // reference declared above.
        new DialogAsyncTask<Void,Void,Void>(getActivity(), this) {

            /** 表示モード */
            RecommendTypes.RecommendDisplayMode displayMode;
            /** 列挙的おすすめ設定 */
            RecommendTypes.RecommendCategory selectedCategory;
            /** 列挙的おすすめ件数 */
            Integer selectedCategoryCount;
            /** カテゴリごとの設定 */
            Boolean weather; // 天気情報
            // These task fields carry the loaded values from doInBackground to onPostExecute, so
            // the fragment's own fields change together in one step inside restoreFields.
            Boolean today; // きょうの予定
            Boolean fesKantou; // フェス、関東の音楽フェス
            Boolean cooking; // 料理
            Boolean economy; // 経済
            Boolean sports; // スポーツ
            Boolean music; // 音楽
            Boolean other; // その他
            Boolean anniversary; // 記念日
            Boolean annualEvents; // 年中行事
            Boolean outing; // お出かけ
            Boolean art; // 美術
            Boolean food; // 食べ物
            Boolean hobby; // 趣味
            Boolean fashion; // ファッション
            Boolean furtureTelling; // 占い
            Boolean traffic; // 交通情報
            Boolean game; // ゲーム
            Boolean anime; // アニメ

            // Every read here goes through GeneralPreferences.getInstance(), and nothing in this
            // method touches the fragment or its views.
            @Override
            protected Void doInBackground(Void... voids) {
                // 表示モード
                displayMode = RecommendTypes.RecommendDisplayMode.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("recommend_setting_display_mode"));
                // valueOfSelf can yield null, and only the display mode gets a fallback, which is
                // TODAY. The category and count get none and can stay null, and later the select
                // methods turn null into position 0.
                if(displayMode == null) {
                    displayMode = RecommendTypes.RecommendDisplayMode.TODAY;
                }

                // 列挙的おすすめ設定
                selectedCategory = RecommendTypes.RecommendCategory.valueOfSelf(GeneralPreferences.getInstance().getLegacyString("recommend_setting_selected_category"));
                // 列挙的おすすめ件数
                selectedCategoryCount = GeneralPreferences.getInstance().getLegacyInteger("recommend_setting_selected_category_count");
                // カテゴリごとの設定取得
                weather = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_weather", true); // 天気情報
                    // The second argument differs by category. Weather, today, fesKantou, sports,
                    // annualEvents, outing, art and food are read with true, and cooking, economy,
                    // music, other, anniversary, hobby, fashion, furtureTelling, traffic, game and
                    // anime with false.
                    today = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_today", true); // きょうの予定
                    fesKantou = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_fes_kantou", true); // フェス、関東の音楽フェス
                    cooking = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_cooking", false); // 料理
                    economy = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_economy", false); // 経済
                    sports = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_sports", true); // スポーツ
                    music = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_music", false); // 音楽
                    other = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_other", false); // その他
                    anniversary = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_anniversary", false); // 記念日
                    annualEvents = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_annual_events", true); // 年中行事
                    outing = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_outing", true); // お出かけ
                    art = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_art", true); // 美術
                    food = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_food", true); // 食べ物
                    hobby = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_hobby", false); // 趣味
                    fashion = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_fashion", false); // ファッション
                    furtureTelling = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_furture_telling", false); // 占い
                    traffic = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_traffic_information", false); // 交通情報
                    game = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_game", false); // ゲーム
                    anime = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_anime", false); // アニメ

                // 完了
                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {
                super.onPostExecute(ret);
                // If the reference is null, the fragment has been collected and the loaded values
                // are dropped with no field or widget change. Otherwise restoreFields sets the
                // baseline before the select and set calls update the widgets, so the fields
                // already hold the loaded values when the widgets change.
                final RecommendSettingFragment ref = fragmentRef.get();
                if (ref == null) {
                    return;
                }

                // 復元
                ref.restoreFields(displayMode, selectedCategory, selectedCategoryCount, weather, today, fesKantou, cooking, economy, sports, music, other, anniversary, annualEvents, outing, art, food, hobby, fashion, furtureTelling, traffic, game, anime);

                // おすすめ表示モードを選択
                ref.selectDisplayMode(displayMode);
                // UIに反映
                ref.selectCategory(selectedCategory);
                // カテゴリ表示件数を選択
                ref.selectCategoryCount(selectedCategoryCount);
                // 天気
                ref.setWeatherChecked(weather);
                // 今日
                ref.setTodayChecked(today);
                // フェス
                ref.setFesKantouChecked(fesKantou);
                // 料理
                ref.setCookingChecked(cooking);
                // 経済
                ref.setEconomyChecked(economy);
                // スポーツ
                ref.setSportsChecked(sports);
                // 音楽
                ref.setMusicChecked(music);
                // その他
                ref.setOtherChecked(other);
                // 記念日
                ref.setAnniversaryChecked(anniversary);
                // 年中行事
                ref.setAnnualEventsChecked(annualEvents);
                // お出かけ
                ref.setOutingChecked(outing);
                // 美術
                ref.setArtChecked(art);
                // 食べ物
                ref.setFoodChecked(food);
                // 趣味
                ref.setHobbyChecked(hobby);
                // ファッション
                ref.setFashionChecked(fashion);
                // 占い
                ref.setFurtureTellingChecked(furtureTelling);
                // 交通情報
                ref.setTrafficInformationChecked(traffic);
                // ゲーム
                ref.setGameChecked(game);
                // アニメ
                ref.setAnimeChecked(anime);
            }
        }.execute();
    }

    /**
     * 状態を保存する。
     */
    private void saveRecommendSettings() {
        // 保存しようとしている値を保管
        final RecommendTypes.RecommendDisplayMode lastDisplayMode = displayMode;
        // These last copies freeze the baseline as it stands when saving starts. The task compares
        // against these locals rather than the fields, so any later change to the fields does not
        // affect this save.
        final RecommendTypes.RecommendCategory lastSelectedCategory = selectedCategory;
        final Integer lastSelectedCategoryCount = selectedCategoryCount;
        final Boolean lastCategoryWeather = categoryWeather;
        final Boolean lastCategoryToday = categoryToday;
        final Boolean lastCategoryFesKantou = categoryFesKantou;
        final Boolean lastCategoryCooking = categoryCooking;
        final Boolean lastCategoryEconomy = categoryEconomy;
        final Boolean lastCategorySports = categorySports;
        final Boolean lastCategoryAnnualEvents = categoryAnnualEvents;
        final Boolean lastCategoryOuting = categoryOuting;
        final Boolean lastCategoryArt = categoryArt;
        final Boolean lastCategoryFood = categoryFood;

        // おすすめ表示モード
        final RecommendTypes.RecommendDisplayMode selectedDisplayMode = getSelectedDisplayMode();
        // 列挙的おすすめ設定
        final RecommendTypes.RecommendCategory selectedCategory = getSelectedCategory();
        // 列挙的おすすめ件数
        final Integer selectedCategoryCount = getSelectedCategoryCount();
        // カテゴリごとの選択状態を取得
        final Boolean weather = getWeatherChecked();
        // Widget values are read here, before the task is created, so the task works only on these
        // final locals. Each get-checked call yields null when its box is not bound.
        final Boolean today = getTodayChecked();
        final Boolean fesKantou = getFesKantouChecked();
        final Boolean cooking = getCookingChecked();
        final Boolean economy = getEconomyChecked();
        final Boolean sports = getSportsChecked();
        final Boolean music = getMusicChecked();
        final Boolean other = getOtherChecked();
        final Boolean anniversary = getAnniversaryChecked();
        final Boolean annualEvents = getAnnualEventsChecked();
        final Boolean outing = getOutingChecked();
        final Boolean art = getArtChecked();
        final Boolean food = getFoodChecked();
        final Boolean hobby = getHobbyChecked();
        final Boolean fashion = getFashionChecked();
        final Boolean furtureTelling = getFurtureTellingChecked();
        final Boolean traffic = getTrafficInformationChecked();
        final Boolean game = getGameChecked();
        final Boolean anime = getAnimeChecked();

        // 保存実行
        new DialogAsyncTask<Void,Void,ArrayList<String>>(getActivity(), this) {

            @Override
            protected ArrayList<String> doInBackground(Void... args) {
                // This collects the preference keys actually written or removed. The list is the
                // task's result and becomes the extra on the finishing activity.
                ArrayList<String> effectedSettings = new ArrayList<String>();

                // おすすめ表示モード
                if(!CompareUtils.objectsEqual(lastDisplayMode, selectedDisplayMode)) {
                    // A null screen value removes the key instead of storing a value. A later load
                    // then finds nothing, and for the display mode valueOfSelf gives null, which
                    // loadRecommendSettings turns into TODAY.
                    if(selectedDisplayMode == null) {
                        // removeDefault and putIntDefault use the same key string that
                        // loadRecommendSettings reads, so renaming a key means renaming it in both
                        // the load and the save.
                        GeneralPreferences.getInstance().removeDefault("recommend_setting_display_mode");
                    } else {
                        // The mode is stored as the int from value(), which loadRecommendSettings
                        // reads with getLegacyInteger and converts back with valueOfSelf.
                        GeneralPreferences.getInstance().putIntDefault("recommend_setting_display_mode", selectedDisplayMode.value());
                    }
                    // The key is listed whether it was written or removed. For example, a baseline
                    // of TODAY with ALL on screen writes ALL and lists the key, while TODAY
                    // against TODAY does neither.
                    effectedSettings.add("recommend_setting_display_mode");
                }

                // 列挙的おすすめ設定
                if(!CompareUtils.objectsEqual(lastSelectedCategory, selectedCategory)) {
                    // Here a null comes from getSelectedCategory, for example when the
                    // selected-recommend button is GONE, and the stored category is then removed.
                    if(selectedCategory == null) {
                        GeneralPreferences.getInstance().removeDefault("recommend_setting_selected_category");
                    } else {
                        // Unlike the mode, the category is stored as the String from value(),
                        // which matches the getLegacyString read in loadRecommendSettings.
                        GeneralPreferences.getInstance().putStringDefault("recommend_setting_selected_category", selectedCategory.value());
                    }
                    effectedSettings.add("recommend_setting_selected_category");
                }

                // 列挙的おすすめ件数
                if(!CompareUtils.objectsEqual(lastSelectedCategoryCount, selectedCategoryCount)) {
                    if(selectedCategoryCount == null) {
                        GeneralPreferences.getInstance().removeDefault("recommend_setting_selected_category_count");
                    } else {
                        // For example, with the count spinner on 10 and a baseline of 5, the
                        // values differ, so 10 is written here and the count key is listed below.
                        GeneralPreferences.getInstance().putIntDefault("recommend_setting_selected_category_count", selectedCategoryCount);
                    }
                    effectedSettings.add("recommend_setting_selected_category_count");
                }

                // カテゴリごとの選択状態
                    // 天気
                    if(!CompareUtils.objectsEqual(lastCategoryWeather, weather)) {
                        // The category blocks repeat the same pattern with putBooleanDefault:
                        // compare the baseline with the screen value, write or remove, then list
                        // the key. An unbound box reads as null, so its key is removed if the
                        // baseline held a value.
                        if(weather == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_weather");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_weather", weather);
                        }
                        effectedSettings.add("recommend_setting_category_weather");
                    }
                    // 今日
                    if(!CompareUtils.objectsEqual(lastCategoryToday, today)) {
                        if(today == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_today");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_today", today);
                        }
                        effectedSettings.add("recommend_setting_category_today");
                    }
                    // フェス、音楽イベント
                    if(!CompareUtils.objectsEqual(lastCategoryFesKantou, fesKantou)) {
                        if(fesKantou == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_fes_kantou");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_fes_kantou", fesKantou);
                        }
                        effectedSettings.add("recommend_setting_category_fes_kantou");
                    }
                    // 料理・レシピ
                    if(!CompareUtils.objectsEqual(lastCategoryCooking, cooking)) {
                        if(cooking == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_cooking");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_cooking", cooking);
                        }
                        effectedSettings.add("recommend_setting_category_cooking");
                    }
                    // 経済
                    if(!CompareUtils.objectsEqual(lastCategoryEconomy, economy)) {
                        if(economy == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_economy");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_economy", economy);
                        }
                        effectedSettings.add("recommend_setting_category_economy");
                    }
                    // スポーツ
                    if(!CompareUtils.objectsEqual(lastCategorySports, sports)) {
                        if(sports == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_sports");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_sports", sports);
                        }
                        effectedSettings.add("recommend_setting_category_sports");
                    }
                    // 年中行事
                    if(!CompareUtils.objectsEqual(lastCategoryAnnualEvents, annualEvents)) {
                        if(annualEvents == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_annual_events");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_annual_events", annualEvents);
                        }
                        effectedSettings.add("recommend_setting_category_annual_events");
                    }
                    // お出かけ
                    if(!CompareUtils.objectsEqual(lastCategoryOuting, outing)) {
                        if(outing == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_outing");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_outing", outing);
                        }
                        effectedSettings.add("recommend_setting_category_outing");
                    }
                    // 美術
                    if(!CompareUtils.objectsEqual(lastCategoryArt, art)) {
                        if(art == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_art");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_art", art);
                        }
                        effectedSettings.add("recommend_setting_category_art");
                    }
                    // 食べ物
                    if(!CompareUtils.objectsEqual(lastCategoryFood, food)) {
                        if(food == null) {
                            GeneralPreferences.getInstance().removeDefault("recommend_setting_category_food");
                        } else {
                            GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_food", food);
                        }
                        effectedSettings.add("recommend_setting_category_food");
                    }
                // 完了
                return effectedSettings;
            }

            @Override
            protected void onPostExecute(ArrayList<String> effectedSettings) {
                super.onPostExecute(effectedSettings);
                // The activity is looked up again when the task ends. If it is null, both
                // setResult and finish are skipped, and the preference writes above stand with no
                // result delivered.
                Activity activity = getActivity();
                if(activity != null) {
                    // For example, if only the weather box changed, the list holds
                    // recommend_setting_category_weather and the activity gets RESULT_OK with it.
                    // An empty list gives RESULT_CANCELED, the same result the cancel button sets.
                    if(effectedSettings == null || effectedSettings.isEmpty()) {
                        activity.setResult(Activity.RESULT_CANCELED);
                    } else {
                        // The Intent carries only the list of changed keys, under
                        // extra_effected_list.
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("extra_effected_list", effectedSettings);
                        activity.setResult(Activity.RESULT_OK, intent);
                    }
                    // finish runs in both branches, so the screen closes after every save whether
                    // or not anything changed.
                    activity.finish();
                }
            }
        }.execute();
    }

    /**
     * トラッキングを実施する
     * @param view 操作されたビュー
     */
    private void onSelectionChanged(View view) {
        // A null view gets id -1. It matches no case, and because null is an instance of neither
        // widget type, nothing is tracked.
        final int viewId = (view == null ? -1 : view.getId());
        String operation = null;
        String status = null;
        // For a check box, the event pairs an analytics name for the category with the box's
        // current checked state, read through the matching getter.
        if(view instanceof JCheckBox) {
            // value starts as false, but every case overwrites it. An id outside the switch leaves
            // operation null, and trackCategoryStatus then sends nothing.
            Boolean value = false;
            switch (viewId) {
                case R.id.category_weather:
                    // 天気
                    operation = "weather";
                    value = getWeatherChecked();
                    break;
                case R.id.category_today:
                    // 今日
                    operation = "today_events";
                    value = getTodayChecked();
                    break;
                case R.id.category_fes_kantou:
                    // フェス
                    operation = "festival";
                    value = getFesKantouChecked();
                    break;
                case R.id.category_cooking:
                    // 料理
                    operation = "cooking";
                    value = getCookingChecked();
                    break;
                case R.id.category_anime:
                    // アニメ・マンガ
                    operation = "anime";
                    value = getAnimeChecked();
                    break;
                case R.id.category_economy:
                    // 経済
                    operation = "economy";
                    value = getEconomyChecked();
                    break;
                case R.id.category_sports:
                    // スポーツ
                    operation = "sports";
                    value = getSportsChecked();
                    break;
                case R.id.category_music:
                    // 音楽
                    operation = "music";
                    value = getMusicChecked();
                    break;
                case R.id.category_other:
                    // その他
                    operation = "other";
                    value = getOtherChecked();
                    break;
                case R.id.category_anniversary:
                    // 記念日
                    operation = "anniversary";
                    value = getAnniversaryChecked();
                    break;
                case R.id.category_annual_events:
                    // 年中行事
                    operation = "annual_events";
                    value = getAnnualEventsChecked();
                    break;
                case R.id.category_outing:
                    // お出かけ
                    operation = "outing";
                    value = getOutingChecked();
                    break;
                case R.id.category_art:
                    // 美術
                    operation = "art";
                    value = getArtChecked();
                    break;
                case R.id.category_food:
                    // 食べ物
                    operation = "food";
                    value = getFoodChecked();
                    break;
                case R.id.category_hobby:
                    // 趣味
                    operation = "hobby";
                    value = getHobbyChecked();
                    break;
                case R.id.category_fashion:
                    // ファッション
                    operation = "fashion";
                    value = getFashionChecked();
                    break;
                case R.id.category_furture_telling:
                    // 占い
                    operation = "furture_telling";
                    value = getFurtureTellingChecked();
                    break;
                case R.id.category_traffic_information:
                    // 交通情報
                    operation = "traffic_information";
                    value = getTrafficInformationChecked();
                    break;
                case R.id.category_game:
                    // ゲーム
                    operation = "game";
                    value = getGameChecked();
                    break;
            }
            // This call is made even when no case matched. The null check on operation inside
            // trackCategoryStatus is what keeps unknown ids from producing an event.
            this.trackCategoryStatus(operation, value);
        }
        // A JOptionButton gets a string status instead: the display mode's value() as text, or the
        // category's value(). Any other button id leaves operation and status null, so nothing is
        // sent.
        if(view instanceof JOptionButton) {
            switch (viewId) {
                case R.id.recommend:
                    // おすすめ表示設定
                    operation = "display";
                    // getSelectedDisplayMode is called twice on the same widget. A hidden, empty
                    // or wrongly adapted spinner yields null, and then no event goes out.
                    status = (getSelectedDisplayMode() != null ? getSelectedDisplayMode().value().toString() : null);
                    break;
                case R.id.selected_recommend:
                    // 選択的おすすめ設定
                    operation = "selected";
                    status = (getSelectedCategory() != null ? getSelectedCategory().value() : null);
                case R.id.selected_recommend_count:
                default:
                    break;
            }
            this.trackOperationStatus(operation, status);
        }
    }

    /**
     * おすすめカテゴリ設定操作をトラッキング
     * @param operation オペレーション
     * @param status 設定したステータス(true/false)
     */
    private void trackCategoryStatus(final String operation, final Boolean status) {
        // Both values are required. A missing operation or a null checked state means no event at
        // all.
        if(operation == null || status == null) {
            return;
        }
        // The event is named recommend_setting and carries an operation pair and a status pair.
        // The status text comes from ToggleState for the Boolean.
        FlurryTracker.getInstance().sendEventWithKeyValues("recommend_setting", new String[]{
                        "operation", operation},
                new String[]{"status", ToggleState.valueOfSelf(status).value()});
    }

    /**
     * おすすめ設定操作をトラッキング
     * @param operation オペレーション
     * @param status 設定したステータス
     */
    private void trackOperationStatus(final String operation, final String status) {
        // This has the same guard as trackCategoryStatus. The status is already a string here, so
        // both trackers send the same event name with the same two keys.
        if(operation == null || status == null) {
            return;
        }
        FlurryTracker.getInstance().sendEventWithKeyValues("recommend_setting", new String[]{
                        "operation", operation},
                new String[]{"status", status});
    }

    /**
     * 状態をUIへ復元
     * @param displayMode 表示モード
     * @param selectedCategory 列挙的おすすめ設定
     * @param selectedCategoryCount 表示件数
     * @param weather カテゴリごとの設定：天気
     * @param today 今日
     * @param fesKantou フェス
     * @param cooking 料理
     * @param economy 経済
     * @param sports スポーツ
     * @param music 音楽
     * @param other その他
     * @param anniversary 記念日
     * @param annualEvents 年中行事
     * @param outing お出かけ
     * @param art 美術
     * @param food 食べ物
     * @param hobby 趣味
     * @param fashion ファッション
     * @param furtureTelling 占い
     * @param trafficInformation 交通情報
     * @param game ゲーム
     * @param anime アニメ・マンガ
     */
    private void restoreFields(RecommendTypes.RecommendDisplayMode displayMode, RecommendTypes.RecommendCategory selectedCategory, Integer selectedCategoryCount, Boolean weather, Boolean today, Boolean fesKantou, Boolean cooking, Boolean economy, Boolean sports, Boolean music, Boolean other, Boolean anniversary, Boolean annualEvents, Boolean outing, Boolean art, Boolean food, Boolean hobby, Boolean fashion, Boolean furtureTelling, Boolean trafficInformation, Boolean game, Boolean anime) {
        // Only fields are assigned here, no views. These fields are the baseline for saving and
        // the source for onSaveInstanceState.
        this.displayMode = displayMode;
        this.selectedCategory = selectedCategory;
        this.selectedCategoryCount = selectedCategoryCount;
        this.categoryWeather = weather;
        this.categoryToday = today;
        this.categoryFesKantou = fesKantou;
        this.categoryCooking = cooking;
        this.categoryEconomy = economy;
        this.categorySports = sports;
        this.categoryMusic = music;
        this.categoryOther = other;
        this.categoryAnniversary = anniversary;
        this.categoryAnnualEvents = annualEvents;
        this.categoryOuting = outing;
        this.categoryArt = art;
        this.categoryFood = food;
        this.categoryHobby = hobby;
        this.categoryFashion = fashion;
        this.categoryFurtureTelling = furtureTelling;
        this.categoryTrafficInformation = trafficInformation;
        this.categoryGame = game;
        this.categoryAnime = anime;
    }

    /**
     * おすすめ表示モードを選択する。
     * @param displayMode おすすめ表示モード
     */
    private void selectDisplayMode(RecommendTypes.RecommendDisplayMode displayMode) {
        // The three select methods share one shape. They do nothing unless the button has its
        // expected adapter, which onCreateView sets. A null value, or one whose position is
        // negative, is clamped to position 0.
        SpinnerAdapter adapter = (displayModeButton == null ? null : displayModeButton.getAdapter());
        if(!(adapter instanceof DisplayModeAdapter)) {
            return;
        }
        int position = (displayMode == null ? -1 : ((DisplayModeAdapter)adapter).getPosition(displayMode));
        // For example, a null mode gives -1, which is clamped to 0, and 0 is TODAY, the first
        // entry in DisplayModeAdapter's order of TODAY, SELECTED, ALL and HIDE.
        displayModeButton.setSelection(position < 0 ? 0 : position);
    }

    /**
     * 列挙的おすすめを選択する。
     * @param category カテゴリ
     */
    private void selectCategory(RecommendTypes.RecommendCategory category) {
        SpinnerAdapter adapter = (selectedRecommendButton == null ? null : selectedRecommendButton.getAdapter());
        if(!(adapter instanceof CategoryAdapter)) {
            return;
        }
        int position = (category == null ? -1 : ((CategoryAdapter)adapter).getPosition(category));
        // For categories, position 0 is the first constant of RecommendCategory.values(), since
        // CategoryAdapter lists the constants in that order.
        selectedRecommendButton.setSelection(position < 0 ? 0 : position);
    }

    /**
     * 選択的おすすめの表示件数を選択する。
     * @param count 表示件数
     */
    private void selectCategoryCount(Integer count) {
        SpinnerAdapter adapter = (selectedCountButton == null ? null : selectedCountButton.getAdapter());
        if(!(adapter instanceof CountAdapter)) {
            return;
        }
        int position = (count == null ? -1 : ((CountAdapter)adapter).getPosition(count));
        // A null count gives -1 and so position 0, which is the 3 entry of CountAdapter's {3, 5,
        // 10}.
        selectedCountButton.setSelection(position < 0 ? 0 : position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null fields are written. onCreateView reads a missing key back as null, so null survives
        // recreation. The values written are the baseline fields, not the live check box states.
        if(this.displayMode != null) {
            // Each key name here must match its containsKey read in onCreateView. The mode goes in
            // as its int value() and the category as its String value(), and onCreateView rebuilds
            // both with valueOfSelf.
            outState.putInt("arg_recommend", this.displayMode.value());
        }
        if(this.selectedCategory != null) {
            outState.putString("arg_selected_recommend", this.selectedCategory.value());
        }
        if(this.selectedCategoryCount != null) {
            outState.putInt("arg_selected_recommend_count", this.selectedCategoryCount);
        }
        if(this.categoryWeather != null) {
            outState.putBoolean("arg_category_weather", this.categoryWeather);
        }
        if(this.categoryToday != null) {
            outState.putBoolean("arg_category_today", this.categoryToday);
        }
        if(this.categoryFesKantou != null) {
            outState.putBoolean("arg_category_fes_kantou", this.categoryFesKantou);
        }
        if(this.categoryCooking != null) {
            outState.putBoolean("arg_category_cooking", this.categoryCooking);
        }
        if(this.categoryEconomy != null) {
            outState.putBoolean("arg_category_economy", this.categoryEconomy);
        }
        if(this.categorySports != null) {
            outState.putBoolean("arg_category_sports", this.categorySports);
        }
        if(this.categoryMusic != null) {
            outState.putBoolean("arg_category_music", this.categoryMusic);
        }
        if(this.categoryOther != null) {
            outState.putBoolean("arg_category_other", this.categoryOther);
        }
        if(this.categoryAnniversary != null) {
            outState.putBoolean("arg_category_anniversary", this.categoryAnniversary);
        }
        if(this.categoryAnnualEvents != null) {
            outState.putBoolean("arg_category_annual_events", this.categoryAnnualEvents);
        }
        if(this.categoryOuting != null) {
            outState.putBoolean("arg_category_outing", this.categoryOuting);
        }
        if(this.categoryArt != null) {
            outState.putBoolean("arg_category_art", this.categoryArt);
        }
        if(this.categoryHobby != null) {
            outState.putBoolean("arg_category_hobby", this.categoryHobby);
        }
        if (this.categoryFashion != null) {
            outState.putBoolean("arg_category_fashion", this.categoryFashion);
        }
        if (this.categoryFurtureTelling != null) {
            outState.putBoolean("arg_category_furture_telling", this.categoryFurtureTelling);
        }
        if(this.categoryTrafficInformation != null) {
            outState.putBoolean("arg_category_traffic_information", this.categoryTrafficInformation);
        }
        if(this.categoryFood != null) {
            outState.putBoolean("arg_category_food", this.categoryFood);
        }
        if(this.categoryGame != null) {
            outState.putBoolean("arg_category_game", this.categoryGame);
        }
        if(this.categoryAnime != null) {
            outState.putBoolean("arg_category_anime", this.categoryAnime);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences are loaded only on a fresh start. On recreation, onCreateView has already restored the
        // fields from the bundle.
        if(savedInstanceState == null) {
            // 初回のみ
            loadRecommendSettings();
        }
    }

    /**
     * カテゴリ表示件数の選択肢を管理するアダプタ
     */
    private class CountAdapter extends TextArrayAdapter<Integer> {

        /**
         * カテゴリ表示件数選択肢を生成する
         * @param context コンテキスト
         */
        public CountAdapter(Context context) {
            // The count choices are fixed as 3, 5 and 10, in that order. A stored count that
            // getPosition cannot place makes selectCategoryCount fall back to position 0, the 3
            // entry.
            super(context, new Integer[]{3, 5, 10});
        }

        @Override
        public String formatItem(int pos, Integer item) {
            // Labels are chosen by value, not by position. 10 and 5 each get their own string, and
            // every other item, 3 included, gets the 3 label.
            if(CompareUtils.objectsEqual(item, 10)) {
                return getContext().getString(R.string.settings__event_count_10);
            } else if(CompareUtils.objectsEqual(item, 5)) {
                return getContext().getString(R.string.settings__event_count_5);
            } else {
                return getContext().getString(R.string.settings__event_count_3);
            }
        }
    }

    /**
     * 列挙的おすすめの選択肢を管理するアダプタ
     */
    private class CategoryAdapter extends TextArrayAdapter<RecommendTypes.RecommendCategory> {

        public CategoryAdapter(Context context) {
            // The choices are every RecommendCategory constant in declaration order, so adding a
            // constant adds a spinner entry. The new constant also needs a case in formatItem to
            // get a label.
            super(context, RecommendTypes.RecommendCategory.values());
        }

        @Override
        public String formatItem(int pos, RecommendTypes.RecommendCategory item) {
            switch (item) {
                case WEATHER:
                    return getContext().getString(R.string.weather_info);
                case TODAY:
                    return getContext().getString(R.string.recommend_today);
                case ANNUAL_EVENTS:
                    return getContext().getString(R.string.recommend_annual_events);
                case FES_KANTOU:
                    return getContext().getString(R.string.recommend_fes_kantou);
                case OUTING:
                    return getContext().getString(R.string.recommend_outing);
                case ART:
                    return getContext().getString(R.string.recommend_art);
                case SPORTS:
                    return getContext().getString(R.string.recommend_sports);
                case MUSIC:
                    return getContext().getString(R.string.recommend_music);
                case ECONOMY:
                    return getContext().getString(R.string.recommend_economy);
                case COOKING:
                    return getContext().getString(R.string.recommend_cooking);
                case FOOD:
                    return getContext().getString(R.string.recommend_food);
                case HOBBY:
                    return getContext().getString(R.string.recommend_hobby);
                case FASHION:
                    return getContext().getString(R.string.recommend_fashion);
                case FURTURE_TELLING:
                    return getContext().getString(R.string.recommend_furture_telling);
                case TRAFFIC_INFORMATION:
                    return getContext().getString(R.string.recommend_traffic_information);
                case GAME:
                    return getContext().getString(R.string.recommend_game);
                case ANIME:
                    return getContext().getString(R.string.recommend_anime);
                default:
                    // A constant without a case gets an empty label, so the spinner shows a blank
                    // entry for it.
                    return "";
            }
        }
    }

    /**
     * 表示モードの選択肢を管理するアダプタ
     */
    private class DisplayModeAdapter extends TextArrayAdapter<RecommendTypes.RecommendDisplayMode> {

        public DisplayModeAdapter(Context context) {
            // Only these four modes are offered, in this order. The order decides which mode
            // position 0 means when selectDisplayMode falls back.
            super(context, new RecommendTypes.RecommendDisplayMode[]{RecommendTypes.RecommendDisplayMode.TODAY, RecommendTypes.RecommendDisplayMode.SELECTED, RecommendTypes.RecommendDisplayMode.ALL, RecommendTypes.RecommendDisplayMode.HIDE});
        }

        @Override
        public String formatItem(int pos, RecommendTypes.RecommendDisplayMode item) {
            // A mode without a case here would show an empty label in the spinner.
            switch (item) {
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
                case TODAY:
                    return getContext().getString(R.string.todays_recommended);
                case SELECTED:
                    return getContext().getString(R.string.selected_recommended);
                case ALL:
                    return getContext().getString(R.string.all_recommended);
                default:
                    return "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up below. A missing id gives null from
        // findViewById, and the listener calls that follow would then throw NullPointerException.
        View v = inflater.inflate(R.layout.fragment_recommend, container, false);
        getArguments();
        this.settingButton = (JButton)v.findViewById(R.id.setting);
        this.cancelButton = (JButton)v.findViewById(R.id.cancel);
        this.displayModeButton = (JOptionButton)v.findViewById(R.id.recommend);
        this.selectedRecommendButton = (JOptionButton)v.findViewById(R.id.selected_recommend);
        this.selectedCountButton = (JOptionButton)v.findViewById(R.id.selected_recommend_count);
        this.weatherCheckBox = (JCheckBox)v.findViewById(R.id.category_weather);
        this.todayCheckBox = (JCheckBox)v.findViewById(R.id.category_today);
        this.fesKantouCheckBox = (JCheckBox)v.findViewById(R.id.category_fes_kantou);
        this.cookingCheckBox = (JCheckBox)v.findViewById(R.id.category_cooking);
        this.economyCheckBox = (JCheckBox)v.findViewById(R.id.category_economy);
        this.sportsCheckBox = (JCheckBox)v.findViewById(R.id.category_sports);
        this.musicCheckBox = (JCheckBox)v.findViewById(R.id.category_music);
        this.otherCheckBox = (JCheckBox)v.findViewById(R.id.category_other);
        this.anniversaryCheckBox = (JCheckBox)v.findViewById(R.id.category_anniversary);
        this.annualEventsCheckBox = (JCheckBox)v.findViewById(R.id.category_annual_events);
        this.outingCheckBox = (JCheckBox)v.findViewById(R.id.category_outing);
        this.artCheckBox = (JCheckBox)v.findViewById(R.id.category_art);
        this.foodCheckBox = (JCheckBox)v.findViewById(R.id.category_food);
        this.hobbyCheckBox = (JCheckBox)v.findViewById(R.id.category_hobby);
        this.fashionCheckBox = (JCheckBox)v.findViewById(R.id.category_fashion);
        this.furtureTellingCheckBox = (JCheckBox)v.findViewById(R.id.category_furture_telling);
        this.trafficInformationCheckBox = (JCheckBox)v.findViewById(R.id.category_traffic_information);
        this.gameCheckBox = (JCheckBox)v.findViewById(R.id.category_game);
        this.animeCheckBox = (JCheckBox)v.findViewById(R.id.category_anime);

        // The fragment is the single click listener for both buttons and all category boxes.
        // onClick acts only on the setting and cancel ids, so a box click changes nothing until a
        // save reads the boxes.
        this.settingButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // The spinners use the item-selected listener instead, which sends each choice to
        // onItemSelected for tracking and for the premium check.
        this.displayModeButton.setOnItemSelectedListener(this);
        this.selectedRecommendButton.setOnItemSelectedListener(this);
        this.selectedCountButton.setOnItemSelectedListener(this);
        this.weatherCheckBox.setOnClickListener(this);
        this.todayCheckBox.setOnClickListener(this);
        this.fesKantouCheckBox.setOnClickListener(this);
        this.cookingCheckBox.setOnClickListener(this);
        this.economyCheckBox.setOnClickListener(this);
        this.sportsCheckBox.setOnClickListener(this);
        this.musicCheckBox.setOnClickListener(this);
        this.otherCheckBox.setOnClickListener(this);
        this.anniversaryCheckBox.setOnClickListener(this);
        this.annualEventsCheckBox.setOnClickListener(this);
        this.outingCheckBox.setOnClickListener(this);
        this.artCheckBox.setOnClickListener(this);
        this.foodCheckBox.setOnClickListener(this);
        this.hobbyCheckBox.setOnClickListener(this);
        this.fashionCheckBox.setOnClickListener(this);
        this.furtureTellingCheckBox.setOnClickListener(this);
        this.trafficInformationCheckBox.setOnClickListener(this);
        this.gameCheckBox.setOnClickListener(this);
        this.animeCheckBox.setOnClickListener(this);

        // Adapters are attached here, before any load result arrives. The get-selected and select
        // methods test for these exact adapter classes, and without them they return null or do
        // nothing.
        this.displayModeButton.setAdapter(new DisplayModeAdapter(getActivity()));
        this.selectedRecommendButton.setAdapter(new CategoryAdapter(getActivity()));
        // CountAdapter's items are Integers, which is the type getSelectedCategoryCount checks for
        // when it reads the selected item.
        this.selectedCountButton.setAdapter(new CountAdapter(getActivity()));

        // CheckBoxのリセット＆作成
        checkBoxesById.clear();
        checkBoxesById.put(R.id.category_weather, this.weatherCheckBox);
        checkBoxesById.put(R.id.category_today, this.todayCheckBox);
        checkBoxesById.put(R.id.category_fes_kantou, this.fesKantouCheckBox);
        checkBoxesById.put(R.id.category_cooking, this.cookingCheckBox);
        checkBoxesById.put(R.id.category_economy, this.economyCheckBox);
        checkBoxesById.put(R.id.category_sports, this.sportsCheckBox);
        checkBoxesById.put(R.id.category_music, this.musicCheckBox);
        checkBoxesById.put(R.id.category_other, this.otherCheckBox);
        checkBoxesById.put(R.id.category_anniversary, this.anniversaryCheckBox);
        checkBoxesById.put(R.id.category_annual_events, this.annualEventsCheckBox);
        checkBoxesById.put(R.id.category_outing, this.outingCheckBox);
        checkBoxesById.put(R.id.category_art, this.artCheckBox);
        checkBoxesById.put(R.id.category_food, this.foodCheckBox);
        checkBoxesById.put(R.id.category_hobby, this.hobbyCheckBox);
        checkBoxesById.put(R.id.category_fashion, this.fashionCheckBox);
        checkBoxesById.put(R.id.category_furture_telling, this.furtureTellingCheckBox);
        checkBoxesById.put(R.id.category_traffic_information, this.trafficInformationCheckBox);
        checkBoxesById.put(R.id.category_game, this.gameCheckBox);
        checkBoxesById.put(R.id.category_anime, this.animeCheckBox);

        // containsKey separates an absent key from a stored false or 0, so only keys that onSaveInstanceState wrote
        // become non-null. valueOfSelf may still yield null for the mode and category.
        if(savedInstanceState != null) {
            // 復元
            this.displayMode = (savedInstanceState.containsKey("arg_recommend") ? RecommendTypes.RecommendDisplayMode.valueOfSelf(savedInstanceState.getInt("arg_recommend")) : null);
            this.selectedCategory = (savedInstanceState.containsKey("arg_selected_recommend") ? RecommendTypes.RecommendCategory.valueOfSelf(savedInstanceState.getString("arg_selected_recommend")) : null);
            // getInt runs only when the key is present, so a saved count comes back as that number
            // and only an absent key gives null.
            this.selectedCategoryCount = (savedInstanceState.containsKey("arg_selected_recommend_count") ? savedInstanceState.getInt("arg_selected_recommend_count") : null);
            this.categoryWeather = (savedInstanceState.containsKey("arg_category_weather") ? savedInstanceState.getBoolean("arg_category_weather") : null);
            this.categoryToday = (savedInstanceState.containsKey("arg_category_today") ? savedInstanceState.getBoolean("arg_category_today") : null);
            this.categoryFesKantou = (savedInstanceState.containsKey("arg_category_fes_kantou") ? savedInstanceState.getBoolean("arg_category_fes_kantou") : null);
            this.categoryCooking = (savedInstanceState.containsKey("arg_category_cooking") ? savedInstanceState.getBoolean("arg_category_cooking") : null);
            this.categoryEconomy = (savedInstanceState.containsKey("arg_category_economy") ? savedInstanceState.getBoolean("arg_category_economy") : null);
            this.categorySports = (savedInstanceState.containsKey("arg_category_sports") ? savedInstanceState.getBoolean("arg_category_sports") : null);
            this.categoryMusic = (savedInstanceState.containsKey("arg_category_music") ? savedInstanceState.getBoolean("arg_category_music") : null);
            this.categoryOther = (savedInstanceState.containsKey("arg_category_other") ? savedInstanceState.getBoolean("arg_category_other") : null);
            this.categoryAnniversary = (savedInstanceState.containsKey("arg_category_anniversary") ? savedInstanceState.getBoolean("arg_category_anniversary") : null);
            this.categoryAnnualEvents = (savedInstanceState.containsKey("arg_category_annual_events") ? savedInstanceState.getBoolean("arg_category_annual_events") : null);
            this.categoryOuting = (savedInstanceState.containsKey("arg_category_outing") ? savedInstanceState.getBoolean("arg_category_outing") : null);
            this.categoryArt = (savedInstanceState.containsKey("arg_category_art") ? savedInstanceState.getBoolean("arg_category_art") : null);
            this.categoryFood = (savedInstanceState.containsKey("arg_category_food") ? savedInstanceState.getBoolean("arg_category_food") : null);
            this.categoryHobby = (savedInstanceState.containsKey("arg_category_hobby") ? savedInstanceState.getBoolean("arg_category_hobby") : null);
            this.categoryFashion = (savedInstanceState.containsKey("arg_category_fashion") ? savedInstanceState.getBoolean("arg_category_fashion") : null);
            this.categoryFurtureTelling = (savedInstanceState.containsKey("arg_category_furture_telling") ? savedInstanceState.getBoolean("arg_category_furture_telling") : null);
            this.categoryTrafficInformation = (savedInstanceState.containsKey("arg_category_traffic_information") ? savedInstanceState.getBoolean("arg_category_traffic_information") : null);
            this.categoryGame = (savedInstanceState.containsKey("arg_category_game") ? savedInstanceState.getBoolean("arg_category_game") : null);
            this.categoryAnime = (savedInstanceState.containsKey("arg_category_anime") ? savedInstanceState.getBoolean("arg_category_anime") : null);
        }

        return v;
    }

    @Override
    public void onDialogDismissed(int requestCode, Bundle data, DialogInterface dialogInterface) {
        // Request code 1 is the premium dialog that onItemSelected shows. Its data bundle may
        // carry the previously selected mode, keyed by the simple class name RecommendDisplayMode.
        switch (requestCode){
            case 1:
                RecommendTypes.RecommendDisplayMode lastDisplayMode = (data.containsKey(RecommendTypes.RecommendDisplayMode.class.getSimpleName())?
                        RecommendTypes.RecommendDisplayMode.valueOfSelf(data.getInt(RecommendTypes.RecommendDisplayMode.class.getSimpleName())) : null);
                // A missing mode or HIDE becomes TODAY, so the spinner is not left on HIDE after
                // the dialog closes. A stored SELECTED or ALL is put back unchanged.
                if(lastDisplayMode == null || RecommendTypes.RecommendDisplayMode.HIDE.equals(lastDisplayMode)) {
                    lastDisplayMode = RecommendTypes.RecommendDisplayMode.TODAY;
                }
                this.selectDisplayMode(lastDisplayMode);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A null view gets id -1 and matches no case, so the click is ignored.
        final int viewId = (v == null ? -1 : v.getId());
        switch (viewId) {
            // Saving does not finish the activity here. saveRecommendSettings finishes it from its
            // task once the writes are done.
            case R.id.setting:
                // 設定を保存
                saveRecommendSettings();
                break;
            // Cancel writes no preferences and closes at once with RESULT_CANCELED. getActivity is
            // called with no null check, so this relies on the fragment being attached.
            case R.id.cancel:
                // キャンセルなのでそのまま終了
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onDialogClick(int requestCode, Bundle data, DialogInterface dialogInterface, int which) {
        switch (requestCode){
            case 1:
                // Only the positive button acts, by starting PremiumActivity. The negative button
                // does nothing here, and putting the spinner back is handled in onDialogDismissed.
                if(which== DialogInterface.BUTTON_POSITIVE){
                    //登録画面へ
                    Intent intent = new Intent(getActivity(), PremiumActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Tracking runs first, for every selection on all three spinners, before any premium
        // check.
        this.onSelectionChanged(view);

        // parent is the spinner that fired, so its id tells which one it was. A null parent gives
        // id -1 and no context, and the premium check is skipped.
        final int viewId = (parent == null ? -1 : parent.getId());
        final Context ctx = (parent == null ? null : parent.getContext());
        if (ctx != null) {
            if (viewId == R.id.recommend) {
                // The premium check applies only to the display-mode spinner, and premium users
                // can pick any mode with no dialog.
                if (!PremiumManager.getInstance().isPremium(ctx)) {
                    Object item = parent.getItemAtPosition(position);
                    // Only HIDE triggers the dialog. A non-premium user who picks TODAY, SELECTED
                    // or ALL passes through with no dialog.
                    if (item instanceof RecommendTypes.RecommendDisplayMode && RecommendTypes.RecommendDisplayMode.HIDE.equals(item)) {

                        // The spinner's currently selected item is put into the dialog data so
                        // onDialogDismissed can reselect it. If that item is HIDE or absent, the
                        // dismissal falls back to TODAY.
                        Object lastItem = parent.getSelectedItem();

                        // ダイアログ表示
                        Bundle data = new Bundle();
                        if(lastItem instanceof RecommendTypes.RecommendDisplayMode) {
                            data.putInt(RecommendTypes.RecommendDisplayMode.class.getSimpleName(), ((RecommendTypes.RecommendDisplayMode)lastItem).value());
                        }
                        // Request code 1 ties this dialog to the case 1 branches in onDialogClick
                        // and onDialogDismissed. This fragment is passed as the first argument and
                        // implements both listener interfaces.
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 1, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.premium_function)
                                .setMessage(R.string.error_not_available_premium_ad)
                                .setPositiveButton(R.string.purchase_quatefen_premium)
                                .setNegativeButton(R.string.cancel)
                                .setData(data)
                                .setCancelable(false));
                        // The dialog is shown through DialogHelper with the current activity. The
                        // spinner keeps the HIDE choice until onDialogDismissed reselects a mode.
                        DialogHelper.showDialog(getActivity(), dialog);
                    }
                }
            }
        }
    }
    /**
     * Nothing needs to happen when the selection is cleared, because saving reads the spinners
     * directly.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** 各カテゴリの設定状態 */
    // 天気
    private void setWeatherChecked(Boolean weather) {
        // Each category has a setter and getter pair over its own box. All of them go through
        // setCheckedSafely and readChecked, so an unbound box is skipped on set and reads as null
        // on get.
        setCheckedSafely(weatherCheckBox, weather);
    }
    /**
     * The getters return the box's live state, not the baseline field. They are called from
     * saveRecommendSettings and onSelectionChanged.
     */
    private Boolean getWeatherChecked() {
        return readChecked(weatherCheckBox);
    }
    // 今日
    private void setTodayChecked(Boolean today) {
        setCheckedSafely(todayCheckBox, today);
    }
    private Boolean getTodayChecked() {
        return readChecked(todayCheckBox);
    }
    // フェス・関東の音楽イベント
    private void setFesKantouChecked(Boolean fesKantou) {
        setCheckedSafely(fesKantouCheckBox, fesKantou);
    }
    private Boolean getFesKantouChecked() {
        return readChecked(fesKantouCheckBox);
    }
    // 料理・レシピ
    private void setCookingChecked(Boolean cooking) {
        setCheckedSafely(cookingCheckBox, cooking);
    }
    private Boolean getCookingChecked() {
        return readChecked(cookingCheckBox);
    }
    // 経済
    private void setEconomyChecked(Boolean economy) {
        setCheckedSafely(economyCheckBox, economy);
    }
    private Boolean getEconomyChecked() {
        return readChecked(economyCheckBox);
    }
    // スポーツ
    private void setSportsChecked(Boolean sports) {
        setCheckedSafely(sportsCheckBox, sports);
    }
    private Boolean getSportsChecked() {
        return readChecked(sportsCheckBox);
    }
    // 音楽
    private void setMusicChecked(Boolean music) {
        setCheckedSafely(musicCheckBox, music);
    }
    private Boolean getMusicChecked() {
        return readChecked(musicCheckBox);
    }
    // その他
    private void setOtherChecked(Boolean other) {
        setCheckedSafely(otherCheckBox, other);
    }
    private Boolean getOtherChecked() {
        return readChecked(otherCheckBox);
    }
    // 記念日
    private void setAnniversaryChecked(Boolean anniversary) {
        setCheckedSafely(anniversaryCheckBox, anniversary);
    }
    private Boolean getAnniversaryChecked() {
        return readChecked(anniversaryCheckBox);
    }
    // 年中行事
    private void setAnnualEventsChecked(Boolean annualEvents) {
        setCheckedSafely(annualEventsCheckBox, annualEvents);
    }
    private Boolean getAnnualEventsChecked() {
        return readChecked(annualEventsCheckBox);
    }
    // お出かけ
    private void setOutingChecked(Boolean outing) {
        setCheckedSafely(outingCheckBox, outing);
    }
    private Boolean getOutingChecked() {
        return readChecked(outingCheckBox);
    }
    // 美術
    private void setArtChecked(Boolean art) {
        setCheckedSafely(artCheckBox, art);
    }
    private Boolean getArtChecked() {
        return readChecked(artCheckBox);
    }
    // 食べ物
    private void setFoodChecked(Boolean food) {
        setCheckedSafely(foodCheckBox, food);
    }
    private Boolean getFoodChecked() {
        return readChecked(foodCheckBox);
    }
    // 趣味
    private void setHobbyChecked(Boolean hobby) {
        setCheckedSafely(hobbyCheckBox, hobby);
    }
    private Boolean getHobbyChecked() {
        return readChecked(hobbyCheckBox);
    }
    // ファッション
    private void setFashionChecked(Boolean fashion) {
        setCheckedSafely(fashionCheckBox, fashion);
    }
    private Boolean getFashionChecked() {
        return readChecked(fashionCheckBox);
    }
    // 占い
    private void setFurtureTellingChecked(Boolean furtureTelling) {
        setCheckedSafely(furtureTellingCheckBox, furtureTelling);
    }
    private Boolean getFurtureTellingChecked() {
        return readChecked(furtureTellingCheckBox);
    }
    // 交通情報
    private void setTrafficInformationChecked(Boolean trafficInformation) {
        setCheckedSafely(trafficInformationCheckBox, trafficInformation);
    }
    private Boolean getTrafficInformationChecked() {
        return readChecked(trafficInformationCheckBox);
    }
    // ゲーム
    private void setGameChecked(Boolean game) {
        setCheckedSafely(gameCheckBox, game);
    }
    private Boolean getGameChecked() {
        return readChecked(gameCheckBox);
    }
    // アニメ・マンガ
    private void setAnimeChecked(Boolean anime) {
        setCheckedSafely(animeCheckBox, anime);
    }
    private Boolean getAnimeChecked() {
        return readChecked(animeCheckBox);
    }
    // Checkedセット共通メソッド
    private void setCheckedSafely(final JCheckBox checkBox, final Boolean checked){
        // A null box, such as before onCreateView has bound the views, is skipped. A null value
        // unchecks the box, so a category with no loaded value shows unchecked.
        if(checkBox != null){
            checkBox.setChecked((checked != null && checked));
        }
    }
    // Checked取得共通メソッド
    private Boolean readChecked(final JCheckBox checkBox){
        // This returns null rather than false for an unbound box. saveRecommendSettings therefore
        // removes the key instead of writing false when the baseline held a value.
        if(checkBox != null){
            return checkBox.isChecked();
        }
        else {
            return null;
        }
    }
}
