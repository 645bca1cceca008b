/*
 * Holds one purchasable content product for install and removal code. Instances come from a stored
 * purchase row, from a market product value, or from a Parcel, and fields stay null wherever the
 * source lacks them. writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order; the nested Display follows the same rule for its display strings.
 */
package com.quatefen.open.billing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;

import app.util.ParcelUtils;
import types2.ProductType;
import types2.PurchaseType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductDto implements Parcelable {
    public String productId;
    public String calendarId;
    public ProductType contentType;
    public PurchaseType billingType;
    public Boolean premium;
    public Long expirationDate;
    /**
     * CalendarProductTask uses a non-empty value to decide whether to reinstall theme content
     * during registration.
     */
    public String productSave;

    /**
     * Local content location, download URL and download time, set together by setContentFile.
     */
    public File contentFile;
    public String contentUrl;
    public Long downloadedAt;
    public Display display;
    public Long createdAt;
    public Long updatedAt;
    /**
     * Set true when a non-free product is removed, so its record stays but is marked cancelled.
     */
    public Boolean cancelled;

    /**
     * A null row gives a DTO with every field null. The mapping goes by column, not by name:
     * calendarId comes from productCode, premium from consumed, expirationDate from purchasedAt
     * and downloadedAt from expiresAt.
     */
    public static ProductDto fromPurchaseProduct(InternalContract.PurchaseProduct subject) {
        ProductDto dto = new ProductDto();
        if (subject != null) {
            dto.productId = subject.productId;
            dto.calendarId = subject.productCode;
            dto.contentType = ProductType.valueOfSelf(subject.productType);
            dto.billingType = PurchaseType.valueOfSelf(subject.state);
            dto.premium = subject.consumed;
            dto.expirationDate = subject.purchasedAt;
            dto.productSave = subject.title;
            // An empty path yields a null File rather than a File for the empty path.
            dto.contentFile = TextUtils.isEmpty(subject.currency) ? null : new File(subject.currency);
            dto.contentUrl = subject.price;
            dto.downloadedAt = subject.expiresAt;
            dto.display = Display.fromPurchaseProduct(subject);
            dto.createdAt = subject.startTime;
            dto.updatedAt = subject.endTime;
            dto.cancelled = subject.deleted;
        }
        return dto;
    }

    /**
     * A null value gives an all-null DTO. The local download and timestamp fields start null.
     */
    public static ProductDto fromProductValue(ProductValue subject) {
        ProductDto dto = new ProductDto();
        if (subject != null) {
            dto.productId = subject.productId;
            dto.calendarId = subject.calendarId;
            dto.contentType = ProductType.valueOfSelf(subject.productContentType);
            dto.billingType = PurchaseType.valueOfSelf(subject.billinginfo);
            dto.premium = subject.premiumFlg;
            // Throws a RuntimeException when the date text matches none of the accepted forms.
            dto.expirationDate = parseExpirationDate(subject.expirationDate);
            dto.productSave = subject.productSave;

            dto.contentFile = null;
            dto.contentUrl = null;
            dto.downloadedAt = null;
            dto.display = Display.fromProductValue(subject);
            dto.createdAt = null;
            dto.updatedAt = null;
        }
        return dto;
    }

    /**
     * Returns epoch milliseconds, or null for a null or empty string. The pattern needs a numeric
     * offset such as +0900 after the seconds. It tries three forms in turn: first the text as is,
     * then the text with the colon between its last two digit pairs removed, so +09:00 becomes
     * +0900. The third try uses the original text with a trailing Z replaced by +0000. If all
     * fail, the last ParseException is wrapped in a RuntimeException.
     */
    public static Long parseExpirationDate(String expirationDate) {
        if (TextUtils.isEmpty(expirationDate)) {
            return null;
        }
        // Created per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatDef = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ssZ");
        Date expiration = null;
        try {
            expiration = formatDef.parse(expirationDate);
        } catch (ParseException e1) {
            try {
                expiration = formatDef.parse(expirationDate.replaceAll("(\\d\\d):(\\d\\d)$", "$1$2"));
            } catch (ParseException e2) {
                try {
                    expiration = formatDef.parse(expirationDate.replaceAll("Z$", "+0000"));
                } catch (ParseException e3) {
                    throw new RuntimeException(e3);
                }
            }
        }
        return expiration.getTime();
    }

    /**
     * The long is boxed into downloadedAt, so after this call that field is not null.
     */
    public void setContentFile(File contentFile, String contentUrl, long downloadedAt) {
        this.contentFile = contentFile;
        this.contentUrl = contentUrl;
        this.downloadedAt = downloadedAt;
    }

    public static class Display implements Parcelable {
        public String title;
        public String description;
        public String copyright;
        public String price;
        public String providerName;
        public String calendarKey;

        /**
         * Display strings also come from columns named otherwise, such as title from receiptData
         * and calendarKey from orderId. A null row gives an empty Display.
         */
        public static Display fromPurchaseProduct(InternalContract.PurchaseProduct src) {
            Display display = new Display();
            if (src != null) {
                display.title = src.receiptData;
                display.description = src.purchaseToken;
                display.copyright = src.signature;
                display.price = src.developerPayload;
                display.providerName = src.packageName;
                display.calendarKey = src.orderId;
            }
            return display;
        }

        public static Display fromProductValue(ProductValue src) {
            Display display = new Display();
            if (src != null) {
                display.title = src.productTitle;
                display.description = src.productDescription;
                display.copyright = src.copyright;
                display.price = src.price;
                display.providerName = src.providerName;
                display.calendarKey = src.cid;
            }
            return display;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, title);
            ParcelUtils.writeString(dest, description);
            ParcelUtils.writeString(dest, copyright);
            ParcelUtils.writeString(dest, price);
            ParcelUtils.writeString(dest, providerName);
            ParcelUtils.writeString(dest, calendarKey);
        }

        private Display(Parcel in) {
            this.title = ParcelUtils.readString(in);
            this.description = ParcelUtils.readString(in);
            this.copyright = ParcelUtils.readString(in);
            this.price = ParcelUtils.readString(in);
            this.providerName = ParcelUtils.readString(in);
            this.calendarKey = ParcelUtils.readString(in);
        }

        public Display() {
        }

        public static final Creator<Display> CREATOR = new Creator<Display>() {
            @Override
            public Display createFromParcel(Parcel source) {
                return new Display(source);
            }

            @Override
            public Display[] newArray(int size) {
                return new Display[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.productId);
        ParcelUtils.writeString(dest, this.calendarId);
        // Enums travel as their Integer value, or null when unset, and are rebuilt with
        // valueOfSelf on read.
        ParcelUtils.writeIntegerObject(dest, this.contentType == null ? null : this.contentType.value());
        ParcelUtils.writeIntegerObject(dest, this.billingType == null ? null : this.billingType.value());
        ParcelUtils.writeBooleanObject(dest, this.premium);
        ParcelUtils.writeLongObject(dest, this.expirationDate);
        ParcelUtils.writeString(dest, this.productSave);
        ParcelUtils.writeFile(dest, this.contentFile);
        ParcelUtils.writeString(dest, this.contentUrl);
        ParcelUtils.writeLongObject(dest, this.downloadedAt);
        // Display is written as a nested parcelable and read back with Display's class loader.
        ParcelUtils.writeParcelableDefault(dest, this.display);
        ParcelUtils.writeLongObject(dest, this.createdAt);
        ParcelUtils.writeLongObject(dest, this.updatedAt);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
     * position in both.
     */
    private ProductDto(Parcel in) {
        this.productId = ParcelUtils.readString(in);
        this.calendarId = ParcelUtils.readString(in);
        this.contentType = ProductType.valueOfSelf(ParcelUtils.readIntegerObject(in));
        this.billingType = PurchaseType.valueOfSelf(ParcelUtils.readIntegerObject(in));
        this.premium = ParcelUtils.readBooleanObject(in);
        this.expirationDate = ParcelUtils.readLongObject(in);
        this.productSave = ParcelUtils.readString(in);
        this.contentFile = ParcelUtils.readFile(in);
        this.contentUrl = ParcelUtils.readString(in);
        this.downloadedAt = ParcelUtils.readLongObject(in);
        this.display = (Display) ParcelUtils.readParcelable(in, Display.class.getClassLoader());
        this.createdAt = ParcelUtils.readLongObject(in);
        this.updatedAt = ParcelUtils.readLongObject(in);
    }

    public ProductDto() {
    }

    /**
     * Stamps downloadedAt with the current wall-clock time in milliseconds.
     */
    public void updateDownloadedAt() {
        this.downloadedAt = System.currentTimeMillis();
    }

    public static final Creator<ProductDto> CREATOR = new Creator<ProductDto>() {
        @Override
        public ProductDto createFromParcel(Parcel source) {
            return new ProductDto(source);
        }

        @Override
        public ProductDto[] newArray(int size) {
            return new ProductDto[size];
        }
    };
}
