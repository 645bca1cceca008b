/*
 * Robolectric test that the GDPR agreement step is not needed for a user with a Japanese SIM who
 * stored agreement version 4.
 */
package agreement;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class AgreementMilestoneTest {

	/** A Japanese SIM user who agreed to version 4 need not agree again for GDPR. */
	@Test
	public void gdprIsNotNecessaryForJapaneseSimUserAtVersionFour() {
		Context context = RuntimeEnvironment.getApplication();
		// The shadow telephony manager reports the SIM country as "jp", the case the milestone
		// check reads.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
		// Version 4 is written under the same preference key the agreement check reads.
		PrefUtils.putIntPref(context, "com.quatefen.open.agreement_version", 4);
		assertFalse(AgreementMilestone.GDPR.necessary(context));
	}
}
