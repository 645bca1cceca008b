/*
 * Shows the event-calendar search detail screen at full window size. It reads a "type" string and
 * a Parcelable "data" extra from the intent and closes itself unless the type resolves to
 * EVENT_CALENDAR and the data is a SearchEventCalendar. Otherwise it puts a SearchEventFragment
 * built from that data in the shared container.
 */
package com.quatefen.open.platform.search;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;

import app.base.BaseActivity;
import app.calendartype.CalendarType;
import com.quatefen.agenda.R;
import com.quatefen.open.platform.search.define.SearchEventCalendar;
import search.ui.SearchEventFragment;

/**
 * 外部プラットフォーム向け検索画面表示Activity
 */
public class PFSearchDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		Bundle extras = getIntent()==null? null: getIntent().getExtras();
		String type = extras!=null && extras.containsKey("type")? extras.getString("type"): null;
		final Parcelable bind = extras!=null && extras.containsKey("data")? extras.getParcelable("data"): null;
		if(bind==null){
			finish();
			return;
		}
		CalendarType calendarType = CalendarType.valueOfSelf(type);
		if(CalendarType.EVENT_CALENDAR.equals(calendarType)){
			if(!(bind instanceof SearchEventCalendar)) { finish(); return; }
			// Runs only on first creation: after recreation the fragment manager restores the
			// existing fragment, and replacing it again would throw that one away.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, SearchEventFragment.newInstance((SearchEventCalendar)bind))
					.commit();
			}
		}else{
			finish();
			return;
		}
	}

}
