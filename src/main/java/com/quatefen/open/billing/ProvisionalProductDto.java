/*
 * Holds a provisional product, either built by forProduct from an id, billing type and premium
 * flag, or read back from a provisional purchase row or a Parcel. It mirrors ProductDto but has no
 * calendarId. It keeps a providerName both at top level and in its one-field Display.
 * writeToParcel and the Parcel constructor must list fields in the same order.
 */
package com.quatefen.open.billing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;

import app.calendar.query.ProvisionalProductRepository;
import app.util.ParcelUtils;
import types2.ProductType;
import types2.PurchaseType;

import java.io.File;

public class ProvisionalProductDto implements Parcelable {
    public String productId;
    public ProductType contentType;
    public PurchaseType billingType;
    public Boolean premium;
    public Long expirationDate;
    public String productSave;

    public File contentFile;
    public String contentUrl;
    public Long downloadedAt;
    public Display display;
    /**
     * Filled from receiptData, separate from Display.providerName, which comes from orderId.
     */
    public String providerName;
    public Long createdAt;
    public Long updatedAt;
    public Boolean cancelled;

    /**
     * A null row gives an all-null DTO. As in ProductDto, the mapping goes by column, not by name:
     * premium comes from trial, productSave from productCode, contentUrl from title, downloadedAt
     * from purchasedAt and cancelled from restored.
     */
    public static ProvisionalProductDto fromPurchaseProduct(InternalContract.ProvisionalPurchaseProduct subject) {
        ProvisionalProductDto dto = new ProvisionalProductDto();
        if (subject != null) {
            dto.productId = subject.productId;
            dto.contentType = ProductType.valueOfSelf(subject.productType);
            dto.billingType = PurchaseType.valueOfSelf(subject.state);
            dto.premium = subject.trial;
            dto.expirationDate = subject.expiresAt;
            dto.productSave = subject.productCode;
            // The price column holds the content file path here; an empty value yields a null
            // File.
            dto.contentFile = TextUtils.isEmpty(subject.price) ? null : new File(subject.price);
            dto.contentUrl = subject.title;
            dto.downloadedAt = subject.purchasedAt;
            dto.display = Display.fromPurchaseProduct(subject);
            dto.providerName = subject.receiptData;
            dto.createdAt = subject.startTime;
            dto.updatedAt = subject.endTime;
            dto.cancelled = subject.restored;
        }
        return dto;
    }

    /**
     * Only the id, billing type and premium flag are set, and every other field is null. The
     * stored id is whatever ProvisionalProductRepository.toProvisionalProductId returns for the
     * given id.
     */
    public static ProvisionalProductDto forProduct(String productId, PurchaseType billingType, Boolean premiumFlg) {
        ProvisionalProductDto dto = new ProvisionalProductDto();
        dto.productId = ProvisionalProductRepository.toProvisionalProductId(productId);
        dto.contentType = null;
        dto.billingType = billingType;
        dto.premium = premiumFlg;
        dto.expirationDate = null;
        dto.productSave = null;

        dto.contentFile = null;
        dto.contentUrl = null;
        dto.downloadedAt = null;
        dto.display = null;
        dto.providerName = null;
        dto.createdAt = null;
        dto.updatedAt = null;
        return dto;
    }

    /**
     * Sets the three download fields together; downloadedAt becomes non-null.
     */
    public void setContentFile(File contentFile, String contentUrl, long downloadedAt) {
        this.contentFile = contentFile;
        this.contentUrl = contentUrl;
        this.downloadedAt = downloadedAt;
    }

    public static class Display implements Parcelable {
        public String providerName;

        /**
         * providerName is the only field, taken from orderId; a null row leaves it null.
         */
        public static Display fromPurchaseProduct(InternalContract.ProvisionalPurchaseProduct src) {
            Display display = new Display();
            if (src != null) {
                display.providerName = src.orderId;
            }
            return display;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the single field that the private constructor reads back.
            ParcelUtils.writeString(dest, providerName);
        }

        private Display(Parcel in) {
            this.providerName = ParcelUtils.readString(in);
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
        ParcelUtils.writeIntegerObject(dest, this.contentType == null ? null : this.contentType.value());
        ParcelUtils.writeIntegerObject(dest, this.billingType == null ? null : this.billingType.value());
        ParcelUtils.writeBooleanObject(dest, this.premium);
        ParcelUtils.writeLongObject(dest, this.expirationDate);
        ParcelUtils.writeString(dest, this.productSave);
        ParcelUtils.writeFile(dest, this.contentFile);
        ParcelUtils.writeString(dest, this.contentUrl);
        ParcelUtils.writeLongObject(dest, this.downloadedAt);
        ParcelUtils.writeParcelableDefault(dest, this.display);
        ParcelUtils.writeString(dest, this.providerName);
        ParcelUtils.writeLongObject(dest, this.createdAt);
        ParcelUtils.writeLongObject(dest, this.updatedAt);
    }

    /**
     * Mirrors writeToParcel; valueOfSelf turns the stored Integer values back into the enums.
     */
    private ProvisionalProductDto(Parcel in) {
        this.productId = ParcelUtils.readString(in);
        this.contentType = ProductType.valueOfSelf(ParcelUtils.readIntegerObject(in));
        this.billingType = PurchaseType.valueOfSelf(ParcelUtils.readIntegerObject(in));
        this.premium = ParcelUtils.readBooleanObject(in);
        this.expirationDate = ParcelUtils.readLongObject(in);
        this.productSave = ParcelUtils.readString(in);
        this.contentFile = ParcelUtils.readFile(in);
        this.contentUrl = ParcelUtils.readString(in);
        this.downloadedAt = ParcelUtils.readLongObject(in);
        this.display = (Display) ParcelUtils.readParcelable(in, Display.class.getClassLoader());
        this.providerName = ParcelUtils.readString(in);
        this.createdAt = ParcelUtils.readLongObject(in);
        this.updatedAt = ParcelUtils.readLongObject(in);
    }

    public ProvisionalProductDto() {
    }

    /**
     * Stamps downloadedAt with the current wall-clock time in milliseconds.
     */
    public void updateDownloadedAt() {
        this.downloadedAt = System.currentTimeMillis();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the private constructor.
     */
    public static final Creator<ProvisionalProductDto> CREATOR = new Creator<ProvisionalProductDto>() {
        @Override
        public ProvisionalProductDto createFromParcel(Parcel source) {
            return new ProvisionalProductDto(source);
        }

        @Override
        public ProvisionalProductDto[] newArray(int size) {
            return new ProvisionalProductDto[size];
        }
    };
}
