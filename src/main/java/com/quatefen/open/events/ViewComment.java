/*
 * Converts a review between the api Review model, a set of public view fields, clones and an
 * Android Parcel. loadFrom builds child ViewContent, Datetime and User objects from the parts of
 * the model, and toModel turns the same children back into model objects. buildContent and
 * toLogString each concatenate the fields in order and call the same method on each non-null
 * child. writeToParcel and the private Parcel constructor share one field order that both must
 * keep, and the nested User and Datetime classes use the same pattern for their own fields.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_ui.model.AbstractViewValue;

import api.model.Person;
import api.model.Review;
import api.model.ContentItem;
import api.model.DateTimeValue;
import app.util.BuildConfigReader;
import app.util.DateTimeUtils;
import app.util.ParcelUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * イベントコメントモデルクラス
 */
public class ViewComment extends AbstractViewValue implements Cloneable {
    public String commentId;
    public Integer rating;
    /**
     * Null and empty are kept apart. loadFrom stores null for a review with no contents or with an
     * empty list, while the parcel format writes a marker so that an empty list comes back as an
     * empty list.
     */
    public ArrayList<ViewContent> contents;
    /**
     * Built by loadFrom only when the review has a date, and otherwise null. buildContent and
     * toLogString then skip it.
     */
    public Datetime date;
    public User user;
    public Boolean canModify;
    public Boolean canDelete;

    /**
     * Appends each field with no separator between them. A nested object adds its own buildContent
     * output only when it is non-null, so a null date or user adds nothing at all.
     */
    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(nullToEmpty(commentId));
        strBuf.append(toIntegerString(rating));
        if (contents != null) {
            for(ViewContent content : contents) {
                strBuf.append(content.buildContent());
            }
        }
        if (date != null) {
            strBuf.append(date.buildContent());
        }
        if (user != null) {
            strBuf.append(user.buildContent());
        }
        strBuf.append(toBooleanString(canModify));
        strBuf.append(toBooleanString(canDelete));
        return strBuf;
    }

    /**
     * Builds a key=value line with contents joined by commas inside brackets and children inside
     * braces; two contents render as contents=[a,b]. Null scalar fields print as null, and a null
     * list or child is left out.
     */
    @Override
    protected String toLogString() {
        String str = "id=" + commentId;
        str += ", rating=" + rating;
        if (contents != null) {
            String val = "";
            int i = 0;
            for (ViewContent content : contents) {
                // The counter leaves out the comma before the first element, so one element gives
                // [a] and three give [a,b,c].
                val += (i == 0 ? "" : ",") + content.toLogString();
                ++i;
            }
            str += ", contents=[" + val + "]";
        }
        if (date != null) {
            str += ", date={" + date.toLogString() + "}";
        }
        if (user != null) {
            str += ", user={" + user.toLogString() + "}";
        }
        str += ", canModify=" + canModify;
        str += ", canDelete=" + canDelete;
        return str;
    }

    /**
     * The contents list is a new ArrayList that holds the same ViewContent objects. Adding or
     * removing items in the clone leaves this instance alone, but editing an item affects both;
     * date and user are cloned into separate objects.
     */
    @Override
    public ViewComment clone() {
        ViewComment clone = new ViewComment();
        clone.commentId = this.commentId;
        clone.rating = this.rating;
        clone.contents = this.contents == null ? null : new ArrayList<ViewContent>(this.contents);
        clone.date = this.date == null ? null : this.date.clone();
        clone.user = this.user == null ? null : this.user.clone();
        clone.canModify = this.canModify;
        clone.canDelete = this.canDelete;
        return clone;
    }

    /**
     * Loads content from model.
     * @param review
     */
    public void loadFrom(Review review) {
        // A null review sets every field to null, so this call can reset an instance as well as
        // fill it.
        this.commentId = review == null ? null : review.id;
        this.rating = review == null ? null : review.rating;
        // Cleared before the check so that a reused instance never keeps contents from an earlier
        // review.
        this.contents = null;
        if (review != null && review.contents != null && !review.contents.isEmpty()) {
            this.contents = new ArrayList<ViewContent>();
            for (ContentItem content : review.contents) {
                ViewContent viewContent = new ViewContent();
                viewContent.loadFrom(content);
                this.contents.add(viewContent);
            }
        }
        this.date = null;
        // User.loadFrom and Datetime.loadFrom are reached only with non-null model objects;
        // User.loadFrom reads the fields of the person with no null check of its own.
        if (review != null && review.date != null) {
            this.date = new Datetime();
            this.date.loadFrom(review.date);
        }
        this.user = null;
        if (review != null && review.user != null) {
            this.user = new User();
            this.user.loadFrom(review.user);
        }
        this.canModify = review == null ? null : review.canModify;
        this.canDelete = review == null ? null : review.canDelete;
    }

    /**
     * Translates to model.
     * @return Model object.
     */
    public Review toModel() {
        // Sets only id, user, date, rating and contents on the new Review; canModify and canDelete
        // are not copied. Each ViewContent is converted in list order.
        Review review = new Review();
        review.id = this.commentId;
        review.user = this.user == null ? null : this.user.toModel();
        review.date = this.date == null ? null : this.date.toModel();
        review.rating = this.rating;
        review.contents = null;
        if (this.contents != null) {
            review.contents = new ArrayList<>();
            for (ViewContent content : this.contents) {
                review.contents.add(content.toModel());
            }
        }
        return review;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match the reads in the private Parcel constructor exactly.
        // For contents a marker int comes first: 0 for null, or 1 followed by the typed list.
        ParcelUtils.writeString(dest, this.commentId);
        ParcelUtils.writeIntegerObject(dest, this.rating);
        dest.writeInt(this.contents == null ? 0 : 1);
        if (this.contents != null) {
            dest.writeTypedList(this.contents);
        }
        ParcelUtils.writeParcelableDefault(dest, this.date);
        ParcelUtils.writeParcelableDefault(dest, this.user);
        ParcelUtils.writeBooleanObject(dest, this.canModify);
        ParcelUtils.writeBooleanObject(dest, this.canDelete);
    }

    /**
     * Constructor.
     */
    public ViewComment() {
        super();
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewComment(Parcel src) {
        // Reads fields in the same order that writeToParcel wrote them; changing one side alone
        // misreads every field after the change.
        this.commentId = ParcelUtils.readString(src);
        this.rating = ParcelUtils.readIntegerObject(src);
        // A marker of 0 means the writer had a null list and wrote nothing more for it. Any other
        // value means a typed list of ViewContent follows, possibly with zero elements.
        if (src.readInt() == 0) {
            this.contents = null;
        } else {
            this.contents = src.createTypedArrayList(ViewContent.CREATOR);
        }
        // Date and user are read with their own class loaders so the nested Parcelable types can
        // be created; the casts rely on the writer having stored that type or null.
        this.date = (Datetime) ParcelUtils.readParcelable(src, Datetime.class.getClassLoader());
        this.user = (User) ParcelUtils.readParcelable(src, User.class.getClassLoader());
        this.canModify = ParcelUtils.readBooleanObject(src);
        this.canDelete = ParcelUtils.readBooleanObject(src);
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewComment> CREATOR = new Parcelable.Creator<ViewComment>() {
        @Override
        public ViewComment createFromParcel(Parcel source) {
            return new ViewComment(source);
        }

        @Override
        public ViewComment[] newArray(int size) {
            return new ViewComment[size];
        }
    };

    /**
     * ユーザーモデルクラス
     */
    public static class User extends AbstractViewValue implements Cloneable {
        public String account;
        public String name;
        public String avatar;
        public String authnId;

        @Override
        protected StringBuilder buildContent() {
            StringBuilder strBuf = new StringBuilder();
            strBuf.append(nullToEmpty(account));
            strBuf.append(nullToEmpty(name));
            strBuf.append(nullToEmpty(avatar));
            strBuf.append(nullToEmpty(authnId));
            return strBuf;
        }

        @Override
        protected String toLogString() {
            String str = "account=" + account;
            str += ", name=" + name;
            str += ", avatar=" + avatar;
            str += ", authnId=" + authnId;
            return str;
        }

        @Override
        public User clone() {
            User clone = new User();
            clone.account = this.account;
            clone.name = this.name;
            clone.avatar = this.avatar;
            clone.authnId = this.authnId;
            return clone;
        }

        /**
         * Loads content from model.
         * @param person
         */
        public void loadFrom(Person person) {
            // The person must not be null because its fields are read directly;
            // ViewComment.loadFrom checks this before calling.
            this.account = person.account;
            this.name = person.name;
            this.avatar = person.avatar;
            this.authnId = person.authnId;
        }

        /**
         * Translates to model.
         * @return Model object.
         */
        public Person toModel() {
            Person person = new Person();
            person.account = this.account;
            person.name = this.name;
            person.avatar = this.avatar;
            person.authnId = this.authnId;
            return person;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, this.account);
            ParcelUtils.writeString(dest, this.name);
            ParcelUtils.writeString(dest, this.avatar);
            ParcelUtils.writeString(dest, this.authnId);
        }

        /**
         * Constructor.
         */
        public User() {
            super();
        }

        /**
         * Constructor for Parcelable.
         * @param src
         */
        private User(Parcel src) {
            // The order must mirror writeToParcel: account, name, avatar, authnId.
            this.account = ParcelUtils.readString(src);
            this.name = ParcelUtils.readString(src);
            this.avatar = ParcelUtils.readString(src);
            this.authnId = ParcelUtils.readString(src);
        }

        /**
         * Parcelable.Creator implementation.
         */
        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * 日時モデルクラス
     */
    public static class Datetime extends AbstractViewValue implements Cloneable {
        public String timezone;
        public String datetime;
        public String date;

        @Override
        protected StringBuilder buildContent() {
            StringBuilder strBuf = new StringBuilder();
            strBuf.append(nullToEmpty(timezone));
            strBuf.append(nullToEmpty(datetime));
            strBuf.append(nullToEmpty(date));
            return strBuf;
        }

        @Override
        protected String toLogString() {
            String str = "timezone=" + timezone;
            str += ", datetime=" + datetime;
            str += ", date=" + date;
            return str;
        }

        @Override
        public Datetime clone() {
            Datetime clone = new Datetime();
            clone.timezone = this.timezone;
            clone.datetime = this.datetime;
            clone.date = this.date;
            return clone;
        }

        /**
         * Loads content from model.
         * @param datetime
         */
        public void loadFrom(DateTimeValue datetime) {
            // A null model value clears all three fields instead of throwing.
            this.timezone = datetime == null ? null : datetime.timezone;
            this.datetime = datetime == null ? null : datetime.datetime;
            this.date = datetime == null ? null : datetime.date;
        }

        /**
         * Translates to model.
         * @return Model object.
         */
        public DateTimeValue toModel() {
            DateTimeValue value = new DateTimeValue();
            value.timezone = this.timezone;
            value.datetime = this.datetime;
            value.date = this.date;
            return value;
        }

        /**
         * 保持する日付・日時値からミリ秒（UnixTime）に変換する
         * @return　変換後のミリ秒値。日付・日時値をパースできなかった場合はnull
         */
        public Long toMillis() {
            // date is tried before datetime, so when both are set only date is parsed. When both
            // are null or empty no parsing happens. The second argument to parseDate is true only
            // for the datetime string.
            try {
                // A null timezone falls back to the device default. An ID that TimeZone does not
                // recognise resolves to GMT, as TimeZone.getTimeZone does.
                TimeZone timeZone = timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
                if(!TextUtils.isEmpty(date)) {
                    return DateTimeUtils.parseDate(date, false, false, timeZone);
                } else if(!TextUtils.isEmpty(datetime)) {
                    return DateTimeUtils.parseDate(datetime, true, false, timeZone);
                }
            } catch(ParseException e) {
                if(BuildConfigReader.debug) {
                    Log.e(getClass().getSimpleName(), "Failed to parse: " + datetime + " or " + date);
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, this.timezone);
            ParcelUtils.writeString(dest, this.datetime);
            ParcelUtils.writeString(dest, this.date);
        }

        /**
         * Constructor.
         */
        public Datetime() {
            super();
        }

        /**
         * Constructor for Parcelable.
         * @param src
         */
        private Datetime(Parcel src) {
            this.timezone = ParcelUtils.readString(src);
            this.datetime = ParcelUtils.readString(src);
            this.date = ParcelUtils.readString(src);
        }

        /**
         * Parcelable.Creator implementation.
         */
        public static final Parcelable.Creator<Datetime> CREATOR = new Parcelable.Creator<Datetime>() {
            @Override
            public Datetime createFromParcel(Parcel source) {
                return new Datetime(source);
            }

            @Override
            public Datetime[] newArray(int size) {
                return new Datetime[size];
            }
        };
    }
}
