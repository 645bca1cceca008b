/*
 * Holds one calendar invitation for display, filled from an invitation row of the local database
 * and carried in bundles as a Parcelable. The calendar is kept as a JSON string, which
 * buildMessage parses to name the calendar in the text shown to the user. The nested host user is
 * created only when the row carries some host data. As in the other view values, it provides a
 * content string, a log string, a deep clone and a Parcel form whose write and read orders match.
 */
package com.quatefen.open.share;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import api.model.Calendar2;

import app.util.StringUtils;
import app.util.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 招待リスト一覧の表示値オブジェクトです。
 */
public class ViewInvitation extends AbstractViewValue implements Cloneable {

    /** 招待OID */
    public Long invitationId;
    /** 招待ID */
    public String syncId;
    /** 招待アカウント */
    public String syncAccount;
    /** 招待元ユーザ */
    public User host;
    /** ホストから招待先ユーザに向けられたメッセージ */
    public String message;
    /** 招待したカレンダー */
    public String calendar;
    /** 招待対象カレンダーに対するアクセス権 */
    public String permission;
    /** 招待に対する回答方法 */
    public String acceptance;
    /** 招待トークン */
    public String token;

    /**
     * コンテンツ内容の文字列をビルドします。
     *
     * @return コンテンツ内容の文字列
     */
    @Override
    protected StringBuilder buildContent() {

        StringBuilder builder = new StringBuilder();

        // invitationId is a Long, so it goes through toLongString rather than nullToEmpty; the
        // other fields use the same separator-free concatenation.
        builder.append(toLongString(invitationId));
        builder.append(nullToEmpty(syncId));
        builder.append(nullToEmpty(syncAccount));
        if(host != null) {
            builder.append(host.buildContent());
        }
        builder.append(nullToEmpty(message));
        builder.append(nullToEmpty(calendar));
        builder.append(nullToEmpty(permission));
        builder.append(nullToEmpty(acceptance));
        builder.append(nullToEmpty(token));

        return builder;
    }
    /**
     * ログ出力用に自身の内容をトレース可能な文字列に変換します。
     *
     * @return ログ出力用の文字列
     */
    @Override
    protected String toLogString() {
        // Null strings print as "null"; only a null host is left out, along with its label.
        String ret = "id=" + invitationId;
        ret += ", _syncId=" + syncId;
        ret += ", _syncAccount=" + syncAccount;
        ret += host == null ? "" : ", host={" + host.toLogString() + "}";
        ret += ", message=" + message;
        ret += ", calendar=" + calendar;
        ret += ", permission=" + permission;
        ret += ", acceptance=" + acceptance;
        ret += ", token=" + token;
        return ret;
    }

    @Override
    public ViewInvitation clone() {
        // Only host is cloned; every other field is an immutable String or Long and is shared.
        ViewInvitation clone = new ViewInvitation();
        clone.invitationId = this.invitationId;
        clone.syncId = this.syncId;
        clone.syncAccount = this.syncAccount;
        clone.host = this.host == null ? null : this.host.clone();
        clone.message = this.message;
        clone.calendar = this.calendar;
        clone.permission = this.permission;
        clone.acceptance = this.acceptance;
        clone.token = this.token;
        return clone;
    }

    public String buildMessage(Context context) {
        // Without a context no resources can be read, so an empty string is returned.
        if(context == null) {
            return "";
        }
        List<String> builder = new ArrayList<>();
        if(host != null) {
            // The host line appears only when the host has a name or an authnId, and the name
            // wins: an empty name with authnId "u7" gives the host line with "u7".
            if(!TextUtils.isEmpty(host.authnId) || !TextUtils.isEmpty(host.name)) {
                builder.add(context.getString(R.string.invitations__message_host,
                        !TextUtils.isEmpty(host.name) ? host.name : host.authnId));
            }
        }
        // The solicitation line is always added, so the result has two or three lines.
        builder.add(context.getString(R.string.invitations__message_solicitation));
        // An empty calendar string skips parsing; a parsed calendar without a name falls back to
        // the generic calendar string, while {"name":"Team"} gives the object line with "Team".
        Calendar2 calendarObj = TextUtils.isEmpty(calendar) ? null : StringUtils.fromJson(calendar, Calendar2.class);
        if (calendarObj != null && !TextUtils.isEmpty(calendarObj.name)) {
            builder.add(context.getString(R.string.invitations__message_object, calendarObj.name));
        } else {
            builder.add(context.getString(R.string.invitations__message_object, context.getString(R.string.calendar)));
        }
        // Lines are joined with a newline, and no newline follows the last one.
        return TextUtils.join("\n", builder);
    }

    /**
     * Copies each column into the field of the same name. A null src clears every field.
     */
    public void copyFrom(QuatefenContract.CalendarInvitation src) {
        // Names differ from the columns: rowId becomes invitationId, and the four host columns go
        // into the nested User.
        this.invitationId = src == null ? null : src.rowId;
        this.syncId = src == null ? null : src.syncId;
        this.syncAccount = src == null ? null : src.syncAccount;
        this.host = null;
        // A host is built only when at least one of account, name, avatar or authnId is non-empty;
        // an all-empty host leaves host null, and buildMessage then skips the host line.
        if (src != null && (!TextUtils.isEmpty(src.hostAccount) || !TextUtils.isEmpty(src.hostName) || !TextUtils.isEmpty(src.hostAvatar) ||
                !TextUtils.isEmpty(src.hostAuthnId))) {
            this.host = new User();
            this.host.copyFrom(src);
        }
        this.message = src == null ? null : src.message;
        this.calendar = src == null ? null : src.calendar;
        this.permission = src == null ? null : src.permission;
        this.acceptance = src == null ? null : src.acceptance;
        this.token = src == null ? null : src.token;
    }

    /**
     * 招待元ユーザの表示値オブジェクトです。
     */
    public static class User extends AbstractViewValue implements Cloneable {
        /** ユーザのアカウント */
        public String account;
        /** ユーザの表示名 */
        public String name;
        /** ユーザアバター(アイコン)URL */
        public String avatar;
        /** 対象サービスにおけるユーザの識別子 */
        public String authnId;

        /**
         * コンテンツ内容の文字列をビルドします。
         *
         * @return コンテンツ内容の文字列
         */
        @Override
        protected StringBuilder buildContent() {
            StringBuilder builder = new StringBuilder();
            builder.append(nullToEmpty(account));
            builder.append(nullToEmpty(name));
            builder.append(nullToEmpty(avatar));
            builder.append(nullToEmpty(authnId));
            return builder;
        }

        /**
         * ログ出力用に自身の内容をトレース可能な文字列に変換します。
         *
         * @return ログ出力用の文字列
         */
        @Override
        protected String toLogString() {
            String ret = "account=" + account;
            ret += ", name=" + name;
            ret += ", avatar=" + avatar;
            ret += ", authnId=" + authnId;
            return ret;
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
         * src must not be null; only the four host columns are read.
         */
        public void copyFrom(QuatefenContract.CalendarInvitation src) {
            this.account = src.hostAccount;
            this.name = src.hostName;
            this.avatar = src.hostAvatar;
            this.authnId = src.hostAuthnId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the reading constructor: account, name, avatar, authnId.
            ParcelUtils.writeString(dest, account);
            ParcelUtils.writeString(dest, name);
            ParcelUtils.writeString(dest, avatar);
            ParcelUtils.writeString(dest, authnId);
        }

        public User() {
        }

        /**
         * {@link Parcel} からの復帰用コンストラクタ。
         * @param in Parcel
         */
        private User(Parcel in) {
            this.account = ParcelUtils.readString(in);
            this.name = ParcelUtils.readString(in);
            this.avatar = ParcelUtils.readString(in);
            this.authnId = ParcelUtils.readString(in);
        }

        /**
         * インスタンス生成用インターフェース。
         * @see Parcelable
         */
        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            public User createFromParcel(Parcel in) {
                return new User(in);
            }
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // invitationId goes through writeLongObject, which pairs with readLongObject in the
        // constructor; the nine fields must keep the same order on both sides.
        ParcelUtils.writeLongObject(dest, invitationId);
        ParcelUtils.writeString(dest, syncId);
        ParcelUtils.writeString(dest, syncAccount);
        ParcelUtils.writeParcelableDefault(dest, host);
        ParcelUtils.writeString(dest, message);
        ParcelUtils.writeString(dest, calendar);
        ParcelUtils.writeString(dest, permission);
        ParcelUtils.writeString(dest, acceptance);
        ParcelUtils.writeString(dest, token);
    }

    public ViewInvitation() {
    }

    /**
     * {@link Parcel} からの復帰用コンストラクタ。
     * @param in Parcel
     */
    private ViewInvitation(Parcel in) {
        this.invitationId = ParcelUtils.readLongObject(in);
        this.syncId = ParcelUtils.readString(in);
        this.syncAccount = ParcelUtils.readString(in);
        // The host is read with User's class loader and cast back at the position where it was
        // written.
        this.host = (User) ParcelUtils.readParcelable(in, User.class.getClassLoader());
        this.message = ParcelUtils.readString(in);
        this.calendar = ParcelUtils.readString(in);
        this.permission = ParcelUtils.readString(in);
        this.acceptance = ParcelUtils.readString(in);
        this.token = ParcelUtils.readString(in);
    }

    /**
     * インスタンス生成用インターフェース。
     * @see Parcelable
     */
    public static final Parcelable.Creator<ViewInvitation> CREATOR = new Parcelable.Creator<ViewInvitation>() {
        public ViewInvitation createFromParcel(Parcel in) {
            return new ViewInvitation(in);
        }
        public ViewInvitation[] newArray(int size) {
            return new ViewInvitation[size];
        }
    };
}
