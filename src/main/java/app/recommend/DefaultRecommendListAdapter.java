/*
 * Fixes RecommendListAdapter's constructor arguments to 30, three false flags and null.
 */
package app.recommend;

import android.content.Context;

public class DefaultRecommendListAdapter extends RecommendListAdapter implements ContentView {
    public DefaultRecommendListAdapter(Context context) {
        super(context, 30, false, false, false, null);
    }
}
