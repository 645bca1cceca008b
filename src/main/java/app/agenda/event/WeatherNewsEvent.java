/*
 * Builds one weather snapshot from a JSON root that holds observation, pollen, UV, astro, tide,
 * medium-range ("mrf") and short-range ("srf") blocks. load reads each block through small
 * getters, turns numeric ranks into localized strings through resource-id tables, fills an
 * Observation, a UnitLabels holder and two forecast lists, and reverse-geocodes the "latlon" value
 * into a place name. The order of steps in load matters: humidity is taken from the short-range
 * entries before the drying index, which depends on it, is computed, and observation must exist
 * before parseLocation writes into it. Dates are parsed with one shared static pattern.
 */
package app.agenda.event;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import com.quatefen.agenda.R;

import app.astro.DateTimeUtil;
import app.astro.MoonPhase;
import app.util.StringUtils;
import app.util.TzDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeatherNewsEvent extends EventBase {

    /**
     * Each table has a 0 in slot 0, so a rank from the feed indexes it directly and lookupString
     * rejects 0; for example, directionStrings accepts directions 1 to 16.
     */
    private static int[] washingDryStrings = {0, R.string.washing_dry1, R.string.washing_dry2, R.string.washing_dry3, R.string.washing_dry4, R.string.washing_dry5};
    private static int[] quantityStrings = {0, R.string.quantity1, R.string.quantity2, R.string.quantity3, R.string.quantity4, R.string.quantity5};
    private static int[] strengthStrings = {0, R.string.strength1, R.string.strength2, R.string.strength3, R.string.strength4, R.string.strength5};
    private static int[] directionStrings = {0, R.string.dir1, R.string.dir2, R.string.dir3, R.string.dir4, R.string.dir5, R.string.dir6, R.string.dir7, R.string.dir8, R.string.dir9, R.string.dir10, R.string.dir11, R.string.dir12, R.string.dir13, R.string.dir14, R.string.dir15, R.string.dir16};

    /**
     * Weather codes whose drying rules are checked first in getDryingIndex; a code listed in both
     * tables follows these rules.
     */
    private static int[] weatherCodesA = new int[]{100, 101, 110, 111, 124, 130, 132, 131, 500, 550, 552, 553, 562, 572, 582, 600};
    /**
     * Weather codes that force drying level 2 when the code is not in the first table.
     */
    private static int[] weatherCodesB = new int[]{112, 113, 114, 115, 116, 117, 118, 119, 122, 125, 126, 127, 128, 129, 202, 203, 204, 205, 206, 207, 208, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 224, 225, 226, 227, 228, 229, 230, 240, 250, 260, 270, 281, 300, 301, 302, 303, 304, 306, 308, 309, 311, 313, 314, 315, 316, 317, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 340, 350, 361, 371, 400, 401, 402, 403, 405, 406, 407, 409, 411, 413, 414, 420, 421, 422, 423, 424, 425, 426, 427, 430, 450, 553, 558, 563, 568, 573, 583, 800, 850, 851, 852, 853, 854, 855, 859, 861, 862, 863, 864, 865, 869, 871, 872, 873, 874, 881, 882, 883, 884, 950, 951, 952, 953, 954, 958, 961, 962, 963, 964, 968, 972, 973, 974, 981, 982, 983, 984};
    public String link;
    public List<MediumForecast> mediumForecasts;
    public List<ShortForecast> shortForecasts;
    public Observation observation;
    public UnitLabels units;
    /**
     * load fills this with the first non-null "RHUM" value among the short-range entries; it stays
     * null when none has one.
     */
    public Integer humidity = null;

    public class Observation implements Serializable {
        public double[] coordinates;
        public String placeName;
        public String pollenLevel;
        public String uvLevel;
        public String dryingLevel;
        public String windDirection;
        public String humidity;
        public String pressure;
        public String windSpeed;
        public String sunrise;
        public String sunset;
        public String highTide;
        public String lowTide;
        public String dayLength;
    }

    public class ShortForecast implements Serializable {
        public String time;
        public String iconUrl;
        public String temperature;
        public String precipitation;
        public String windDirection;
        public String windSpeed;
    }

    public class MediumForecast implements Serializable {
        public String iconUrl;
        public Long timestamp;
        public String maxTemp;
        public String minTemp;
        public String precipChance;
    }

    /**
     * Unit strings kept apart from the values, because load asks the value getters for no unit
     * suffix.
     */
    public class UnitLabels implements Serializable {
        public String percentUnit;
        public String humidityUnit;
        public String pressureUnit;
        public String temperatureUnit;
        public String precipitationUnit;
        public String windSpeedUnit;
    }

    /**
     * No detail node is passed, so load receives null for it and reads everything from the root.
     */
    public WeatherNewsEvent(Context context, JsonNode element) {
        super(context, element, null);
    }

    /**
     * Returns "" for a null index, for 0, or for an index past the table. For example, a direction
     * of 17 gives "" because directionStrings has 17 slots (0 to 16).
     */
    private String lookupString(Context context, int[] strings, Integer index) {
        if (index != null && index > 0 && index < strings.length) {
            return context.getString(strings[index]);
        }
        return "";
    }

    /**
     * Joins the array's entries with newlines after stripping one leading zero from each, so
     * ["05:12","11:40"] becomes "5:12\n11:40". A missing or non-array node gives "".
     */
    private String formatTides(JsonNode node) {
        String tideList = "";
        if (node != null && node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                if (i > 0) tideList += "\n";
                tideList += stripLeadingZero(node.get(i).asText());
            }
        }
        return tideList;
    }

    /**
     * Removes only one leading '0': "05:12" becomes "5:12", and "00:30" becomes "0:30". Null and
     * empty strings are returned unchanged.
     */
    private String stripLeadingZero(String s) {
        return (TextUtils.isEmpty(s) || s.indexOf('0') != 0) ? s : s.substring(1);
    }

    /**
     * Expects "lat/lon" with exactly two parts; any other shape leaves coordinates null, so no
     * geocoding is done.
     */
    private void parseLocation(Context c, JsonNode element) {
        String latlon = StringUtils.getString(element, "latlon");
        if (!TextUtils.isEmpty(latlon)) {
            String[] latLon = latlon.split("/");
            if (latLon.length == 2) {
                try {
                    observation.coordinates = new double[2];
                    observation.coordinates[0] = Double.parseDouble(latLon[0]);
                    observation.coordinates[1] = Double.parseDouble(latLon[1]);
                } catch (Exception e) {
                    observation.coordinates = null;
                    e.printStackTrace();
                }
            }
            if (observation.coordinates != null) {
                observation.placeName = reverseGeocode(c, observation.coordinates);
            }
        }
    }

    /**
     * Returns 0 for a missing or non-array block, which makes the forecast loops in load run zero
     * times.
     */
    public int countEntries(JsonNode node) {
        return (node != null && node.isArray()) ? node.size() : 0;
    }

    /**
     * Parses the entry's "time" field through parseDate, so an unparsable value gives null.
     */
    public TzDateTime parseTimeAt(JsonNode node, int index) {
        return (node == null) ? null : parseDate(StringUtils.getString(node.get(index), "time"));
    }

    /**
     * Builds the icon address from the entry's "WX" code; returns null when the block is missing
     * or the code is empty.
     */
    public String buildIconUrl(JsonNode node, int index) {
        if (node != null) {
            String condition = StringUtils.getString(node.get(index), "WX");
            if (!TextUtils.isEmpty(condition)) {
                return "http://weathernews.jp/v/Syn./wxicon.44x34/" + condition + ".png";
            }
        }
        return null;
    }

    public int countShortEntries(JsonNode node) {
        return (node != null && node.isArray()) ? node.size() : 0;
    }

    /**
     * Formats the parsed time with formatTimeFields, then strips one leading zero.
     */
    public String getShortTime(JsonNode node, int index) {
        if (node != null) {
            TzDateTime date = parseDate(StringUtils.getString(node.get(index), "time"));
            return (date == null) ? null : stripLeadingZero(DateTimeUtil.formatTimeFields(date));
        }
        return null;
    }

    public String buildShortIconUrl(JsonNode node, int which) {
        if (node != null) {
            String condition = StringUtils.getString(node.get(which), "WX");
            if (!TextUtils.isEmpty(condition)) {
                return "http://weathernews.jp/v/Syn./wxicon.44x34/" + condition + ".png";
            }
        }
        return null;
    }

    // Drying level index from temperature, wind speed, weather code and humidity.
    public int getDryingIndex(JsonNode srf, Integer humidity) {
        Integer temp = StringUtils.getInteger(srf, "AIRTMP");
        Integer wind = StringUtils.getInteger(srf, "WNDSPD");
        Integer condition = StringUtils.getInteger(srf, "WX");
        // If temperature, wind or weather code is missing, the result is 4, whatever the humidity.
        if ((temp != null) && (wind != null) && (condition != null)) {
            // With a first-table code, 15 or more degrees gives 5, and 10 to 14 degrees gives 5
            // only with wind of at least 2. For example, 12 degrees with wind 1 falls through to
            // the humidity check.
            if (containsInt(weatherCodesA, condition)) {
                if (temp >= 15) {
                    return 5;
                }
                if ((temp >= 10) && (wind >= 2)) {
                    return 5;
                }
            } else {
                // With any other code, the second table gives 2 first; otherwise 30 degrees or
                // more gives 5, and 10 or less with wind of at most 2 gives 2.
                if (containsInt(weatherCodesB, condition)) {
                    return 2;
                }
                if (temp >= 30) {
                    return 5;
                }
                if ((temp <= 10) && (wind <= 2)) {
                    return 2;
                }
            }
            // Cases not settled above give 2 when humidity is 90 or more, otherwise 4. So 12
            // degrees, wind 1 and humidity 92 gives 2, and humidity 80 gives 4.
            if ((humidity != null) && (humidity >= 90)) {
                return 2;
            }
        }
        return 4;
    }

    @Override
    public void load(Context context, JsonNode root, JsonNode detail) {
        // Fixed identifiers, so getProviderKey for every instance gives the same value.
        dataSource = "WeatherNewsData";
        provider = "weathernewsjp";
        JsonNode observationBlock = root.get("observation");
        JsonNode pollenBlock = root.get("pollen_info");
        JsonNode uvBlock = root.get("uv_index");
        JsonNode astroBlock = root.get("astro");
        JsonNode tideBlock = root.get("tide");
        JsonNode mediumTermBlock = root.get("mrf");
        JsonNode shortTermBlock = root.get("srf");
        // Stops at the first entry with a humidity value; humidity is only set here when it is
        // still null.
        if (countShortEntries(shortTermBlock) > 0) {
            for (int i = 0; i < countShortEntries(shortTermBlock); i++) {
                if (humidity == null) {
                    Integer h = getHumidityAt(shortTermBlock, i);
                    if (h != null) {
                        humidity = h;
                        break;
                    }
                }
            }
        }
        // A fresh Observation is created on every load, and parseLocation below writes into it, so
        // this must come first.
        observation = new Observation();
        observation.pollenLevel = lookupString(context, quantityStrings, getPollenRank(pollenBlock));
        observation.uvLevel = lookupString(context, strengthStrings, getUvRank(uvBlock));
        // Uses the observation block's temperature, wind and code together with the short-range
        // humidity found above.
        observation.dryingLevel = lookupString(context, washingDryStrings, getDryingIndex(observationBlock, humidity));
        observation.windDirection = lookupString(context, directionStrings, getWindDir(observationBlock));
        observation.humidity = getHumidity(observationBlock);
        observation.pressure = getPressure(observationBlock);
        observation.windSpeed = getWindSpeedMs(observationBlock);
        observation.sunrise = getSunrise(astroBlock);
        observation.sunset = getSunset(astroBlock);
        // Stores the moon age for today's Julian day, formatted with one decimal.
        observation.dayLength = getDayLength();
        observation.highTide = getHighTide(tideBlock);
        observation.lowTide = getLowTide(tideBlock);
        units = new UnitLabels();
        units.percentUnit = context.getString(R.string.unit_percent);
        units.humidityUnit = context.getString(R.string.unit_percent);
        units.pressureUnit = context.getString(R.string.unit_atmospheric_pressure);
        units.temperatureUnit = context.getString(R.string.unit_temperature);
        units.windSpeedUnit = context.getString(R.string.unit_wind_speed);
        units.precipitationUnit = context.getString(R.string.unit_precipitation);
        // May block on reverse geocoding, because it calls the Geocoder on the current thread.
        parseLocation(context, root);
        // The unit flags are false, so forecast values carry no suffix and the display takes units
        // from UnitLabels.
        shortForecasts = new ArrayList();
        int shortEntryCount = countShortEntries(shortTermBlock);
        for (int i = 0; i < shortEntryCount; i++) {
            ShortForecast sf = new ShortForecast();
            sf.time = getShortTime(shortTermBlock, i);
            sf.iconUrl = buildShortIconUrl(shortTermBlock, i);
            sf.temperature = getTemperature(shortTermBlock, i, false);
            sf.precipitation = getPrecip(shortTermBlock, i, false);
            sf.windDirection = lookupString(context, directionStrings, getWindDirectionAt(shortTermBlock, i));
            sf.windSpeed = getWindSpeed(shortTermBlock, i, false);
            shortForecasts.add(sf);
        }
        mediumForecasts = new ArrayList();
        int entryCountMedium = countEntries(mediumTermBlock);
        for (int i = 0; i < entryCountMedium; i++) {
            MediumForecast mf = new MediumForecast();
            TzDateTime mfTime = parseTimeAt(mediumTermBlock, i);
            // Stays null when the entry's time does not parse.
            mf.timestamp = (mfTime == null) ? null : mfTime.getMillis(false);
            mf.iconUrl = buildIconUrl(mediumTermBlock, i);
            mf.maxTemp = getMaxTemp(mediumTermBlock, i, false);
            mf.minTemp = getMinTemp(mediumTermBlock, i, false);
            mf.precipChance = getPrecipChance(mediumTermBlock, i, false);
            mediumForecasts.add(mf);
        }
        link = getLink(root);
    }

    /**
     * Pattern "yyyy-MM-dd.HH:mm" in the default time zone; a ParseException gives null rather than
     * a half-set date.
     */
    public TzDateTime parseDate(String timeString) {
        TzDateTime date = null;
        try {
            date = new TzDateTime();
            date.setMillis(dateFormat.parse(timeString).getTime());
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Joins admin area, sub-admin area and locality without separators. It returns null when the
     * coordinates are not a pair, when no result or text is found, or when the lookup throws
     * IOException.
     */
    public String reverseGeocode(Context context, double[] coordinates) {
        String address = null;
        if ((coordinates != null) && (coordinates.length == 2)) {
            double lat = coordinates[0];
            double lng = coordinates[1];
            StringBuffer addr = new StringBuffer();
            // Uses the device's default locale, so place names come back in that language.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                List<Address> locations = geocoder.getFromLocation(lat, lng, 1);
                if (locations.size() > 0) {
                    Address fullAddress = locations.get(0);
                    if (!TextUtils.isEmpty(fullAddress.getAdminArea())) {
                        addr.append(fullAddress.getAdminArea());
                    }
                    if (!TextUtils.isEmpty(fullAddress.getSubAdminArea())) {
                        addr.append(fullAddress.getSubAdminArea());
                    }
                    if (!TextUtils.isEmpty(fullAddress.getLocality())) {
                        addr.append(fullAddress.getLocality());
                    }
                    // Runs only when all three area fields are empty; the first address line that
                    // contains a prefecture marker is used.
                    if (addr.length() == 0) {
                        // Take the part of the address line after the prefecture name.
                        for(int i=0; i<=fullAddress.getMaxAddressLineIndex(); i++) {
                            String temp = fullAddress.getAddressLine(i);
                            // Needs the marker after position 0, so a line that starts with it is
                            // skipped. For example, "日本、東京都千代田区" gives "千代田区".
                            temp =
                                (temp.indexOf("東京都")>0) ? temp.substring(temp.indexOf("東京都")+"東京都".length()) :
                                    (temp.indexOf("北海道")>0) ? temp.substring(temp.indexOf("北海道")+"北海道".length()) :
                                        (temp.indexOf("大阪府")>0) ? temp.substring(temp.indexOf("大阪府")+"大阪府".length()) :
                                            (temp.indexOf("京都府")>0) ? temp.substring(temp.indexOf("京都府")+"京都府".length()) :
                                                (temp.indexOf("県")>0) ? temp.substring(temp.indexOf("県")+1) : null;
                            if (temp != null) {
                                addr.append(temp);
                                break;
                            }
                        }
                    }
                }
                if (addr.length() > 0) {
                    address = addr.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return address;
    }

    /**
     * A null suffix returns the base unchanged, and an empty or null base gets no suffix. For
     * example, "65" with "%" gives "65%", while "" stays "".
     */
    private String appendSuffix(String base, String suffix) {
        if (suffix == null) return base;
        return TextUtils.isEmpty(base) ? base : (base + suffix);
    }

    public String getHumidity(JsonNode observation) {
        return observation != null ? appendSuffix(StringUtils.getString(observation, "RHUM"), "%") : null;
    }

    public String getLink(JsonNode root) {
        return root != null ? StringUtils.getString(root, "link") : null;
    }

    public String getLowTide(JsonNode tide) {
        return tide != null ? formatTides(tide.get("low_tide")) : null;
    }

    /**
     * String.format without a locale uses the default locale, so the decimal separator may be a
     * comma.
     */
    public String getDayLength() {
        return String.format("%.1f", MoonPhase.ageAtJulianDay(DateTimeUtil.getTodayJulianDay()));
    }

    /**
     * The celsius flag only controls whether "℃" is appended; the value is taken as it comes.
     */
    public String getMaxTemp(JsonNode mediumTerm, int index, boolean celsius) {
        if (mediumTerm != null) {
            String value = StringUtils.getString(mediumTerm.get(index), "MAXT");
            return appendSuffix(value, celsius ? "℃" : null);
        }
        return null;
    }

    public String getMinTemp(JsonNode mediumTerm, int index, boolean celsius) {
        if (mediumTerm != null) {
            String value = StringUtils.getString(mediumTerm.get(index), "MINT");
            return appendSuffix(value, celsius ? "℃" : null);
        }
        return null;
    }

    public String getPrecipChance(JsonNode mediumTerm, int index, boolean b) {
        if (mediumTerm != null) {
            String value = StringUtils.getString(mediumTerm.get(index), "POP");
            return appendSuffix(value, b ? "%" : null);
        }
        return null;
    }

    public Integer getPollenRank(JsonNode pollen_info) {
        return (pollen_info != null) ? StringUtils.getInteger(pollen_info, "rank") : null;
    }

    public Integer getHumidityAt(JsonNode node, int index) {
        return (node != null) ? StringUtils.getInteger(node.get(index), "RHUM") : null;
    }

    public String getPrecip(JsonNode entry, int index, boolean metric) {
        if (entry != null) {
            String v = StringUtils.getString(entry.get(index), "PREC");
            return appendSuffix(v, metric ? "mm/h" : null);
        }
        return null;
    }

    public String getTemperature(JsonNode entry, int index, boolean includeUnit) {
        if (entry != null) {
            String v = StringUtils.getString(entry.get(index), "AIRTMP");
            return appendSuffix(v, includeUnit ? "℃" : null);
        }
        return null;
    }

    public Integer getWindDirectionAt(JsonNode entry, int index) {
        return entry != null ? StringUtils.getInteger(entry.get(index), "WNDDIR") : null;
    }

    public String getWindSpeed(JsonNode entry, int index, boolean includeUnit) {
        if (entry != null){
            String v = StringUtils.getString(entry.get(index), "WNDSPD");
            return appendSuffix(v, includeUnit ? "m/s" : null);
        }
        return null;
    }

    public String getSunrise(JsonNode astro) {
        return (astro != null) ? stripLeadingZero(StringUtils.getString(astro, "sunrise")) : null;
    }

    public String getSunset(JsonNode astro) {
        return (astro != null) ? stripLeadingZero(StringUtils.getString(astro, "sunset")) : null;
    }

    public Integer getUvRank(JsonNode uv_index) {
        return (uv_index != null) ? StringUtils.getInteger(uv_index, "uvrank") : null;
    }

    public Integer getWindDir(JsonNode observation) {
        if (observation != null) {
            return StringUtils.getInteger(observation, "WNDDIR");
        }
        return null;
    }

    /**
     * Unlike the per-entry getWindSpeed, this always appends "m/s".
     */
    public String getWindSpeedMs(JsonNode observation) {
        return (observation != null) ? appendSuffix(StringUtils.getString(observation, "WNDSPD"), "m/s") : null;
    }

    /**
     * Linear scan; also used with the weather code tables, which are unsorted.
     */
    public boolean containsInt(int[] a, int myInt) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == myInt) return true;
        }
        return false;
    }

    /**
     * Reads "ARPRSS" and appends "hPa" when the value is non-empty.
     */
    public String getPressure(JsonNode observation) {
        if (observation != null) {
            String pressure = StringUtils.getString(observation, "ARPRSS");
            return appendSuffix(pressure, "hPa");
        }
        return null;
    }

    /**
     * Same formatting as getLowTide, applied to the "high_tide" array.
     */
    public String getHighTide(JsonNode tide) {
        return tide != null ? formatTides(tide.get("high_tide")) : null;
    }

    /**
     * A single static instance shared by every parseDate call.
     */
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd.HH:mm");
}
