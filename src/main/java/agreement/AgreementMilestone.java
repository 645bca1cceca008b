/*
 * Defines the consent milestones as enum constants, each tied to a consent version number and to a
 * per-country rule for whether it applies. available() compares versionSince with the agreed
 * version stored under the shared preference key, which decrement() lowers. necessary() decides
 * from the locale country, the two lists and sinceDefault, and may pass that result to an optional
 * NecessityRule.
 */
package agreement;

import android.content.Context;
import android.util.Log;

import app.util.BuildConfigReader;
import app.util.LocaleUtils;
import app.util.PrefUtils;
import country.CountryLists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 同意書重大更新情報
 */
public enum AgreementMilestone {

    /** データ収集BETAリリース時 */
	DATA_COLLECTING_BETA(1),

	/** データ収集BETA2リリース時 */
    DATA_COLLECTING_BETA2(2),

    /** CuebiqのJorreq3.1072更新時 */
	CUEBIQ_JORREQ3_1072(3, false, new String[]{ }, CountryLists.CUEBIQ_BLACK_LIST),
    /** Jorte同意SDKリリース時 */
    QUATEFEN_SDK(4),

	/**
	 * This rule is consulted only when the country lists give sinceDefault. It returns false only
	 * for a Japanese SIM country when versionSince is 5 and the stored agreed version is 4.
	 */
	GDPR(5, true, new String[]{ }, new String[]{ }, new NecessityRule() {
		@Override
		public boolean check(Context context, AgreementMilestone milestone, boolean value) {
			/*
			 * versionSinceが5で同意済みバージョンが4の場合、日本のユーザーは再同意が不要となる。
			 */
			if (5 == milestone.versionSince && PrefUtils.getIntPref(context,
				"com.quatefen.open.agreement_version", 0) == 4) {
				// The rule reads the SIM country, while necessary() uses the configuration
				// locale's country, so the two can differ.
				String country = LocaleUtils.getSimCountry(context);
				if (Locale.JAPAN.getCountry().equals(country)) {

					return false;
				}
			}
			// Returns true rather than the passed value; for GDPR that value is its sinceDefault,
			// true, whenever the rule is reached.
			return true;
		}
	}),

	/**
	 * With sinceDefault false and Japan black-listed, necessary() gives true only when the locale
	 * country is "JP", and false for every other country.
	 */
	DROP_DPROFILER_SCHEDULE(6, false, new String[]{ }, new String[]{ Locale.JAPAN.getCountry() })
	;

	/**
	 * 同意書バージョンの減算メソッド
	 * @param context コンテキスト
	 * @return 更新に成功した場合は真
	 */
	@Deprecated
	public static boolean decrement(Context context) {
		int version = PrefUtils.getIntPref(context, "com.quatefen.open.agreement_version", 0);
		// Never stores below 0: a missing value reads as 0 and returns false without writing,
		// while a stored 5 becomes 4.
		if (version <= 0) {
			return false;
		}
		PrefUtils.putIntPref(context, "com.quatefen.open.agreement_version", --version);
		return true;
	}

	/**
	 * 指定したバージョンから有効なEnum定数を返す。
	 * @param version バージョン
	 * @return 定数を返す。未発見の場合はnull
	 */
	public static AgreementMilestone versionAt(int version) {
		// Linear scan returning the first constant whose versionSince equals the argument; the
		// shown constants use 1 to 6, so 0 or 7 give null.
		for(AgreementMilestone c : values()) {
			if (c.versionSince == version) {
				return c;
			}
		}
		return null;
	}

	/** 有効となったバージョン (負の場合は常に有効) */
	public final int versionSince;
	/** 大半の国が有効かどうか */
	public final boolean sinceDefault;
	/** ホワイトリスト対象の国リスト */
	public final List<String> whiteCountryList;
	/** ブラックリスト対象の国リスト */
	public final List<String> blackCountryList;
	private final NecessityRule necessity;

	/**
	 * Constants built here get sinceDefault true, empty lists and no rule, so necessary() always
	 * returns true for them.
	 */
	AgreementMilestone(int versionSince) {
		this(versionSince, true, new String[]{ }, new String[]{ });
	}

	AgreementMilestone(int versionSince, boolean sinceDefault, String[] whiteCountryList, String[] blackCountryList) {
		this.versionSince = versionSince;
		this.sinceDefault = sinceDefault;
		this.whiteCountryList = Collections.unmodifiableList(Arrays.asList(whiteCountryList));
        this.blackCountryList = Collections.unmodifiableList(Arrays.asList(blackCountryList));
        this.necessity = null;
	}

	AgreementMilestone(int versionSince, boolean sinceDefault, String[] whiteCountryList, String[] blackCountryList, NecessityRule necessity) {
		this.versionSince = versionSince;
		this.sinceDefault = sinceDefault;
		this.whiteCountryList = Collections.unmodifiableList(Arrays.asList(whiteCountryList));
		this.blackCountryList = Collections.unmodifiableList(Arrays.asList(blackCountryList));
		this.necessity = necessity;
	}

    /**
     * 有効かどうかの判定を返す。<br/>
     * 同意済みバージョンがversionSince以上の場合はtrueを返す。
     * @param context コンテキスト
     * @return 有効の場合は真
     */
    public boolean available(Context context) {
    	if (versionSince < 0) {
    		return true;
	    }
        // A missing value counts as 0. For GDPR (5), a stored 4 gives false and a stored 5 or 6
        // gives true.
        int agreedVersion = PrefUtils.getIntPref(context, "com.quatefen.open.agreement_version", 0);
        boolean result = versionSince <= agreedVersion;
	    if (BuildConfigReader.debug) {
		    Log.d("AgreementMilestone", String.format(Locale.US, "%s.available %s(versionSince=%d, agreedVersion=%d)", name(), result, versionSince, agreedVersion));
	    }
	    return result;
    }

	/**
	 * 必要かどうかの判定を返す。
	 * @param context コンテキスト
	 * @return 必要な場合は真
	 */
	public boolean necessary(Context context) {
		String country = context.getResources().getConfiguration().locale.getCountry();
		boolean isWhite = whiteCountryList.contains(country);
		boolean isBlack = blackCountryList.contains(country);

		boolean result;
		if (isWhite == isBlack) {
			/* いずれもマッチしない、またはいずれもマッチする場合は通常ラインに準ずる */
			result = sinceDefault;

		} else if (isWhite) {
			/* ホワイトリストにあり、ブラックリストにない場合は不要 */
			result = false;

		} else {
			/* ブラックリストにありホワイトリストにない場合は必要 */
			result = true;
		}

		// The rule is asked only when the list outcome equals sinceDefault, so an explicit white
		// or black list decision is never changed by it.
		if (result == sinceDefault) {
			if (necessity != null) {
				result = necessity.check(context, this, result);
			}
		}

		return result;
	}

	private interface NecessityRule {
		boolean check(Context context, AgreementMilestone milestone, boolean necessity);
	}
}
