package app.paging2;

import android.content.Context;

/**
 * The colour set list for option buttons (spinners) of the widget settings. In compact mode the
 * first row is the default label and no check boxes are shown.
 */
public class ColorSetAdapter extends ColorListAdapter {

    public ColorSetAdapter(Context context, boolean compactMode) {
        super(context, compactMode);
    }
}
