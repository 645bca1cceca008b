/*
 * Shows the recommended-search list screen at full window size, passing a serialized EventBase
 * from the "data" extra to a SearchRecommendFragment.
 */
package com.quatefen.open.platform.search;

import android.os.Bundle;
import android.view.WindowManager;

import app.base.BaseActivity;
import com.quatefen.agenda.R;
import app.agenda.event.EventBase;
import search.ui.SearchRecommendFragment;
import stats.SearchStats;

/**
 * 外部プラットフォーム向け検索画面表示Activity
 */
public class PFSearchListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		Bundle extras = getIntent()==null? null: getIntent().getExtras();
		EventBase bindEvent = extras!=null && extras.containsKey("data")? (EventBase) extras.getSerializable("data"): null;
		// Missing data does not close the screen: it is only counted, and the fragment is still
		// created with a null event.
		if(bindEvent==null){
			SearchStats.missingData.increment();
		}
		// Skipped on recreation so the restored fragment is kept.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, SearchRecommendFragment.newInstance(bindEvent))
					.commit();
		}
	}

}
