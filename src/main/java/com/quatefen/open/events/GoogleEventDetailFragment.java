/*
 * Shows one instance of a calendar-provider event and lets the user delete it, toggle its
 * completed state, copy it into a new event or edit it, reporting outcomes to the host activity
 * through setResult. onCreateView reads the event id and selected date, and onViewCreated starts
 * loadEvent. loadEvent fetches the instance, its calendar, icon/mark extended properties and
 * reminders off the main thread, then setEventData stores them and updateViews refreshes buttons
 * and the list. Button taps open dialogs keyed by request ids, and onDialogClick answers them by
 * running deleteEvent or updateCompleteFlag. Calendar read and write permissions are rechecked at
 * most entry points.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.base.BaseFragment2;
import calendarsync.CalendarEventUtils;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import app.eventlist.GoogleEventView;
import app.gcal.CalendarQueries;
import app.gcal.EventQueries;
import app.gcal.ExtendedPropertyQueries;
import app.gcal.ReminderQueries;
import app.listing.CompositeAdapter;
import app.prefs.GeneralPreferences;
import agreement.RecurringEventOps;
import app.astro.DialogHelper;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.OptionalAlertDialogFragment;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class represents a fragment for event details.
 */
public class GoogleEventDetailFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener, OptionalAlertDialogFragment.NeverAskListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {

	/**
	 * Used only as the log tag for debug-build error logging in the background tasks.
	 */
	private static final String TAG = GoogleEventDetailFragment.class.getSimpleName();

	private JTextView headerTitle;
	private JStickyHeaderListView listView;
	private JButton deleteButton;
	private JButton completeButton;
	private JButton copyButton;
	private JButton editButton;

	/**
	 * The only section inside the list's CompositeAdapter; it is created in createAdapter, so it
	 * stays null when the list was set up without calendar permissions.
	 */
	private GoogleEventView adapter;

    /**
     * Taken from saved state or fragment arguments, and replaced by the id returned from a
     * successful completed-flag update.
     */
    private Long eventId;

    /**
     * Null when neither bundle held "selected_date"; passed to the instance query and to the edit
     * screen to pick the occurrence.
     */
    private Long selectedDate;

    /**
     * Filled lazily by loadCalendar and overwritten by setEventData; the copy action needs it
     * non-null.
     */
    private GcalContract.Calendar calendar;

    private GcalContract.InstanceEvent instanceEvent;

    private GcalContract.ExtendedProperties extendedProperties;

    private List<GcalContract.Reminder> reminders;

    /**
     * Derived in setEventData from the calendar's access level; updateViews uses it to show or
     * hide the delete, complete and edit buttons.
     */
    private boolean completable = false;

    /**
     * Constructor.
     */
	public GoogleEventDetailFragment() {
	}

	@SuppressLint("MissingPermission")
    private StickyListHeadersAdapter createAdapter() {
		// Wrapping the view in a CompositeAdapter matters, because updateAdapter refreshes the
		// list only when the list's adapter is a CompositeAdapter.
		CompositeAdapter compositeAdapter = new CompositeAdapter(getActivity());

		// 予定表示領域
		adapter = new GoogleEventView(getActivity());
		// The view gets this fragment so it can refer back to it.
		adapter.setFragment(this);
		compositeAdapter.addAdapter(adapter);

		return compositeAdapter;
	}

	/**
	 * カレンダー取得する
	 * @param calendarId ID
	 * @return カレンダー（権限がない場合はnull）
	 */
	private GcalContract.Calendar loadCalendar(long calendarId) {
		// Needs both calendar permissions, or it returns null. The first successful query is
		// cached in the field, and later calls return that cached calendar without querying again,
		// whatever calendarId they pass.
		Activity activity = getActivity();
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    			&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
    		if (this.calendar == null) {
        		this.calendar = CalendarQueries.getCalendar(getActivity(), calendarId);
    		}
    		return this.calendar;
    	}
    	return null;
	}

	/**
	 * 予定を取得する
	 * @param eventId ID
	 */
	@SuppressLint("MissingPermission")
    private void loadEvent(final long eventId, final Long selectedDate) {
        // The activity is held weakly so the task does not keep it alive; if it has been
        // collected, doInBackground returns null.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Boolean>() {
        	// Results are held on the task and handed to the fragment only in onPostExecute, which
        	// runs on the main thread.
        	private GcalContract.Calendar calendar = null;
        	private GcalContract.InstanceEvent event = null;
        	private GcalContract.ExtendedProperties extendedProperties = null;
        	private List<GcalContract.Reminder> reminders = null;
            @Override
            protected Boolean doInBackground(Void... params) {
    			Activity activity = activityRef.get();
    			if (activity == null) return null;
    			// selectedDate picks which occurrence of a recurring event is loaded; a null
    			// instance returns false, which finishes the activity.
    			this.event = EventQueries.getInstanceEvent(activity, eventId, selectedDate);
    			if (this.event == null) {
    				return false;
    			}
    			this.calendar = loadCalendar(this.event.calendarId);
    			if (this.calendar == null) {
    				return false;
    			}
    			// 旧キー(_quatefen_iconmark)で保存されたデータも取得する
    			this.extendedProperties = ExtendedPropertyQueries.getExtendedProperty(activity, eventId, "_quatefen_iconmark");
    			// The new key is read only when the old key found nothing, so data under the old
    			// key wins if both exist.
    			if (this.extendedProperties == null) {
    			    this.extendedProperties = ExtendedPropertyQueries.getExtendedProperty(activity, eventId, "com.quatefen.open/iconmark");
    			}
                // Reminders are looked up by the instance's rowId, not by the eventId argument.
                this.reminders = ReminderQueries.queryReminders(activity, event.rowId).readAll(true);
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Both null (activity gone in the background) and false (event or calendar
                // missing) count as failure; the activity is finished if it still exists.
                if (result == null || !result) {
                	Activity activity = activityRef.get();
                	if (activity != null) {
	                	activity.finish();
	                	return;
                	}
                }
                // setEventData must run first so that completable is current when updateViews sets
                // button visibility.
                setEventData(this.calendar, this.event, this.extendedProperties, this.reminders);
        		updateViews(this.calendar, this.event, this.extendedProperties, this.reminders);
            }
        }.execute();

	}

    /**
     * 新しいフラグメントのインスタンス（イベント日付詳細フラグメント）を返却する。
     * @param eventId ID
     * @param selectedDate 選択日
     * @return フラグメント
     */
    public static GoogleEventDetailFragment newInstance(long eventId, Long selectedDate) {
        // selectedDate is left out when null, so onCreateView's containsKey check reads it back as
        // null rather than 0.
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateView and written in onSaveInstanceState.
        args.putLong("id", eventId);
        if (selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }
        GoogleEventDetailFragment fragment = new GoogleEventDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAdapter(GcalContract.Calendar calendar, GcalContract.InstanceEvent event, List<GcalContract.Reminder> reminders) {
    	// listView is null before onCreateView, and it has no adapter when permissions were
    	// missing; both cases skip the refresh.
    	StickyListHeadersAdapter dataAdapter = (listView == null) ? null : listView.getAdapter();
        if (!(dataAdapter instanceof CompositeAdapter)) {
        	// 未初期化のアダプタは無視
        	return;
        }
        {
	        GoogleEventView adapter = this.adapter;
	        if (adapter != null) {
	        	// Cleared before the new event is set, so the view holds only the latest load.
	        	adapter.clear();
	        	adapter.setEvent(calendar, event, reminders);
	        }
        }

        CompositeAdapter listAdapter = (CompositeAdapter) dataAdapter;
        listAdapter.notifyDataSetChanged();

    }

	private void updateViews(GcalContract.Calendar calendar, GcalContract.InstanceEvent event, GcalContract.ExtendedProperties extendedProperties, List<GcalContract.Reminder> reminders) {

        // Example: a calendar with CAL_ACCESS_READ (200) is below CAL_ACCESS_CONTRIBUTOR (500), so
        // completable is false and delete, complete and edit become INVISIBLE, while copy stays
        // VISIBLE.
        if (this.deleteButton != null) {
        	this.deleteButton.setVisibility(completable ? View.VISIBLE : View.INVISIBLE);
        }
        if (this.completeButton != null) {
        	// The label offers the opposite state: when hasColorMark(event.title) is true the
        	// button reads R.string.uncompleted, otherwise R.string.completed.
        	this.completeButton.setText(getString((CalendarEventUtils.hasColorMark(event.title) ? R.string.uncompleted : R.string.completed)));
        	this.completeButton.setVisibility(completable ? View.VISIBLE : View.INVISIBLE);
    		// This preference defaults to true; when it is false, the complete button is hidden
    		// even for a completable event.
    		if (!GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true)) {
    			completeButton.setVisibility(View.INVISIBLE);
        	}
        }
        if (this.editButton != null) {
        	this.editButton.setVisibility(completable ? View.VISIBLE : View.INVISIBLE);
        }
        if (this.copyButton != null) {
        	this.copyButton.setVisibility(View.VISIBLE);
        }

        if (this.headerTitle != null) {
            // A missing calendar or calendar name gives an empty header.
            String headerTitle = (calendar == null || calendar.name == null) ? "" : calendar.name;
            this.headerTitle.setText(headerTitle);
        }

        updateAdapter(calendar, event, reminders);
	}

    private void setEventData(GcalContract.Calendar calendar, GcalContract.InstanceEvent instanceEvent, GcalContract.ExtendedProperties extendedProperties, List<GcalContract.Reminder> reminders) {
        this.calendar = calendar;
        this.instanceEvent = instanceEvent;
        this.extendedProperties = extendedProperties;
        this.reminders = reminders;
        // Example: a calendar with CAL_ACCESS_OWNER (700) and a loaded instance gives true; a null
        // instance or calendar gives false whatever the access level.
        this.completable = instanceEvent != null && calendar != null && calendar.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

	@Override
    public void onResume() {
    	super.onResume();
    	// パーミッションチェック
    	Activity activity = getActivity();
    	// Without both permissions the fragment does not stay: the activity finishes when
    	// getFragmentManager().getBackStackEntryCount() is zero or less, otherwise getFragmentManager().popBackStack() is called.
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
    			|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
    		this.getFragmentManager();
            if (getFragmentManager().getBackStackEntryCount() <= 0) {
                activity.finish();
            } else {
                getFragmentManager().popBackStack();
            }
    	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written, so onCreateView restores absent keys as null.
        super.onSaveInstanceState(outState);
        if (this.eventId != null) {
            outState.putLong("id", this.eventId);
        }
        if (this.selectedDate != null) {
            outState.putLong("selected_date", this.selectedDate);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The event loads only when an id is known and both permissions are granted; otherwise the
        // view stays empty and onResume handles leaving.
        if (this.eventId != null) {
        	Activity activity = getActivity();
        	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
        			|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        	} else {
        		loadEvent(this.eventId, this.selectedDate);
        	}
        }
    }

    /**
     * 予定表を削除
     * @param mode 繰り返し削除モード。通常の場合はnull
     */
    @SuppressLint("MissingPermission")
    public void deleteEvent(final RecurringEventOps.RepeatMode mode) {
        // Id and date are captured when the method is called. mode is null for a single,
        // non-recurring deletion.
        final Long id = this.eventId;
        final Long date = this.selectedDate;
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                	Activity activity = activityRef.get();
                	if (activity == null) return false;
                    // Exceptions are caught and reported as false, so a failed delete shows the
                    // error dialog instead of crashing the task.
                    return RecurringEventOps.deleteRepeatSchedule(activity.getApplicationContext(), id, date, mode);
                } catch (Exception e) {
                	if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to delete.", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
            	super.onPostExecute(result);
            	FragmentActivity activity = activityRef.get();
            	// On failure, dialog 258 is shown with this fragment as its target. On success,
            	// result 6 is set and the activity finishes, which onActivityResult also passes on
            	// for edits that delete.
            	if (result == null || !result) {
            		Fragment fragment = fragmentRef.get();
            		if (activity != null && fragment != null) {
						DialogHelper.showDialog(
								activity,
	                    		JAlertDialogFragment.newInstance(fragment, 258,
	                    		new JAlertDialogFragment.Builder()
								.setTitle(R.string.error)
								.setMessage(R.string.error_delete_explanation)
								.setPositiveButton(R.string.ok)
								));
            		}
            	} else {
            		if (activity != null) {
	            		getActivity().setResult(6);
	                    getActivity().finish();
            		}
            	}
            }
        }.execute();

    }

    /**
     * 終了フラグ更新
     * @param complete 終了
     * @param mode 繰り返し編集モード。通常の場合はnull
     */
    @SuppressLint("MissingPermission")
    public void updateCompleteFlag(final boolean complete, final RecurringEventOps.RepeatMode mode) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        // Reads instanceEvent.rowId, so the event must already be loaded; every caller checks this
        // or runs after a dialog that needed it.
        final Long id = this.instanceEvent.rowId;
        final Long date = this.selectedDate;
    	new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                try {
                	Activity activity = activityRef.get();
                	if (activity == null) return null;
                    // Returns the id of the event after the update, or null on any failure.
                    return RecurringEventOps.updateRepeatSchedule(activity.getApplicationContext(), id, date, complete, mode);
                } catch (Exception e) {
                	if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to modify complete.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
            	FragmentActivity activity = activityRef.get();
            	Fragment fragment = fragmentRef.get();
            	if (activity == null || fragment == null) return;
                // Null shows error dialog 261. Otherwise eventId switches to the returned id and
                // the event reloads with the same selectedDate, so later actions target the
                // updated event.
                if (result == null) {
    	        	// エラー
    	        	String errorMsg = activity.getString(R.string.events__error_update_event, activity.getString(R.string.schedule));
    	        	DialogHelper.showDialog(
    	        			activity,
                    		JAlertDialogFragment.newInstance(fragment, 261,
                    		new JAlertDialogFragment.Builder()
							.setTitle(R.string.error)
							.setMessage(errorMsg)
							.setPositiveButton(R.string.ok)
							));
                } else {
	                eventId = result;
	                loadEvent(eventId, selectedDate);
                }
                // Result 5 is set after both success and failure, as long as the activity and
                // fragment still exist.
                getActivity().setResult(5);
            }
        }.execute();
    }

	@Override
    public void onActivityResult(int request, int result, Intent data) {
        // Request 9 comes from the edit action and request 31 from the copy action.
        Long id = null;
        Long date = null;

        switch (request) {
        case 9: // 予定の編集
        	// パーミッションチェック
        	Activity activity = getActivity();
        	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
        			|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        		return;
        	}

            id = this.eventId;
            date = this.selectedDate;
            // Example: result 5 with both "id" and "selected_date" extras reloads those values. If
            // either extra is missing, the current eventId and selectedDate are reloaded.
            if (result == 5) {
                // 予定が変更された
                if(data != null && data.hasExtra("id") && data.hasExtra("selected_date")) {
                    id = data.getLongExtra("id", -1);
                    date = data.getLongExtra("selected_date", -1);
                }
            	this.loadEvent(id, date);

            	getActivity().setResult(5);
            } else if (result == 6) {
                // 予定の削除が行われた
                getActivity().setResult(6);
                getActivity().finish();
            }
        	break;
        // For the copy flow, results 4, 5 and 6 are passed up and the activity finishes; any other
        // result keeps this screen open.
        case 31: // 予定の登録
       		switch (result) {
            case 4:
            case 5:
            case 6: // 削除の場合
				getActivity().setResult(result);
	        	getActivity().finish();
	        	break;
            default:
       			break;
            }
       		break;
       	}
        // Reached for every request except the edit case that returns early for missing
        // permissions.
        super.onActivityResult(request, result, data);
	}

	@Override
	public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        final int id = v == null ? -1 : v.getId();
		switch(id) {
		case R.id.delete:
	        // 予定表を削除
	    	if (this.instanceEvent == null) {
	    		return;
	    	}

	    	// A non-recurring event (empty rrule) gets a yes/no confirm (257). A recurring one
	    	// gets a list of delete scopes (259).
	    	if (TextUtils.isEmpty(this.instanceEvent.rrule)) {
				JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 257,
						new JAlertDialogFragment.Builder()
	        			.setTitle(R.string.confirm_delete)
	        			.setMessage(getString(R.string.confirm_delete_explanation))
	        			.setPositiveButton(R.string.yes)
	        			.setNegativeButton(R.string.no)
	        			);

				DialogHelper.showDialog(getActivity(), f);
	    	} else {
	        	// A non-empty syncId marks the event as synced. The flag picks the offered labels
	        	// and travels in the dialog bundle, so onDialogClick maps the chosen index with
	        	// the same flag.
	        	final boolean toSync = !TextUtils.isEmpty(this.instanceEvent.syncId);
	        	String[] items = RecurringEventOps.deleteRepeatLabels(getActivity(), toSync);
				Bundle data = new Bundle();
				data.putBoolean("synchronized", toSync);
				JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 259,
						new JAlertDialogFragment.Builder()
						.setTitle(R.string.events__delete_repeat_schedule_title)
						.setItems(items)
						.setData(data)
						);
				DialogHelper.showDialog(getActivity(), fragment);
	    	}
			break;
		case R.id.complete:
			Activity activity = getActivity();
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				break;
			}

			if (this.instanceEvent == null) {
				return;
			}
        	GeneralPreferences pref = GeneralPreferences.getInstance();
        	if (TextUtils.isEmpty(this.instanceEvent.rrule)) {
				// With the "never ask" preference on, the flag changes at once, but only if the
				// event's calendar is writable.
				if (pref.getBooleanDefault("event_complete_noask", false)) {
                    if (CalendarEventUtils.canWriteGoogleCalendar(loadCalendar(this.instanceEvent.calendarId))) {
                        // Toggles the state: a title that has a color mark is set to uncompleted,
                        // and one without is set to completed.
                        updateCompleteFlag(!CalendarEventUtils.hasColorMark(this.instanceEvent.title), null);
                    }
				} else {
					// The label names the state the event will change to, and it fills the confirm
					// message.
					String completeLabel = getString((!CalendarEventUtils.hasColorMark(this.instanceEvent.title) ? R.string.completed : R.string.uncompleted));
					OptionalAlertDialogFragment fragment = OptionalAlertDialogFragment.newInstance(this, 260,
							new OptionalAlertDialogFragment.Builder()
							.setTitle(R.string.confirm)
							.setMessage(getString(R.string.events__confirm_modify_complete_flg_explanation, completeLabel))
		        			.setPositiveButton(R.string.yes)
		        			.setNegativeButton(R.string.no)
							);
					DialogHelper.showDialog(getActivity(), fragment);
				}
			} else {
	        	final boolean toSync = !TextUtils.isEmpty(this.instanceEvent.syncId);
	        	String[] items = RecurringEventOps.modifyRepeatLabels(getActivity(), toSync);
				Bundle data = new Bundle();
				data.putBoolean("synchronized", toSync);
				JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 262,
						new JAlertDialogFragment.Builder()
						.setTitle(R.string.events__modify_complete_flg_repeat_schedule_title)
						.setItems(items)
						.setData(data)
						);
				DialogHelper.showDialog(getActivity(), fragment);
			}
			break;
		case R.id.copy:
	        if (calendar == null || instanceEvent == null) {
	        	return;
	        }
	        // The copy starts from the loaded instance, and icon and mark come from the extended
	        // properties when they parse.
	        ViewEvent event = new ViewEvent();
	        event.copyFromInstance(this.instanceEvent);
	        // iconMarkを適用する
	        if (this.extendedProperties != null) {
	            Pair<EventIcon, EventMark> iconMark = CalendarEventUtils.parseExtendedIconMark(this.extendedProperties);
	            EventIcon icon = (iconMark == null ? null : iconMark.first);
	            EventMark mark = (iconMark == null ? null : iconMark.second);
	            // A decoration is created only when at least one of icon or mark exists; an
	            // existing decoration is kept and both fields are overwritten.
	            if (icon != null || mark != null) {
					if (event.decoration == null) {
						event.decoration = new ViewEvent.Decoration();
					}
					event.decoration.icon = icon;
					event.decoration.mark = mark;
	            }
	        }

	    	activity = getActivity();
	        Intent intent = new Intent(activity, EventEditActivity.class);
	        intent.putExtra("service_type", "google");
	        // Unlike edit, no "id" extra is sent; the event travels whole as "arg_event_base"
	        // along with the calendar id, and the result comes back under request 31.
	        intent.putExtra("calendar_id", new CalendarId(this.calendar));
	        intent.putExtra("arg_event_base", event);
	        startActivityForResult(intent, 31);
			break;
		case R.id.edit:
	    	if (this.instanceEvent == null) {
	    		return;
	    	}
	    	activity = getActivity();
	        intent = new Intent(activity, EventEditActivity.class);
	        intent.putExtra("service_type", "google");
	        // Edit sends the instance rowId and selectedDate, and the result comes back under
	        // request 9.
	        intent.putExtra("id", this.instanceEvent.rowId.longValue());
	        intent.putExtra("selected_date", this.selectedDate);
	        startActivityForResult(intent, 9);
			break;
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Activity activity = getActivity();

		View view = inflater.inflate(R.layout.fragment_google_event_detail, container, false);

        Bundle bundle = getArguments();
        TzDateTime utc = new TzDateTime();
        utc.setNow();

		this.headerTitle = (JTextView)view.findViewById(R.id.header_title);
		this.listView = (JStickyHeaderListView)view.findViewById(R.id.list);

		this.deleteButton = (JButton)view.findViewById(R.id.delete);
        this.completeButton = (JButton)view.findViewById(R.id.complete);
        this.copyButton = (JButton)view.findViewById(R.id.copy);
        this.editButton = (JButton)view.findViewById(R.id.edit);

        // リスナーを指定する。
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
    			|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
    	} else {
			// The adapter and item listener are installed only with both permissions; without them
			// updateAdapter finds no CompositeAdapter and does nothing.
			this.listView.setAdapter(createAdapter());
			this.listView.setOnItemClickListener(this);
    	}

        // パラメータを保存しておく
        this.eventId = null;
        this.selectedDate = null;
        this.calendar = null;
        this.instanceEvent = null;
        this.reminders = null;
		if (savedInstanceState != null) {
            // containsKey is checked because Bundle.getLong returns 0 for a missing key, and
            // absence must stay null.
            this.eventId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
            this.selectedDate = !savedInstanceState.containsKey("selected_date") ? null : savedInstanceState.getLong("selected_date");

		} else if (bundle != null) {
            this.eventId = !bundle.containsKey("id") ? null : bundle.getLong("id");
            this.selectedDate = !bundle.containsKey("selected_date") ? null : bundle.getLong("selected_date");

		}

        // Listeners are attached even without permissions; onClick and onDialogClick recheck
        // before writing.
        this.deleteButton.setOnClickListener(this);
        this.completeButton.setOnClickListener(this);
        this.copyButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);

		return view;
	}

	/**
	 * Item clicks are deliberately ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onDialogClick(int requestId, Bundle data, DialogInterface dialog, int which) {
		Activity activity;
		switch (requestId) {
		case 257: { // 予定の削除ダイアログ
            // パーミッションチェック
        	activity = getActivity();
        	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
        			|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        		break;
        	}
			if (which == DialogInterface.BUTTON_POSITIVE) {
                // Reads instanceEvent, which onClick checked was loaded before opening dialog 257;
                // the delete runs only for a writable calendar.
                if (CalendarEventUtils.canWriteGoogleCalendar(loadCalendar(this.instanceEvent.calendarId))) {
                    this.deleteEvent(null);
				}
			}
			break;
			}
		case 259: { // 繰り返し削除モードダイアログ
			// List dialogs are dismissed by hand here, since choosing an item has no positive or
			// negative button.
			dialog.dismiss();
            if (CalendarEventUtils.canWriteGoogleCalendar(loadCalendar(this.instanceEvent.calendarId))) {
                final boolean toSync = (data != null && data.containsKey("synchronized") && data.getBoolean("synchronized", false));
                // which is the index of the chosen list item; a null mode means no scope matched,
                // and nothing is deleted.
                RecurringEventOps.RepeatMode mode = RecurringEventOps.deleteModeForIndex(which, toSync);
                if (mode != null) {
                    this.deleteEvent(mode);
                }
            }
			break;
			}
		case 260: { // 完了フラグ変更確認ダイアログ
        	// パーミッションチェック
            activity = getActivity();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
            		|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            	break;
            }
			if (which == DialogInterface.BUTTON_POSITIVE) {
                if (CalendarEventUtils.canWriteGoogleCalendar(loadCalendar(this.instanceEvent.calendarId))) {
                    // Same toggle as the "never ask" path in onClick: a title with a color mark
                    // becomes uncompleted.
                    this.updateCompleteFlag(!CalendarEventUtils.hasColorMark(this.instanceEvent.title), null);
				}
			}
			break;
			}
		case 262: { // 繰り返し完了フラグ変更モードダイアログ
			dialog.dismiss();
            // パーミッションチェック
            activity = getActivity();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
            		|| ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            	break;
            }
            if (CalendarEventUtils.canWriteGoogleCalendar(loadCalendar(this.instanceEvent.calendarId))) {
                final boolean toSync = (data != null && data.containsKey("synchronized") && data.getBoolean("synchronized", false));
                // The index and sync flag map to a modify scope; a null mode leaves the event
                // unchanged.
                RecurringEventOps.RepeatMode mode = RecurringEventOps.modifyModeForIndex(which, toSync);
                if (mode != null) {
                    this.updateCompleteFlag(!CalendarEventUtils.hasColorMark(this.instanceEvent.title), mode);
                }
            }
			break;
			}
		}
	}

	@Override
	public boolean isNeverAsk(int requestId, Bundle data) {
		switch (requestId) {
		case 260: { // 完了フラグ変更確認ダイアログ
        	GeneralPreferences pref = GeneralPreferences.getInstance();
        	return pref.getBooleanDefault("event_complete_noask", false);
			}
		}
		return false;
	}

	@Override
	public void onNeverAskChanged(int requestId, Bundle data,
			boolean isNeverAsk) {
		// Saving the checkbox state under the same key makes later complete taps skip the dialog.
		switch (requestId) {
		case 260: { // 完了フラグ変更確認ダイアログ
        	GeneralPreferences pref = GeneralPreferences.getInstance();
        	pref.putBooleanDefault("event_complete_noask", isNeverAsk);
			}
			break;
		}
	}

	/**
	 * Cancel needs no handling; dialog results arrive through onDialogClick.
	 */
	@Override
	public void onDialogCancelled(int requestId, Bundle bundle,
			DialogInterface dialog) {
	}

	/**
	 * Dismiss needs no handling either; list dialogs are dismissed in onDialogClick.
	 */
	@Override
	public void onDialogDismissed(int requestId, Bundle bundle,
			DialogInterface dialog) {
	}
}
