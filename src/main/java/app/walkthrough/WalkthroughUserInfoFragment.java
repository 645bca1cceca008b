/*
 * Shows the gender-choice step of the walkthrough as three buttons that behave as a single choice.
 * A tap stores the choice in GeneralPreferences under "recommend_gender", logs it, and asks the
 * parent pager to advance through the GenderCallback. The StepValidator answers depend only on
 * whether a button is selected: next and skip are blocked until one is, and back is always
 * allowed. When next or skip is blocked, onAction shows a toast. The skip and confirm callbacks
 * read the stored preference back and log it with a skip flag. The stored preference also rebuilds
 * the selection when the view is created.
 */
package app.walkthrough;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.FlurryTracker;
import app.analytics.Gender;
import app.analytics.GoogleAnalyticsTracker;
import app.analytics.ToggleState;
import app.base.BaseFragment2;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.prefs.GeneralPreferences;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.GestureDetectLinearLayout;
import com.quatefen.sdk_ui.widget.JButton;
import types2.TargetGender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GestureDetectLinearLayout touch callbacks are registered, but none of them consumes an
 * event.
 */
public class WalkthroughUserInfoFragment extends BaseFragment2
        implements StepValidator, StepListener, StepActionHandler, OnValueChangedListener, View.OnClickListener, GestureDetectLinearLayout.TouchListener {

    private static final String TAG = WalkthroughUserInfoFragment.class.getSimpleName();

    private GestureDetectLinearLayout gestureContainer;

    private JButton maleButton;

    private JButton femaleButton;

    private JButton noneButton;

    private GenderCallback callback = null;

    /**
     * Filled in onCreateView; it stays empty before the view exists, so hasSelection is false
     * until then.
     */
    private final List<JButton> genderButtons = new ArrayList<JButton>();

    /**
     * True when at least one gender button is selected; onClick keeps the count at most one.
     */
    private boolean hasSelection() {
        if (genderButtons == null) return false;
        int selected = 0;
        for (JButton button : genderButtons) {
            if (button.isSelected()) {
                selected++;
            }
        }
        return selected > 0;
    }

    public static WalkthroughUserInfoFragment newInstance() {
        Bundle arguments = new Bundle();
        WalkthroughUserInfoFragment fragment = new WalkthroughUserInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Skipping needs the same answer as advancing, so an unanswered page stops the parent's skip
     * loop here.
     */
    @Override
    public boolean canSkip() {
        return isAnswered();
    }

    /**
     * Logs the stored preference with skip = TRUE; onNextConfirmed is identical except that it
     * sends FALSE.
     */
    @Override
    public void onNextSkipped() {
        TargetGender target;

        GeneralPreferences options = GeneralPreferences.getInstance();
        // Without a stored "recommend_gender", the gender is logged as UNSET.
        if (options.containsDefault("recommend_gender")) {
            Integer legacyValue = options.getLegacyInteger("recommend_gender");
            target = TargetGender.valueOfSelf(legacyValue);
        } else {
            target = null;
        }

        Gender gender = Gender.UNSET;
        if (target != null) {
            // MALE, FEMALE and BOTH map to the analytics Gender of the same meaning; any other
            // TargetGender is logged as UNSET.
            switch (target) {
                case MALE:
                    gender = Gender.MALE;
                    break;
                case FEMALE:
                    gender = Gender.FEMALE;
                    break;
                case BOTH:
                    gender = Gender.BOTH;
                    break;
                default:
                    break;
            }
        }
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_gender_next",
                new String[]{"gender", gender.value()},
                new String[]{"skip", ToggleState.TRUE.value()});
        // The Google Analytics event carries the gender only, not the skip flag.
        GoogleAnalyticsTracker.getInstance().sendLabeledEvent("tutorial_gender_next",
                "gender", gender.value());
    }

    /**
     * Runs when the parent advances past this page by next, after isAnswered has passed.
     */
    @Override
    public void onNextConfirmed() {
        TargetGender target;

        GeneralPreferences options = GeneralPreferences.getInstance();
        if (options.containsDefault("recommend_gender")) {
            Integer legacyValue = options.getLegacyInteger("recommend_gender");
            target = TargetGender.valueOfSelf(legacyValue);
        } else {
            target = null;
        }

        Gender gender = Gender.UNSET;
        if (target != null) {
            switch (target) {
                case MALE:
                    gender = Gender.MALE;
                    break;
                case FEMALE:
                    gender = Gender.FEMALE;
                    break;
                case BOTH:
                    gender = Gender.BOTH;
                    break;
                default:
                    break;
            }
        }
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_gender_next",
                new String[]{"gender", gender.value()},
                new String[]{"skip", ToggleState.FALSE.value()});
        GoogleAnalyticsTracker.getInstance().sendLabeledEvent("tutorial_gender_next",
                "gender", gender.value());
    }

    /**
     * Always true, so the parent never routes BACK to onAction.
     */
    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * Only blocked requests reach here. NEXT and SKIP show the same short toast, and the toast is
     * dropped if the fragment is detached.
     */
    @Override
    public void onAction(PageAction pageAction) {
        switch (pageAction) {
            case NEXT: {
                // NEXT action
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.walkthroughs__userinfo_content_gender_2, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case BACK: {
                break;
            }
            case SKIP: {
                // SKIP action
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.walkthroughs__userinfo_content_gender_2, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * This page ignores the network state that the parent pushes on each page change.
     */
    @Override
    public void onValueChanged(boolean success) {
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v == null ? -1 : v.getId()) {
            case R.id.gender_male:
            case R.id.gender_female:
            case R.id.gender_none: {
                // All buttons are cleared first, so the toggle below always turns the tapped
                // button on, leaving exactly one selected.
                for (JButton button : genderButtons) {
                    button.setSelected(false);
                }
                if (v instanceof JButton) {
                    v.setSelected(!v.isSelected());
                }
                // Every case reaching this point has one of the three ids, so target is set.
                TargetGender target = null;
                if (v.getId() == R.id.gender_male) {
                    target = TargetGender.MALE;
                } else if (v.getId() == R.id.gender_female) {
                    target = TargetGender.FEMALE;
                } else if (v.getId() == R.id.gender_none) {
                    target = TargetGender.BOTH;
                }
                if (target == null) {
                    GeneralPreferences.getInstance().removeDefault("recommend_gender");
                } else {
                    // The choice persists in preferences immediately; onCreateView and the
                    // next/skip logging read it back.
                    GeneralPreferences.getInstance().putIntDefault("recommend_gender", target.value());
                }
                Gender gender = Gender.UNSET;
                if (target != null) {
                    switch (target) {
                        case MALE:
                            gender = Gender.MALE;
                            break;
                        case FEMALE:
                            gender = Gender.FEMALE;
                            break;
                        case BOTH:
                            gender = Gender.BOTH;
                            break;
                        default:
                            break;
                    }
                }
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_gender",
                        new String[]{"gender", gender.value()});
                // The callback is set by the parent adapter; calling it clicks the parent's next
                // button, which now passes isAnswered.
                if (callback != null) {
                    callback.triggerNext();
                }
                break;
            }
        }
    }

    /**
     * Never intercepts touches, so child buttons keep receiving their taps.
     */
    @Override
    public boolean interceptTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchEnd(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onPreviousPage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_walkthrough_userinfo, container, false);

        getArguments();

        gestureContainer = (GestureDetectLinearLayout) view.findViewById(R.id.gesture_container);
        maleButton = (JButton) view.findViewById(R.id.gender_male);
        femaleButton = (JButton) view.findViewById(R.id.gender_female);
        noneButton = (JButton) view.findViewById(R.id.gender_none);
        // Clearing first prevents duplicate buttons when the view is recreated for the same
        // fragment instance.
        genderButtons.clear();
        genderButtons.addAll(Arrays.asList(maleButton, femaleButton, noneButton));
        for (JButton button : genderButtons) {
            button.setOnClickListener(this);
        }
        // Registers this fragment as the container's gesture listener.
        gestureContainer.setOnGestureListener(this);

        TargetGender target = null;
        GeneralPreferences options = GeneralPreferences.getInstance();
        // The selection is restored only if a value is stored; otherwise every button starts
        // unselected.
        if (options.containsDefault("recommend_gender")) {
            int defaultValue = TargetGender.BOTH.value();
            int sqlTarget = options.getIntDefault("recommend_gender", defaultValue);
            target = TargetGender.valueOfSelf(sqlTarget);
        }

        // equals is called on the constant, so a null target leaves each button unselected.
        maleButton.setSelected(TargetGender.MALE.equals(target));
        femaleButton.setSelected(TargetGender.FEMALE.equals(target));
        noneButton.setSelected(TargetGender.BOTH.equals(target));

        // Initialize view

        // Clear resource cache
        FileBitmapCache.getInstance().removeCache(getActivity(), ImageSource.QUATEFEN_RES, new ImageSource.ResourceImageKey(R.drawable.walkthrough_user));

        final FitImageView image = (FitImageView) view.findViewById(R.id.image);
        image.setImageResource(R.drawable.walkthrough_user);

        return view;
    }

    /**
     * Always true, so isAnswered reduces to hasSelection.
     */
    private boolean isValid() {
        return true;
    }

    @Override
    public boolean isAnswered() {
        return hasSelection() && isValid();
    }

    /**
     * Called by the parent adapter when it creates this page in getItem.
     */
    public void setCallback(GenderCallback callback) {
        this.callback = callback;
    }

    /**
     * Nothing extra is saved, because the selection is rebuilt from preferences in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
