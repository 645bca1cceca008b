/*
 * Writes nullable values to an Android Parcel and reads them back. Most pairs write an int flag, 0
 * for null and 1 otherwise, then the value only when present. Their readers consume that flag
 * first, so reads must follow the same order and the same pairing as the writes. Those readers
 * return null for a null Parcel. The nullable-integer pair uses a byte flag instead, and the list
 * pairs write a size, with -1 meaning null.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import com.fasterxml.jackson.databind.JsonNode;

public class ParcelUtils {

    /**
     * An empty string gets flag 1 and reads back as empty, which keeps it distinct from null.
     */
    public static void writeString(Parcel dest, String s) {
        dest.writeInt(s == null ? 0 : 1);
        if (s != null) {
            dest.writeString(s);
        }
    }

    public static String readString(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readString();
            }
        }
        return null;
    }

    public static void writeStringList(Parcel dest, ArrayList<String> l) {
        dest.writeInt(l == null ? 0 : 1);
        if (l != null) {
            dest.writeStringList(l);
        }
    }

    public static ArrayList<String> readStringList(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.createStringArrayList();
            }
        }
        return null;
    }

    public static void writeSerializable(Parcel dest, Serializable s) {
        dest.writeInt(s == null ? 0 : 1);
        if (s != null) {
            dest.writeSerializable(s);
        }
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller uses
     * the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T readSerializable(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return (T) in.readSerializable();
            }
        }
        return null;
    }

    /**
     * Writes with the flags value 1; the layout is the same as writeParcelable.
     */
    public static void writeParcelableDefault(Parcel dest, Parcelable p) {
        writeParcelable(dest, p, 1);
    }
    public static void writeParcelable(Parcel dest, Parcelable p, int flags) {
        dest.writeInt(p == null ? 0 : 1);
        if (p != null) {
            dest.writeParcelable(p, flags);
        }
    }

    /**
     * The loader is used to find the stored Parcelable's class.
     */
    public static <T> T readParcelable(Parcel in, ClassLoader loader) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readParcelable(loader);
            }
        }
        return null;
    }

    public static void writeBundle(Parcel dest, Bundle b) {
        dest.writeInt(b == null ? 0 : 1);
        if (b != null) {
            dest.writeBundle(b);
        }
    }

    public static Bundle readBundle(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readBundle();
            }
        }
        return null;
    }

    /**
     * Reads two ints, the presence flag and then nonzero for true; this matches
     * writeBooleanObject.
     */
    public static Boolean readBooleanObject(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readInt() != 0;
            }
        }
        return null;
    }

    public static void writeBooleanObject(Parcel dest, Boolean value) {
        dest.writeInt(value == null ? 0:1);
        if (value != null) {
            dest.writeInt(value ? 1 : 0);
        }
    }

    public static void writeIntegerObject(Parcel dest, Integer value) {
        dest.writeInt(value == null ? 0:1);
        if (value != null) {
            dest.writeInt(value);
        }
    }

    public static Integer readIntegerObject(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readInt();
            }
        }
        return null;
    }


    /**
     * Gives def when the flag says null, for example after writeIntegerObject(dest, null).
     */
    public static int readIntOrDefault(Parcel in, int def) {
        Integer value = readIntegerObject(in);
        return value != null ? value : def;
    }

    public static boolean readBoolean(Parcel in, boolean def) {
        Boolean value = readBooleanObject(in);
        return value != null ? value : def;
    }

    public static void writeLongObject(Parcel dest, Long value) {
        dest.writeInt(value == null ? 0:1);
        if (value != null) {
            dest.writeLong(value);
        }
    }

    public static Long readLongObject(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readLong();
            }
        }
        return null;
    }

    public static void writeFloatObject(Parcel dest, Float value) {
        dest.writeInt(value == null ? 0:1);
        if (value != null) {
            dest.writeFloat(value);
        }
    }

    public static Float readFloatObject(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return in.readFloat();
            }
        }
        return null;
    }

    /**
     * Uses a byte flag, -1 for null and 1 for present, so it cannot be read with
     * readIntegerObject.
     */
    public static void writeIntegerNullable(Parcel dest, Integer value) {
        if (value == null) {
            dest.writeByte((byte) -1);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(value.intValue());
        }
    }

    /**
     * Any negative flag byte means null. There is no null-Parcel check here.
     */
    public static Integer readIntegerNullable(Parcel in) {
        int hasValue = in.readByte();
        return hasValue < 0 ? null : Integer.valueOf(in.readInt());
    }

    /**
     * Writes the size, or -1 for null, then each element as its decimal string so that null
     * elements survive. For example, [5, null] becomes 2, "5", null.
     */
    public static void writeIntegerList(Parcel dest, List<Integer> value) {
        if (value == null) {
            dest.writeInt(-1);
        }
        else {
            dest.writeInt(value.size());
            for (Integer i : value) {
                dest.writeString(i == null ? null : i.toString());
            }
        }
    }

    /**
     * Reverses writeIntegerList: -1 gives null, 0 gives an empty list, and 2, "5", null gives [5,
     * null]. A non-numeric string throws NumberFormatException.
     */
    public static List<Integer> readIntegerList(Parcel in) {
        List<Integer> value = null;
        int size = in.readInt();
        if (size < 0) {
            value = null;
        }
        else if (size == 0) {
            value = new ArrayList<>();
        }
        else {
            value = new ArrayList<>();
            for (int i=0; i < size; i++) {
                String istr = in.readString();
                value.add(istr == null ? null : Integer.parseInt(istr));
            }
        }
        return value;
    }

    /**
     * Writes the size first, -1 for null, then each element through writeParcelable, which records
     * its class so readParcelableList can recreate it.
     */
    public static void writeParcelableList(Parcel dest, List<? extends Parcelable> value, int flags) {
        if (value == null) {
            dest.writeInt(-1);
        }
        else {
            dest.writeInt(value.size());
            for (Parcelable p : value) {
                dest.writeParcelable(p, flags);
            }
        }
    }

    public static <T extends Parcelable> List<T> readParcelableList(Parcel in, ClassLoader loader) {
        List<T> value = null;
        int size = in.readInt();
        if (size < 0) {
            value = null;
        }
        else if (size == 0) {
            value = new ArrayList<>();
        }
        else {
            value = new ArrayList<>();
            for (int i=0; i < size; i++) {
                value.add(in.<T>readParcelable(loader));
            }
        }
        return value;
    }

    /**
     * Stores the file as a file Uri, so only its path is kept; readFile builds a new File from
     * that path.
     */
    public static void writeFile(Parcel dest, File f) {
        writeParcelableDefault(dest, f == null ? null : Uri.fromFile(f));
    }

    public static File readFile(Parcel in) {
        Uri uri = readParcelable(in, Uri.class.getClassLoader());
        return uri == null ? null : new File(uri.getPath());
    }

    /**
     * Serializes the JSON tree to a string with StringUtils; readValueType parses it back into a
     * new tree.
     */
    public static void writeValueType(Parcel dest, JsonNode v) {
        dest.writeInt(v == null ? 0:1);
        if (v != null) {
            dest.writeString(StringUtils.toJsonString(v));
        }
    }

    public static JsonNode readValueType(Parcel in) {
        if (in != null) {
            if (in.readInt() != 0) {
                return  StringUtils.parseTree(in.readString());
            }
        }
        return null;
    }

}
