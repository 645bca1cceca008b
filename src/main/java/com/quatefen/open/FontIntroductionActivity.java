/*
 * Shows a font introduction screen by building a FontIntroFragment from the intent extras and
 * placing it in the common container layout. If "extra_txt" is present, the text itself goes to
 * newInstanceWithFormat with a true flag. Otherwise the value of "extra_txt_path" goes to
 * newInstance. Either way "extra_font_name" is passed along, with null for any key that is absent.
 */
package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;
import com.quatefen.agenda.R;

/**
 * フォント導入案内画面。
 */
public class FontIntroductionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Bundle extra = (getIntent()==null ? null : getIntent().getExtras());
        // Missing extras become an empty Bundle, so the containsKey checks below never run on
        // null.
        if(extra==null) extra = new Bundle();
        FontIntroFragment fontIntro = null;

        if(extra.containsKey("extra_txt")) {
            fontIntro = FontIntroFragment.newInstanceWithFormat(
                    (!extra.containsKey("extra_font_name") ? null : extra.getString("extra_font_name")),
                    (!extra.containsKey("extra_txt") ? null : extra.getString("extra_txt")),
                    true );

        } else {
            fontIntro = FontIntroFragment.newInstance(
                    (!extra.containsKey("extra_font_name") ? null : extra.getString("extra_font_name")),
                    (!extra.containsKey("extra_txt_path") ? null : extra.getString("extra_txt_path")) );
        }

        // If a factory returns null, nothing is attached and the container stays empty.
        if(fontIntro==null) {
            return;
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy in the container.
        if(savedInstanceState==null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fontIntro)
                    .commit();
        }

    }

}
