/*
 * Holds one access control entry for display: a nested scope (type and value), a permission, a
 * label, a message and an optional user. It converts to and from the AccessRule, TypedValue2 and
 * Person DTOs. Data comes in through copyFrom from a server rule, or through initFromAccount for a
 * new reader entry, and goes back out through toDto. Each of the three classes builds a
 * separator-free content string, a log string, a deep clone and a Parcel form whose write and read
 * orders must match field for field. Nested objects are rebuilt rather than shared in copyFrom,
 * toDto and clone.
 */
package com.quatefen.open.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_ui.model.AbstractViewValue;

import access.permission.AccessRole;
import access.permission.ShareType;

import api.model.AccessRule;
import api.model.Person;
import api.model.TypedValue2;

import app.util.ParcelUtils;

/**
 * アクセス権限リスト一覧の表示値オブジェクトです。
 */
public class ViewAcl extends AbstractViewValue implements Cloneable {

    /** ACL ID */
    public String aclId;
    /** ACLのスコープ */
    public Scope scope;
    /** アクセスレベル */
    public String permission;
    /** ACLのラベル */
    public String label;
    /** ACLのエントリに添えられたメッセージ */
    public String message;
    /** アクセス許可されたユーザ */
    public User person;

    /**
     * コンテンツ内容の文字列をビルドします。
     *
     * @return コンテンツ内容の文字列
     */
    @Override
    protected StringBuilder buildContent() {
        // Fields are appended with no separator, so label "ab" with message "c" gives the same
        // text as label "a" with message "bc".
        StringBuilder builder = new StringBuilder();
        builder.append(nullToEmpty(aclId));
        // A null scope or person adds nothing to the content.
        if(scope != null) {
            builder.append(scope.buildContent());
        }
        builder.append(nullToEmpty(permission));
        builder.append(nullToEmpty(label));
        builder.append(nullToEmpty(message));
        if(person != null) {
            builder.append(person.buildContent());
        }
        return builder;
    }
    /**
     * ログ出力用に自身の内容をトレース可能な文字列に変換します。
     *
     * @return ログ出力用の文字列
     */
    @Override
    protected String toLogString() {
        // Unlike the content string, null strings print as "null" through concatenation, and a
        // null scope or person is left out along with its label; only aclId "a1" set gives "id=a1,
        // permission=null, label=null, message=null".
        String ret = "id=" + aclId;
        ret += scope == null ? "" : ", scope={" + scope.toLogString() + "}";
        ret += ", permission=" + permission;
        ret += ", label=" + label;
        ret += ", message=" + message;
        ret += person == null ? "" : ", person={" + person.toLogString() + "}";
        return ret;
    }

    @Override
    public ViewAcl clone() {
        // Strings are shared since they are immutable; scope and person are cloned so the copy can
        // be edited on its own.
        ViewAcl clone = new ViewAcl();
        clone.aclId = this.aclId;
        clone.scope = this.scope == null ? null : this.scope.clone();
        clone.permission = this.permission;
        clone.label = this.label;
        clone.message = this.message;
        clone.person = this.person == null ? null : this.person.clone();
        return clone;
    }

    /**
     * src must not be null. Scope and person are reset before copying, so an earlier value never
     * survives when the rule lacks them.
     */
    public void copyFrom(AccessRule src) {
        this.aclId = src.id;
        this.scope = null;
        if(src.scope != null) {
            this.scope = new Scope();
            this.scope.copyFrom(src.scope);
        }
        this.permission = src.permission;
        this.label = src.label;
        this.message = src.message;
        this.person = null;
        if(src.person != null) {
            this.person = new User();
            this.person.copyFrom(src.person);
        }
    }

    /**
     * Builds an entry with no rule id, an account-typed scope whose value is the account's account
     * string, and reader permission; a null account gives a scope with a null value and no person.
     */
    public void initFromAccount(Person account) {
        this.aclId = null;
        this.scope = new Scope();
        this.scope.type = ShareType.ACCOUNT.value();
        this.scope.value = account == null ? null : account.account;
        this.permission = AccessRole.READER.value();
        this.label = null;
        this.message = null;
        this.person = null;
        if(account != null) {
            this.person = new User();
            this.person.copyFrom(account);
        }
    }

    /**
     * Mirror of copyFrom: each nested object becomes a new DTO, and a null stays null.
     */
    public AccessRule toDto() {
        AccessRule dest = new AccessRule();
        dest.id = this.aclId;
        dest.scope = this.scope == null ? null : this.scope.toDto();
        dest.permission = this.permission;
        dest.label = this.label;
        dest.message = this.message;
        dest.person = this.person == null ? null : this.person.toDto();
        return dest;
    }

    /**
     * ACLのスコープの表示値オブジェクトです。
     */
    public static class Scope extends AbstractViewValue implements Cloneable {
        /** ACLのスコープ種別 */
        public String type;
        /** ACLの適用対象の値 */
        public String value;
        /**
         * コンテンツ内容の文字列をビルドします。
         *
         * @return コンテンツ内容の文字列
         */
        @Override
        protected StringBuilder buildContent() {
            StringBuilder builder = new StringBuilder();
            builder.append(nullToEmpty(type));
            builder.append(nullToEmpty(value));
            return builder;
        }
        /**
         * ログ出力用に自身の内容をトレース可能な文字列に変換します。
         *
         * @return ログ出力用の文字列
         */
        @Override
        protected String toLogString() {
            String ret = "type=" + type;
            ret += ", value=" + value;
            return ret;
        }

        @Override
        public Scope clone() {
            Scope clone = new Scope();
            clone.type = this.type;
            clone.value = this.value;
            return clone;
        }

        /**
         * src must not be null; both fields are copied as they are.
         */
        public void copyFrom(TypedValue2 src) {
            this.type = src.type;
            this.value = src.value;
        }

        public TypedValue2 toDto() {
            TypedValue2 dest = new TypedValue2();
            dest.type = this.type;
            dest.value = this.value;
            return dest;
        }

        /**
         * 0 means the parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as type, then value, the order the reading constructor below expects.
            ParcelUtils.writeString(dest, type);
            ParcelUtils.writeString(dest, value);
        }

        public Scope() {
        }

        /**
         * {@link Parcel} からの復帰用コンストラクタ。
         * @param in Parcel
         */
        private Scope(Parcel in) {
            // Reads in the order writeToParcel wrote: type, then value.
            this.type = ParcelUtils.readString(in);
            this.value = ParcelUtils.readString(in);
        }

        /**
         * インスタンス生成用インターフェース。
         * @see Parcelable
         */
        public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
            public Scope createFromParcel(Parcel in) {
                return new Scope(in);
            }
            public Scope[] newArray(int size) {
                return new Scope[size];
            }
        };
    }

    /**
     * アクセス許可されたユーザの表示値オブジェクトです。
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
            // The same separator-free concatenation as the outer content, in account, name,
            // avatar, authnId order.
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
         * src must not be null; the four fields map one to one onto Person.
         */
        public void copyFrom(Person src) {
            this.account = src.account;
            this.name = src.name;
            this.avatar = src.avatar;
            this.authnId = src.authnId;
        }

        /**
         * Builds a new Person each time, so changing the DTO does not change this user.
         */
        public Person toDto() {
            Person dest = new Person();
            dest.account = this.account;
            dest.name = this.name;
            dest.avatar = this.avatar;
            dest.authnId = this.authnId;
            return dest;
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
        // The six fields go out in a fixed order that the Parcel constructor reads back exactly,
        // with scope and person written as nested parcelables.
        ParcelUtils.writeString(dest, aclId);
        ParcelUtils.writeParcelableDefault(dest, scope);
        ParcelUtils.writeString(dest, permission);
        ParcelUtils.writeString(dest, label);
        ParcelUtils.writeString(dest, message);
        ParcelUtils.writeParcelableDefault(dest, person);
    }

    public ViewAcl() {
    }

    /**
     * {@link Parcel} からの復帰用コンストラクタ。
     * @param in Parcel
     */
    private ViewAcl(Parcel in) {
        this.aclId = ParcelUtils.readString(in);
        // Nested objects are read with their own class loader and cast back to the type written at
        // that position.
        this.scope = (Scope) ParcelUtils.readParcelable(in, Scope.class.getClassLoader());
        this.permission = ParcelUtils.readString(in);
        this.label = ParcelUtils.readString(in);
        this.message = ParcelUtils.readString(in);
        this.person = (User) ParcelUtils.readParcelable(in, User.class.getClassLoader());
    }

    /**
     * インスタンス生成用インターフェース。
     * @see Parcelable
     */
    public static final Parcelable.Creator<ViewAcl> CREATOR = new Parcelable.Creator<ViewAcl>() {
        public ViewAcl createFromParcel(Parcel in) {
            return new ViewAcl(in);
        }
        public ViewAcl[] newArray(int size) {
            return new ViewAcl[size];
        }
    };
}
