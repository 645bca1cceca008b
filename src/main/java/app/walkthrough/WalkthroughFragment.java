/*
 * Runs a six-page onboarding walkthrough in a pager, with back, next and skip buttons under it.
 * Each button click first asks the current page, through StepValidator, whether the move is
 * allowed. If the move is blocked, the page gets a StepActionHandler callback; if it is allowed,
 * the page gets a StepListener callback and the pager moves. Each page change re-evaluates which
 * buttons are visible, pushes the network state to pages that listen for it, and logs an analytics
 * event for the step. The user-info page can advance the walkthrough by itself, through a callback
 * that clicks the next button.
 */
package app.walkthrough;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.FlurryTracker;
import app.analytics.OnboardingStep;
import app.base.BaseFragment2;
import app.theme.ThemeController;
import com.quatefen.agenda.R;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.JViewPager;
import app.util.AppUtils;

/**
 * Registered as both the pager's page-change listener and the click listener of all three buttons
 * in onCreateView.
 */
public class WalkthroughFragment extends BaseFragment2 implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Assigned only in onCreateView, so each navigation method checks it for null before touching
     * the pager or its pages.
     */
    private JViewPager pager;

    private JTextView backButton;

    private JTextView nextButton;

    private JTextView skipButton;

    /**
     * Set once the first-page analytics event, or any page-selection event, has been sent, so
     * onResume does not log the first page again; it is saved and restored with the instance
     * state.
     */
    private boolean firstPageSent = false;

    /**
     * Written to and read from the saved instance state under "arg_sent_flurry_exit".
     */
    private boolean exitSent = false;

    /**
     * The declaration order is the pager order: a page's ordinal is its pager position, so
     * INTRODUCTION is 0 and FINISH is 5.
     */
    public enum Page {
        INTRODUCTION, DESIGN, ACCOUNT, SPOT, USER_INFO, FINISH
    }

    public interface Reloadable {
        void refresh();
    }

    /**
     * Returns the fragment at the pager's current position, or null before the view exists.
     */
    private Fragment getCurrentFragment() {
        if (pager == null) return null;
        return getFragment(pager.getCurrentItem());
    }

    /**
     * Returns null when there is no pager or its adapter is not a WalkthroughPagerAdapter;
     * otherwise the adapter hands back the page fragment.
     */
    private Fragment getFragment(int position) {
        if (pager == null) return null;
        PagerAdapter adapter = pager.getAdapter();
        if (!(adapter instanceof WalkthroughPagerAdapter)) return null;

        WalkthroughPagerAdapter sAdapter = (WalkthroughPagerAdapter) adapter;
        return sAdapter.getFragmentAt(pager, position);
    }


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static WalkthroughFragment newInstance() {
        Bundle arguments = new Bundle();
        WalkthroughFragment fragment = new WalkthroughFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds one page fragment per Page value and also serves as the user-info page's
     * GenderCallback.
     */
    private class WalkthroughPagerAdapter extends FragmentPagerAdapter implements GenderCallback {
        public WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Invoked by the user-info page after a gender is picked; clicking next runs onClick and
         * then showNextPage, which goes through the same validation as a manual tap.
         */
        @Override
        public void triggerNext() {
            // Next to next page
            if (nextButton != null) {
                nextButton.performClick();
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Maps the position to its Page by ordinal, so a position outside 0..5 throws
            // ArrayIndexOutOfBoundsException.
            switch (Page.values()[position]) {
                case INTRODUCTION:
                    fragment = IntroPageFragment.newInstance();
                    break;
                case DESIGN:
                    fragment = DesignPageFragment.newInstance();
                    break;
                case FINISH:
                    fragment = FinishPageFragment.newInstance();
                    break;
                case SPOT:
                    fragment = WalkthroughSpotFragment.newInstance();
                    break;
                case ACCOUNT:
                    fragment = AccountWalkthroughFragment.newInstance();
                    break;
                case USER_INFO: {
                    WalkthroughUserInfoFragment userInfoFragment = WalkthroughUserInfoFragment.newInstance();
                    fragment = userInfoFragment;
                    // The callback is attached only here, when getItem creates the page.
                    userInfoFragment.setCallback(this);
                    break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per enum value, six in total.
            return Page.values().length;
        }

        public Fragment getFragmentAt(ViewPager container, int position) {
            // instantiateItem reuses the fragment that the child FragmentManager already holds for
            // this position, and calls getItem only if no such fragment exists.
            return (Fragment) this.instantiateItem(container, position);
        }
    }

    /**
     * Re-applies navigation state for whatever page is current; used from onResume.
     */
    private void updateCurrentPage() {
        if (pager == null) return;
        updateNavigation(pager.getCurrentItem());
    }

    /**
     * Shared by page selection and resume; every call refreshes the three buttons' visibility,
     * then the network state of the page at the given position.
     */
    private void updateNavigation(int position) {
        if (pager == null) return;

        Fragment fragment = getFragment(position);
        // A page that implements NavigationControl decides the visibility of each button through
        // its three flags.
        if (fragment instanceof NavigationControl) {
            NavigationControl control = (NavigationControl) fragment;
            if (backButton != null) {
                backButton.setVisibility(control.isLastPage() ? View.VISIBLE : View.INVISIBLE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(control.isBackAllowed() ? View.VISIBLE : View.INVISIBLE);
            }
            if (skipButton != null) {
                skipButton.setVisibility(control.isNextEnabled() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // Pages without NavigationControl always show all three buttons.
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }
            if (skipButton != null) {
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        // Listening pages get the current network state on every page change and every call from
        // onResume.
        if (fragment instanceof OnValueChangedListener) {
            OnValueChangedListener listener = (OnValueChangedListener)fragment;
            final FragmentActivity activity = getActivity();
            listener.onValueChanged(AppUtils.isNetworkConnected(activity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager adds its pages on its first layout, which follows the first resume, so the
        // current page is consulted once the layout has run.
        if (pager != null) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    updateCurrentPage();
                }
            });
        }
        // The position is -1 when there is no pager, which keeps the first-page event from being
        // logged.
        final int position = pager == null ? -1 : pager.getCurrentItem();
        // Logs the terms step once, when resuming on page 0 before any page-selection event;
        // onPageSelected sets the same flag, so the two paths do not double-log.
        if (!firstPageSent && position == 0) {
            FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                    new String[]{"page", OnboardingStep.TERMS.value()});
            firstPageSent = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView, or the flags reset to false
        // after recreation.
        outState.putBoolean("arg_sent_flurry_first_page", firstPageSent);
        outState.putBoolean("arg_sent_flurry_exit", exitSent);
    }

    /**
     * Advances one page, but only once the current page is answered; it is called from the next
     * button and, through triggerNext, from the user-info page.
     */
    public void showNextPage () {
        if (pager == null) return;

        // First, confirm current page
        Fragment fragment = getCurrentFragment();
        // An unanswered page blocks the move and is told about the NEXT request instead, for
        // example to show a hint.
        if (fragment instanceof StepValidator && !((StepValidator)fragment).isAnswered()) {
            if (fragment instanceof StepActionHandler) {
                ((StepActionHandler) fragment).onAction(PageAction.NEXT);
            }
            return;
        }
        // The page's onNextConfirmed runs before the pager moves, while it is still the current
        // page.
        if (fragment instanceof StepListener) {
            ((StepListener)fragment).onNextConfirmed();
        }

        // Clamped to the last index: on FINISH (5), min(5, 6) keeps the pager on page 5.
        pager.setCurrentItem(
                Math.min(Page.values().length - 1, pager.getCurrentItem() + 1), true
        );
    }

    /**
     * The position must lie within Page.values(). Every page change logs its step, and the flag is
     * set so onResume does not log the first page again.
     */
    @Override
    public void onPageSelected(int position) {
        updateNavigation(position);

        if (!firstPageSent) {
            firstPageSent = true;
        }
        switch (Page.values()[position]) {
            case INTRODUCTION:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.TERMS.value()});
                break;
            case USER_INFO:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.GENDER.value()});
                break;
            case SPOT:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.AREA.value()});
                break;
            case DESIGN:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.DESIGN.value()});
                break;
            case ACCOUNT:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.ACCOUNT.value()});
                break;
            case FINISH:
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_withdrawal",
                        new String[]{"page", OnboardingStep.COMPLETE.value()});
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v == null ? -1 : v.getId()) {
            case R.id.back: {
                if (pager != null) {
                    Fragment fragment = getCurrentFragment();
                    // A page that refuses back keeps the pager in place and receives BACK;
                    // otherwise it gets onPreviousPage and the pager moves back one page, clamped
                    // at 0.
                    if (fragment instanceof StepValidator && !((StepValidator)fragment).canGoBack()) {
                        if (fragment instanceof StepActionHandler) {
                            ((StepActionHandler) fragment).onAction(PageAction.BACK);
                        }
                        return;
                    }
                    if (fragment instanceof StepListener) {
                        ((StepListener)fragment).onPreviousPage();
                    }

                    pager.setCurrentItem(
                            Math.max(0, pager.getCurrentItem() - 1), true
                    );
                }
                break;
            }
            case R.id.next: {
                // Next to next page
                showNextPage();
                break;
            }
            case R.id.skip: {
                if (pager != null) {
                    Fragment fragment = getCurrentFragment();
                    // The current page must allow skipping; if it does not, it receives SKIP and
                    // nothing moves.
                    if (fragment instanceof StepValidator && !((StepValidator)fragment).canSkip()) {
                        if (fragment instanceof StepActionHandler) {
                            ((StepActionHandler) fragment).onAction(PageAction.SKIP);
                        }
                        return;
                    }

                    // Skip forward until a page that cannot be skipped
                    int nextItem = pager.getCurrentItem();
                    // The loop starts at the current page, so that page also gets onNextSkipped,
                    // then walks forward until a page refuses skipping. For example, from position
                    // 2 with page 3 refusing, page 2 is notified and the pager lands on 3.
                    for ( ; nextItem < Page.values().length; nextItem++) {
                        fragment = getFragment(nextItem);
                        if (fragment instanceof StepValidator && !((StepValidator) fragment).canSkip()) {
                            break;
                        }
                        if (fragment instanceof StepListener) {
                            ((StepListener)fragment).onNextSkipped();
                        }
                    }
                    // If no page stops the loop, nextItem ends at 6 and is clamped to 5. This jump
                    // is not animated, unlike back and next.
                    pager.setCurrentItem(Math.min(Page.values().length - 1, nextItem));
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        getArguments();

        // Restore view status from parameters
        if (savedInstanceState != null) {
            // A missing key restores as false, so a first run and a restored state share one path.
            firstPageSent = savedInstanceState.containsKey("arg_sent_flurry_first_page")
                    && savedInstanceState.getBoolean("arg_sent_flurry_first_page");
            exitSent = savedInstanceState.containsKey("arg_sent_flurry_exit")
                    && savedInstanceState.getBoolean("arg_sent_flurry_exit");
        }

        pager = (JViewPager) view.findViewById(R.id.pager);
        backButton = (JTextView) view.findViewById(R.id.back);
        nextButton = (JTextView) view.findViewById(R.id.next);
        skipButton = (JTextView) view.findViewById(R.id.skip);

        // Pages live in the child FragmentManager, so they are tied to this fragment's lifecycle.
        final PagerAdapter adapter = new WalkthroughPagerAdapter(getChildFragmentManager());

        // Initialize view
        pager.setOnPageChangeListener(this);
        pager.setHorizontalScrollBarEnabled(false);
        // Keeping every page attached lets getFragment return a live page for any position, which
        // the skip loop and updateNavigation rely on.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onRefresh(RefreshInfo refresh, ThemeController theme) {
        super.onRefresh(refresh, theme);

        if (pager != null) {
            // Only the visible page receives the refresh, and only if it is a BaseFragment2.
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment2) {
                ((BaseFragment2)fragment).onRefresh(refresh, theme);
            }
        }
    }
}
