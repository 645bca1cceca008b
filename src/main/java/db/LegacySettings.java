package db;

@o0.n_2(ignoreUnknown = true)
@o0.p_2(o0.p_2.a_2.NON_NULL)
public class LegacySettings {

	/**
	 * Must equal the field name legacy, as in ThemeSettings.
	 */
	@o0.m_2
	public static final String PROP_LEGACY = "legacy";

	public String legacy;
}
