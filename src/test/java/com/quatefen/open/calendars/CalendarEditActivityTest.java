package com.quatefen.open.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.ImageService;
import com.quatefen.open.sync.Gallery;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.sdk_db.QuatefenContract;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.calendar.query.CalendarQuery;
import app.dao.provider.DaoManager;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import billing.PremiumManager;
import db.CalendarType;

@RunWith(RobolectricTestRunner.class)
public class CalendarEditActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private <T extends Activity> T start(Class<T> type, String key, java.io.Serializable value) {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		T activity = Robolectric.buildActivity(type, new Intent(context, type).putExtra(key, value)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Types a name and presses create (no id) or edit (with id) as the user does. */
	private Activity save(Long id, String name) {
		Activity activity = start(CalendarEditActivity.class, id == null ? "none" : "id", id);
		((EditText) activity.findViewById(R.id.calendar_name)).setText(name);
		activity.findViewById(id == null ? R.id.create : R.id.edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private CalendarId calendar(String name) {
		return new CalendarId(CalendarType.QUATEFEN_CALENDARS, idOf(name));
	}

	/** Saves a new schedule through the quick editor, in the given calendar or (null) the one it picks. */
	private Activity newEvent(CalendarId calendarId, String title) throws InterruptedException {
		Intent intent = new Intent(context, NewEditActivity.class).putExtra("calendar_id", calendarId);
		Activity editor = Robolectric.buildActivity(NewEditActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.title)).setText(title);
		editor.findViewById(R.id.create).performClick();
		for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return editor;
	}

	private Long idOf(String name) {
		try (Cursor c = DaoManager.getDao(QuatefenContract.Calendar.class).queryCursorDefault(context, "name=?", new String[] {name}, null)) {
			return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : null;
		}
	}

	/** The app's database outlives a test: remove the calendars that a test made. */
	@After
	public void deleteOwnCalendars() {
		try (Cursor c = DaoManager.getDao(QuatefenContract.Calendar.class).queryCursorDefault(context, "mine=1 AND main=0", null, null)) {
			while (c.moveToNext()) {
				CalendarQuery.deleteCalendar(context, c.getLong(0));
			}
		}
		GeneralPreferences.getInstance().setPrimaryCalendarId(null);
	}

	/** An event saved into Work asks for the default calendar; Family chosen there and OK takes the next new event. */
	@Test
	public void familyChosenAsDefaultTakesTheNextNewEvent() throws Exception {
		save(null, "Work");
		save(null, "Family");
		Intent asked = shadowOf(newEvent(calendar("Work"), "Standup")).getNextStartedActivity();
		Activity change = Robolectric.buildActivity(ChangeDefaultCalendarActivity.class, asked).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = change.findViewById(R.id.header_title);
		assertTrue(title.isShown());
		assertEquals(context.getString(R.string.calendar_selection), title.getText().toString());
		ListView list = change.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if ("Family".equals(((Cursor) list.getItemAtPosition(i)).getString(2))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		change.findViewById(R.id.ok).performClick();
		assertTrue(change.isFinishing());
		assertEquals(calendar("Family"), GeneralPreferences.getInstance().getPrimaryCalendarId());

		newEvent(null, "Dinner");
		// newest first: another class's "Dinner" may still be in the shared database
		try (Cursor c = DaoManager.getDao(QuatefenContract.Event.class).queryCursorDefault(context, "title=?", new String[] {"Dinner"}, "_id DESC")) {
			assertTrue(c.moveToFirst());
			assertEquals(idOf("Family").longValue(), c.getLong(c.getColumnIndex("calendar_id")));
		}
	}

	/** A calendar's detail shows the share entry; signed out, it opens the cloud sign-in screen, as coded. */
	@Test
	public void theEditorsColourSetsLeaveOutTheSettingsEtcRow() {
		Activity editor = start(CalendarEditActivity.class, "none", null);
		android.widget.SpinnerAdapter colours = ((com.quatefen.sdk_ui.widget.JOptionButton) editor.findViewById(R.id.color_set)).getAdapter();
		assertTrue(colours.getCount() > 1);
		for (int i = 0; i < colours.getCount(); i++) {
			assertFalse(((app.theme.ColorSetEntry) colours.getItem(i)).isModified());
		}
	}

	@Test
	public void detailShareEntryOpensSignInWhenSignedOut() {
		save(null, "Family");
		CalendarDetailActivity detail = start(CalendarDetailActivity.class, "id", idOf("Family"));
		TextView share = detail.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertEquals(context.getString(R.string.calendars__share), share.getText().toString());
		share.performClick();
		assertEquals(CloudSettingActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/** A calendar made here joins the shown calendar set: the main screen's calendars, whose events it shows. */
	@Test
	public void newCalendarJoinsTheShownCalendars() {
		save(null, "Family");
		EventManager.getDefault().reset(); // as the main screen does on the save's FULL_REFRESH
		assertTrue(EventManager.getDefault().getEvents(context).containsKey(calendar("Family").toKeyPair()));
	}

	@Test
	public void createListRenameAndDeleteACalendar() {
		ThemePreferences.getInstance().setThemeProduct(null, null); // no theme left by another test
		Activity created = save(null, "Team");
		assertTrue(created.isFinishing());
		assertEquals(4, shadowOf(created).getResultCode());
		Long id = idOf("Team");

		ListView choice = start(ChangeDefaultCalendarActivity.class, "calendar_id", null).findViewById(R.id.list);
		boolean listed = false;
		for (int i = 0; i < choice.getCount(); i++) {
			listed |= "Team".equals(((Cursor) choice.getItemAtPosition(i)).getString(2));
		}
		assertTrue(listed);

		assertEquals(5, shadowOf(save(id, "Family")).getResultCode());
		assertEquals(id, idOf("Family"));

		CalendarDetailActivity detail = start(CalendarDetailActivity.class, "id", id);
		((CalendarDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container))
				.onDialogClick(257, null, null, DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		assertNull(idOf("Family"));
	}

	@Test
	public void freeUserMayNotCreateTheTwentyFirstCalendar() {
		assertFalse(PremiumManager.getInstance().isPremium(context));
		while (CalendarQuery.countValidCalendars(context) < 20) {
			save(null, "c" + CalendarQuery.countValidCalendars(context));
		}
		assertFalse(save(null, "One too many").isFinishing());
		assertNull(idOf("One too many"));
	}

	/** Picks the gallery's first picture as the editor's icon and OKs the crop screen; the crop screen. */
	private Activity pickAndCropIcon(FragmentActivity editor) throws Exception {
		Gallery.pick(editor, R.id.add_icon, 0);
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The host binds the app's own image service, as the device does (for its intent only: the sync service binds itself).
		Intent bind = new Intent(IImageService.class.getName()).setComponent(new ComponentName(context, ImageService.class));
		shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), Robolectric.setupService(ImageService.class).onBind(bind));
		Activity cropper = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().get();
		ImageView shown = cropper.findViewById(com.edmodo.cropper.R.id.ImageView_image);
		ScreenSteps.waitFor(() -> shown.getDrawable() != null);
		cropper.findViewById(R.id.setting).performClick();
		ScreenSteps.waitFor(cropper::isFinishing);
		shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		return cropper;
	}

	/** The editor's icon view is shown and draws the gallery's picture, 0x3366cc (in the middle of it; a failed load draws a frame). */
	private void assertIconDrawn(Activity editor) throws InterruptedException {
		ImageView icon = editor.findViewById(R.id.icon);
		View root = editor.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		assertTrue(icon.getWidth() + "x" + icon.getHeight(), icon.isShown() && icon.getHeight() > 1);
		Bitmap drawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		java.util.function.BooleanSupplier picture = () -> {
			icon.draw(new Canvas(drawn));
			int p = drawn.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
			return Math.abs(Color.red(p) - 0x33) + Math.abs(Color.green(p) - 0x66) + Math.abs(Color.blue(p) - 0xcc) < 40;
		};
		ScreenSteps.waitFor(picture);
		assertTrue(Integer.toHexString(drawn.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)), picture.getAsBoolean());
	}

	/** An icon picked in the editor's photo picker opens in the crop screen, whose OK writes the cropped icon. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anIconPickedFromTheGalleryIsCroppedOnOk() throws Exception {
		Gallery.holding(60, 40);
		FragmentActivity editor = start(CalendarEditActivity.class, "none", null);
		Activity cropper = pickAndCropIcon(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		assertTrue(new File(Uri.parse(cropper.getIntent().getStringExtra("arg_result_uri")).getPath()).length() > 0);
		// Back in the editor, the cropped icon shows.
		assertIconDrawn(editor);
	}

	/** A calendar's icon, saved and synced up, shows in the calendar's editor on another device. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStoredIconShowsInTheEditorOnAnotherDevice() throws Exception {
		replacement.Servers.start();
		try {
			ScreenSteps.signIn("me", "secret");
			Gallery.holding(60, 40);
			FragmentActivity editor = start(CalendarEditActivity.class, "none", null);
			((EditText) editor.findViewById(R.id.calendar_name)).setText("Trip");
			pickAndCropIcon(editor);
			editor.findViewById(R.id.create).performClick();
			ScreenSteps.waitFor(editor::isFinishing);
			ScreenSteps.runSyncJobs(() -> String.valueOf(ScreenSteps.column(QuatefenContract.Calendar.class, "extension", "name=?", "Trip")).contains("icon-image"));
			ScreenSteps.freshInstall();
			ScreenSteps.signIn("me", "secret");
			ScreenSteps.runSyncJobs(() -> idOf("Trip") != null);
			assertIconDrawn(start(CalendarEditActivity.class, "id", idOf("Trip")));
		} finally {
			replacement.Servers.stop();
			ScreenSteps.freshInstall();
		}
	}

	/** A name typed in the editor comes back when the editor's saved state went through a parcel (the app was killed in the background). */
	@Test
	public void aTypedNameComesBackAfterTheSavedStateWasParcelled() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Intent intent = new Intent(context, CalendarEditActivity.class).putExtra("none", (java.io.Serializable) null);
		org.robolectric.android.controller.ActivityController<CalendarEditActivity> editor = Robolectric.buildActivity(CalendarEditActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) editor.get().findViewById(R.id.calendar_name)).setText("Trip");
		android.os.Bundle saved = new android.os.Bundle();
		editor.pause().stop().saveInstanceState(saved);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		android.os.Bundle restored = android.os.Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Activity again = Robolectric.buildActivity(CalendarEditActivity.class, intent).setup(restored).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Trip", ((EditText) again.findViewById(R.id.calendar_name)).getText().toString());
	}
}
