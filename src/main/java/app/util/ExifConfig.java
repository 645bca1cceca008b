/*
 * Holds shared constants as interface fields, each implicitly public static final. They are an
 * enabled flag, two millisecond values, two lists of ExifInterface tag names, several small
 * integers and a list of carrier id strings from BrandId. All values are fixed when the interface
 * initialises.
 */
package app.util;

import android.media.ExifInterface;

import app.account.BrandId;

public interface ExifConfig {
    /** 有効or無効 */
    boolean enabled = defaultEnabled();

    /**
     * 既定値判定
     * @return boolean
     */
    static boolean defaultEnabled() {
        // enabled is initialised once from this method, so it is false.
        return false;
    }

    Long zeroMillis = 0L;
    /**
     * 5 × 60 × 1000 = 300000 ms. exifTagsExtended below repeats exifTagsBase with TAG_ORIENTATION
     * added after TAG_WHITE_BALANCE.
     */
    Long fiveMinutesMillis = 5L * 60 * 1000L;
    /** Exifタグ一覧 */
    String[] exifTagsBase = new String[]{
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_IMAGE_LENGTH,
        ExifInterface.TAG_IMAGE_WIDTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED
    };

    /** Exifタグ一覧（Orientationを含む） */
    String[] exifTagsExtended = new String[]{
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_IMAGE_LENGTH,
        ExifInterface.TAG_IMAGE_WIDTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED
    };

    /**
     * Interface fields initialise in textual order, so the aliases below read values already set:
     * secondFive and thirdFive are 5, and secondThirtyFive is 35.
     */
    Integer ten = 10;
    Integer five = 5;
    Integer secondFive = ExifConfig.five;
    Integer thirtyFive = 35;
    Integer secondThirtyFive = ExifConfig.thirtyFive;
    Integer thirdFive = ExifConfig.secondFive;
    Integer thirty = 30;

    /**
     * キャリアID一覧
     */
    String[] carrierIds = new String[] {
        BrandId.QUATEFEN.value(),
        BrandId.AU.value(),
        BrandId.DOCOMO.value(),
        BrandId.SOFTBANK.value()
    };
}
