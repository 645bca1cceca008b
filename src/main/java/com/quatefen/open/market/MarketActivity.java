/*
 * Hosts the market screens in one container, choosing the first fragment from intent extras and
 * then swapping fragments as the MarketCallback methods are called. On first creation, a list type
 * given without a view type opens the detail list with the default search. Otherwise the category
 * chooses the calendar, design or home fragment. Later screens go through replaceFragment, which
 * adds each swap to the back stack.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.market.ui.CalendarMarketFragment;
import app.market.ui.DesignMarketFragment;
import types2.MarketCategory;
import types2.MarketListType;
import types2.SettingScope;

public class MarketActivity extends BaseActivity implements MarketFragment.MarketCallback {

    /**
     * フラグメントを差し替える
     */
    protected void replaceFragment(final MarketFragment fragment) {
        // Each swap goes on the back stack with no name, so Back undoes only this step and shows
        // the previous market screen.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(4099);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 13 with result code 7 or 8 passes the result on to this activity's
        // caller and closes it. Any other result leaves it open, and super runs in both cases.
        if (requestCode == 13 && (resultCode == 7 || resultCode == 8)) {
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        final Intent intent = getIntent();
        final Bundle args = (intent == null ? null : intent.getExtras());
        final MarketCategory viewType = (args != null && args.containsKey("arg_view_type") ? MarketCategory.valueOfSelf(args.getString("arg_view_type")) : null);
        final MarketListType listType = (args != null && args.containsKey("arg_list_type") ? MarketListType.valueOfSelf(args.getString("arg_list_type")) : null);
        final String itemId = (args != null && args.containsKey("arg_item_id") ? args.getString("arg_item_id") : null);
        // Fragments are built only on first creation. After a restore the fragment manager brings
        // back the existing fragment, and building one here would replace it and lose its state.
        if (savedInstanceState == null) {
            MarketFragment fragment = null;
            if (viewType == null && listType != null) {
                fragment = MarketDetailFragment.newInstanceWithDefaultSearch(null, listType, itemId, null);
            } else {
                // A missing view type counts as MARKET_TOP, which lands on the home fragment, as
                // does any category other than CALENDAR and DESIGN.
                switch (viewType == null ? MarketCategory.MARKET_TOP : viewType) {
                case CALENDAR:
                    fragment = CalendarMarketFragment.newDefaultInstance();
                    break;
                case DESIGN:
                    fragment = DesignMarketFragment.newDefaultInstance();
                    break;
                default:
                    fragment = MarketHomeFragment.newInstance();
                    break;
                }
            }
            // The first fragment is not added to the back stack, so Back from it leaves the
            // activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
    
    @Override
    public void onCalendarSelected() {
        replaceFragment(CalendarMarketFragment.newDefaultInstance());
    }

    @Override
    public void onDesignSelected() {
        replaceFragment(DesignMarketFragment.newDefaultInstance());
    }

    @Override
    public void onListItemSelected(final String keyword, final MarketListType listType, final String itemId, final String id, final SettingScope kind) {
        replaceFragment(MarketDetailFragment.newInstance(keyword, listType, itemId, id, kind));
    }
}
