/*
 * First walkthrough page, which holds the user here until the terms of use and the privacy policy
 * have been accepted. isAnswered calls needsAgreement, which opens the first outstanding agreement
 * screen for a result and returns true while one is pending. onActivityResult records an accepted
 * agreement in preferences and, once nothing is outstanding, moves the parent WalkthroughFragment
 * to the next page. Skipping and going back are both off on this page.
 */
package app.walkthrough;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.PrivacyPolicyActivity;
import com.quatefen.open.TermsOfUseActivity;
import com.quatefen.sdk_ui.view.FitImageView;

import agreement.GdprMilestone;
import app.base.BaseFragment2;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.util.PrefUtils;

public class IntroPageFragment extends BaseFragment2 implements NavigationControl, StepValidator, StepListener {

	public static IntroPageFragment newInstance() {
		Bundle args = new Bundle();
		IntroPageFragment fragment = new IntroPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean canSkip() {
		return false;
	}

	@Override
	public boolean isLastPage() {
		return false;
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}

	@Override
	public boolean isAnswered() {
		// Each call that finds an agreement outstanding also starts that agreement's screen, so
		// this query has a side effect.
		return !needsAgreement(getContext());
	}

	@Override
	public boolean isNextEnabled() {
		// Off: the page moves on through Next (isAnswered) or proceedToNextStep once the agreements
		// are accepted.
		return false;
	}

	@Override
	public void onNextConfirmed() {
	}

	@Override
	public void onNextSkipped() {
	}

	@Override
	public void onPreviousPage() {
	}

	/**
	 * 規約への同意が必要な場合は同意画面を開いてtrueを返す
	 * @param context コンテキスト
	 * @return 同意が必要な場合はtrue
	 */
	private boolean needsAgreement(Context context) {
		// The terms come first: a stored agreement version below 6, or no stored value (read as
		// 0), opens TermsOfUseActivity with request code 2, and the privacy check is made only
		// when the terms are up to date.
		if (PrefUtils.getIntPref(context, "com.quatefen.open.agreement_version", 0) < 6) {
			Intent intent = new Intent(context, TermsOfUseActivity.class);
			intent.putExtra("extra_startup", true);
			startActivityForResult(intent, 2);
			return true;
		}
		if (!GdprMilestone.currentAvailable(context)) {
			Intent intent = new Intent(context, PrivacyPolicyActivity.class);
			intent.putExtra("extra_startup", true);
			startActivityForResult(intent, 39);
			return true;
		}
		return false;
	}

	private void proceedToNextStep() {
		Fragment fragment = getParentFragment();
		// Does nothing unless getParentFragment() returns a WalkthroughFragment.
		if(fragment instanceof WalkthroughFragment) {
			((WalkthroughFragment)fragment).showNextPage();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context ctx = getContext();
		switch (requestCode) {
		case 2:
		case 39:
			// Only result code 2 counts as acceptance; any other result leaves the preferences
			// untouched and the page stays where it is.
			if (resultCode == 2) {
				if (requestCode == 2) {
					// 新しい規約への同意を記録
					PrefUtils.putIntPref(ctx, "com.quatefen.open.agreement_version", 6);
					// After the terms are accepted, needsAgreement runs again, so a pending
					// privacy policy screen opens next instead of the page advancing.
					if (!needsAgreement(ctx)) {
						proceedToNextStep();
					}
				} else {
					// 新しい規約への同意を記録
					PrefUtils.putIntPref(ctx, "agreement_version_gdpr", 1);
					// The privacy path stores the version and the acceptance time, then advances
					// without calling needsAgreement again.
					PrefUtils.putLongPref(ctx, "agreement_time_gdpr", System.currentTimeMillis());
					proceedToNextStep();
				}
			}
			break;
		default:
			// Request codes other than 2 and 39 are passed on to the base class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_walkthrough_introduction, container, false);
		getArguments();

		FileBitmapCache.getInstance().removeCache(getActivity(), ImageSource.QUATEFEN_RES, new ImageSource.ResourceImageKey(R.drawable.walkthrough_introduction));
		((FitImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.walkthrough_introduction);

		return view;
	}

}
