/*
 * Product detail activity that shows another product in place: showMessage swaps in a detail
 * fragment for the given id, with no back stack entry.
 */
package com.quatefen.open.market;

import app.market.ui.MarketProductDetailFragment;
import app.market.ui.MessageListener;

public class MarketAnotherProductDetailActivity extends MarketProductDetailActivity implements MessageListener {

    @Override
    public void showMessage(String productId) {
        final MarketProductDetailFragment fragment = MarketProductDetailFragment.newInstance(productId);
        getSupportFragmentManager().beginTransaction().replace(com.quatefen.agenda.R.id.container, fragment).setTransition(4099).commit();
    }
}
