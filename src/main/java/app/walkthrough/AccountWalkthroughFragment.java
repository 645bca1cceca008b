/*
 * A walkthrough step where the user can turn on the Quatefen cloud account and Google calendar
 * sync. onCreateView inflates the layout, caches two containers and two buttons, routes both
 * buttons' clicks to onClick, and sets each button's label and icon from the current account and
 * login state. A Google click toggles calendar sync and refreshes its button. A Quatefen click
 * opens CloudSettingActivity with request code 11, and onActivityResult refreshes that button when
 * it returns. onValueChanged switches between the offline and online containers, and the next
 * callbacks report both sync states to Flurry.
 */
package app.walkthrough;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_ui.widget.JButton;
import app.analytics.AnalyticsHelper;
import app.analytics.FlurryTracker;
import app.analytics.SyncProvider;
import app.analytics.ToggleState;
import app.base.BaseFragment2;
import app.gcal.CalendarQueries;
import app.icon.BitmapIconDrawable;
import app.prefs.GeneralPreferences;
import app.theme.ThemeManager;
import calendarsync.CalendarEventUtils;

/**
 * Walkthrough step that offers the Quatefen cloud account and Google calendar sync. Every navigation
 * action is permitted.
 */
public class AccountWalkthroughFragment extends BaseFragment2 implements NavigationControl, StepValidator, StepListener, View.OnClickListener, OnValueChangedListener {

    /**
     * These stay null until onCreateView assigns them, which is why onValueChanged checks them
     * before use.
     */
    private LinearLayout offlineContainer;
    private LinearLayout onlineContainer;
    private JButton quatefenButton;
    private JButton googleButton;

    public static AccountWalkthroughFragment newInstance() {
        Bundle bundle = new Bundle();

        AccountWalkthroughFragment fragment = new AccountWalkthroughFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sizes the icon as 28 dp converted to pixels and rounded, for example 84 px at a density of
     * 3. setCompoundDrawables draws using the drawable's own bounds, so setBounds must run first
     * or the icon has no size. The icon is placed on the start side, and the other three sides are
     * cleared.
     */
    private void setButtonIcon(JButton button, int res) {
        ThemeManager.getInstance().getTheme();
        int size = Math.round(ThemeManager.getInstance().getLayout().dpToPx(28.0F));
        BitmapIconDrawable icon = new BitmapIconDrawable(getActivity());
        icon.setResourceName(res, "title_color");
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * When logged in, the button shows the clear label with a remove icon; otherwise it shows the
     * synchronize label with an add icon. The null check lets this run safely before onCreateView
     * has set the field.
     */
    private void updateGoogleButton() {
        int btnText;
        int btnIcon;
        if (CalendarEventUtils.isLoggedIn()) {
            btnText = R.string.walkthroughs__account_sync_clear;
            btnIcon = R.drawable.ic_remove;
        } else {
            btnText = R.string.walkthroughs__account_synchronize;
            btnIcon = R.drawable.ic_add;
        }
        JButton button = googleButton;
        if (button != null) {
            button.setText(btnText);
            setButtonIcon(button, btnIcon);
        }
    }

    /**
     * An existing account shows the synchronized label and a check icon; without one, the button
     * uses the same synchronize label and add icon as the Google button.
     */
    private void updateQuatefenButton() {
        int btnText;
        int btnIcon;
        if (QuatefenApplication.getInstance().hasAccount()) {
            btnText = R.string.walkthroughs__account_synchronized;
            btnIcon = R.drawable.ic_check;
        } else {
            btnText = R.string.walkthroughs__account_synchronize;
            btnIcon = R.drawable.ic_add;
        }
        JButton button = quatefenButton;
        if (button != null) {
            button.setText(btnText);
            setButtonIcon(button, btnIcon);
        }
    }

    @Override
    public boolean isAnswered() {
        // Returning true here makes canSkip true as well.
        return true;
    }

    @Override
    public boolean isBackAllowed() {
        return true;
    }

    /**
     * canGoBack follows isLastPage, isNextEnabled follows isBackAllowed and canSkip follows isAnswered, so all of them
     * are true.
     */
    @Override
    public boolean canGoBack() {
        return isLastPage();
    }

    @Override
    public boolean isLastPage() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return isBackAllowed();
    }

    @Override
    public boolean canSkip() {
        return isAnswered();
    }

    @Override
    public void onNextSkipped() {
        // onNextSkipped and onNextConfirmed send the same event name and differ only in the "skip" pair.
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_calendar_next"
                , new String[]{"cloud", ToggleState.valueOfSelf(QuatefenApplication.getInstance().hasAccount()).value()}
                , new String[]{"google", ToggleState.valueOfSelf(CalendarEventUtils.isLoggedIn()).value()}
                , new String[]{"skip", ToggleState.TRUE.value()}
        );
    }

    /**
     * Both sync states are read at the moment of the call, so the event reports whatever the user
     * left them as.
     */
    @Override
    public void onNextConfirmed() {
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_calendar_next"
                , new String[]{"cloud", ToggleState.valueOfSelf(QuatefenApplication.getInstance().hasAccount()).value()}
                , new String[]{"google", ToggleState.valueOfSelf(CalendarEventUtils.isLoggedIn()).value()}
                , new String[]{"skip", ToggleState.FALSE.value()}
        );
    }

    @Override
    public void onPreviousPage() {
    }

    @Override
    public void onValueChanged(boolean hasAccount) {
        hasAccount |= QuatefenApplication.getInstance().hasAccount();
        if (offlineContainer != null) offlineContainer.setVisibility(hasAccount ? View.GONE : View.VISIBLE);
        if (onlineContainer != null) onlineContainer.setVisibility(hasAccount ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 matches the one passed to startActivityForResult in onClick. The result
        // code and data are ignored, so the button is refreshed however the activity ended.
        switch (requestCode) {
            case 11:
                updateQuatefenButton();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither id, so nothing happens.
        final int id = (v == null ? -1 : v.getId());
        if (id == R.id.google) {
            // Both calendar permissions must already be granted. If either is missing, the click
            // does nothing, and no permission request is made here.
            if (ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
                CalendarId update = null;
                // When already logged in, this clears the Google and main calendar ids and then
                // reads the main id back to pass on as the new state.
                if (CalendarEventUtils.isLoggedIn()) {
                    GeneralPreferences.getInstance().setGoogleCalendarId(null);
                    GeneralPreferences.getInstance().setMainCalendarId(null);
                    update = GeneralPreferences.getInstance().getMainCalendarId();
                } else {
                    // When not logged in, this takes the first calendar found. update stays null
                    // if there is none or its rowId is null, but the analytics events are still
                    // sent.
                    GcalContract.Calendar primary = CalendarQueries.getFirstCalendar(QuatefenApplication.getInstance());
                    if (primary != null && primary.rowId != null) {
                        update = new CalendarId(primary);
                    }
                    FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_calendar"
                            , new String[]{"service", SyncProvider.GOOGLE.value()}
                    );
                    AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_calendar", "service", SyncProvider.GOOGLE.value());
                }
                // The button is refreshed after the state is applied, so its label follows the new
                // login result.
                QuatefenApplication.getInstance().applyCalendarState(update);
                updateGoogleButton();
            }
        } else if (id == R.id.quatefen) {
            // With an account already present, a Quatefen click does nothing.
            if (!QuatefenApplication.getInstance().hasAccount()) {
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_calendar"
                        , new String[]{"service", SyncProvider.QUATEFEN.value()}
                );
                AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_calendar", "service", SyncProvider.QUATEFEN.value());
                Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                intent.putExtra("quatefen_only", true);
                intent.putExtra("quatefen_only", true);
                intent.putExtra("initial_setting", true);
                // Code 11 is what routes the return through onActivityResult to
                // updateQuatefenButton.
                startActivityForResult(intent, 11);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_account, container, false);

        getContext();

        // コンテナ
        offlineContainer = (LinearLayout) view.findViewById(R.id.quatefen_offline_container);
        onlineContainer = (LinearLayout) view.findViewById(R.id.quatefen_online_container);
        quatefenButton = (JButton) view.findViewById(R.id.quatefen);
        googleButton = (JButton) view.findViewById(R.id.google);

        quatefenButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        // Sets the initial labels and icons before the view is returned.
        updateQuatefenButton();
        updateGoogleButton();

        return view;
    }


}
