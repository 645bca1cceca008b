/*
 * Keeps the application context and the source of the material files that every theme uses. It
 * also builds the theme's fixed subfolders for colour sets, images and strings from the provider's
 * root file, and subclasses read their material through these helpers.
 */
package app.theme;

import android.content.Context;

import app.util.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;

/**
 * 着せ替え素材の基本構成情報を提供するabstractクラス
 */
public abstract class ThemeBase implements CalendarSource {

    private final WeakReference<Context> appContext;

    private final FileProvider source;

    /**
     * 着せ替えを構成するベースクラス作成する。
     *
     * @param context コンテキスト。
     * @param source 素材ファイル群のルートとなるディレクトリ。
     */
    public ThemeBase(final Context context, final FileProvider source) {
        // Only the application context is kept, and only weakly, so getAppContext can return null
        // once that context has been collected.
        this.appContext = new WeakReference<Context>(context.getApplicationContext());
        this.source = source;
    }

    /**
     * カレンダー素材を構成するルートディレクトリを返す。
     *
     * @return 素材を構成するルートディレクトリ。
     */
    public File getRootDir() {
        return source.getFile();
    }

    protected String hashKey(final String key) {
        byte[] bytes = AppUtils.md5(key.getBytes());
        // BigInteger reads the digest as a signed number, so abs() keeps the base-36 text free of
        // a minus sign. getBytes uses the platform charset.
        return new BigInteger(bytes).abs().toString(36);
    }

    protected File colorSetDir() {
        return new File(getRootDir(), "colorsets");
    }

    protected Context getAppContext() {
        return appContext.get();
    }

    protected FileProvider getSource() {
        return source;
    }

    protected File imageDir() {
        return new File(getRootDir(), "theme_res/images");
    }

    protected File stringDir() {
        return new File(getRootDir(), "theme_res/strings");
    }
}
