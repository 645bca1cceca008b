package country;

import android.content.Context;

/**
 * Country lists (ISO 3166 alpha-2 codes, upper case) that decide where an agreement or an outside
 * SDK applies.
 */
public final class CountryLists {

    /**
     * Countries where the location-data SDK (Cuebiq) must not run: the EU/EEA states, the United
     * Kingdom and Switzerland, whose data protection rules it does not meet.
     */
    public static final String[] CUEBIQ_BLACK_LIST = {
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH"
    };

    private static final CountryLists INSTANCE = new CountryLists();

    private Context context;

    private CountryLists() {
    }

    public static CountryLists getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
