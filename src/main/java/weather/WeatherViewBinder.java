/*
 * Rebuilds up to three spreadsheet views from one WeatherNewsEvent: bind clears each sheet it is
 * given and refills it with rows of text and image cells, skipping any sheet passed as null. The
 * observation sheet gets two rows, and the hourly and daily sheets get four rows each, with one
 * column per forecast. Missing values become empty text through text and withUnit, and a missing
 * units object leaves values bare. Only the hourly and daily sheets have their visibility set.
 */
package weather;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_ui.widget.CellLayout;
import com.quatefen.sdk_ui.widget.CellRow;
import com.quatefen.sdk_ui.widget.JSpreadSheetView;

import app.agenda.event.WeatherNewsEvent;

/**
 * Fills the sheets of a weather row: the current observation, the forecast by hour and the
 * forecast by day. The hour and day sheets are shown only when the detail is visible.
 */
public class WeatherViewBinder {

    /**
     * Each sheet is cleared first, so calling bind again on the same sheets replaces the earlier
     * cells instead of adding to them.
     */
    public static void bind(Context context, View view, ViewGroup parent, JSpreadSheetView infoSheet, JSpreadSheetView timeSheet, JSpreadSheetView weekSheet, WeatherNewsEvent event, boolean detailVisible) {
        WeatherNewsEvent.UnitLabels units = event.units;
        if (infoSheet != null) {
            infoSheet.removeAllViews();
            WeatherNewsEvent.Observation o = event.observation;
            // Without an observation the info sheet stays empty after clearing, and its visibility
            // is left as it was.
            if (o != null) {
                CellRow row = infoSheet.addRow();
                row.addTextCell(text(o.pollenLevel), CellLayout.defaults());
                row.addTextCell(text(o.uvLevel), CellLayout.defaults());
                row.addTextCell(text(o.dryingLevel), CellLayout.defaults());
                row.addTextCell(withUnit(o.humidity, units == null ? null : units.humidityUnit), CellLayout.defaults());
                row.addTextCell(withUnit(o.pressure, units == null ? null : units.pressureUnit), CellLayout.defaults());
                // The second row holds paired cells: wind direction with speed, sunrise with
                // sunset, high with low tide, then day length alone.
                row = infoSheet.addRow();
                row.addDefaultTextPair(text(o.windDirection), withUnit(o.windSpeed, units == null ? null : units.windSpeedUnit));
                row.addDefaultTextPair(text(o.sunrise), text(o.sunset));
                row.addDefaultTextPair(text(o.highTide), text(o.lowTide));
                row.addTextCell(text(o.dayLength), CellLayout.defaults());
            }
        }
        if (timeSheet != null) {
            timeSheet.removeAllViews();
            // Rows are created only for at least one forecast, so an empty or null list leaves the
            // cleared sheet without children, and it is hidden below.
            if (event.shortForecasts != null && !event.shortForecasts.isEmpty()) {
                CellRow times = timeSheet.addRow();
                CellRow icons = timeSheet.addRow();
                CellRow temps = timeSheet.addRow();
                CellRow precips = timeSheet.addRow();
                // Each forecast adds one cell to each of the four rows, keeping the columns
                // aligned: time, icon, temperature, precipitation.
                for (WeatherNewsEvent.ShortForecast f : event.shortForecasts) {
                    times.addTextCell(text(f.time), CellLayout.defaults());
                    icons.addImageCell(f.iconUrl, CellLayout.defaults());
                    temps.addTextCell(withUnit(f.temperature, units == null ? null : units.temperatureUnit), CellLayout.defaults());
                    precips.addTextCell(withUnit(f.precipitation, units == null ? null : units.precipitationUnit), CellLayout.defaults());
                }
            }
            timeSheet.setVisibility(detailVisible && timeSheet.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
        if (weekSheet != null) {
            weekSheet.removeAllViews();
            if (event.mediumForecasts != null && !event.mediumForecasts.isEmpty()) {
                CellRow days = weekSheet.addRow();
                CellRow icons = weekSheet.addRow();
                CellRow temps = weekSheet.addRow();
                CellRow chances = weekSheet.addRow();
                for (WeatherNewsEvent.MediumForecast f : event.mediumForecasts) {
                    // A missing timestamp gives an empty cell; otherwise the day shows as an
                    // abbreviated weekday and date without the year.
                    days.addTextCell(f.timestamp == null ? "" : DateUtils.formatDateTime(context, f.timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL), CellLayout.defaults());
                    icons.addImageCell(f.iconUrl, CellLayout.defaults());
                    temps.addDefaultTextPair(text(f.maxTemp), text(f.minTemp));
                    chances.addTextCell(withUnit(f.precipChance, units == null ? null : units.percentUnit), CellLayout.defaults());
                }
            }
            weekSheet.setVisibility(detailVisible && weekSheet.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null becomes empty text, so no cell is given null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** The value followed by its unit; "" for no value, the bare value for no unit. */
    private static String withUnit(String value, String unit) {
        // Example: ("12", "%") gives "12%", ("12", null) gives "12", and a null or empty value
        // gives "" with any unit, so a lone unit never shows.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return unit == null ? value : value + unit;
    }
}
