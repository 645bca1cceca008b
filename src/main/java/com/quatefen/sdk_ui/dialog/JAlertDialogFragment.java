/*
 * Shows an AlertDialog that is described entirely by an arguments Bundle, and passes its clicks,
 * cancels and dismisses back to a listener. Builder collects the settings under fixed keys.
 * newInstance copies them, together with a request code, into the fragment arguments and sets the
 * target fragment. onCreateDialog reads those keys to configure a ThemedBuilder, then restores
 * requestCode and data from saved state or from the arguments. Each callback forwards requestCode
 * and data to the target fragment if it implements the matching listener interface, and otherwise
 * to the context.
 */
package com.quatefen.sdk_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.BuildConfigReader;
import app.util.ParcelUtils;

/**
 * Implements both dialog click interfaces itself, so one instance handles button, item and
 * checkbox clicks.
 */
public class JAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Parcelable collector of dialog settings. Each setter writes one key into args and returns
     * this for chaining, and calling a setter again replaces its earlier value.
     */
    public static class Builder implements Parcelable {
        private Bundle args = new Bundle();

        public Builder() {
        }

        /**
         * Rebuilds args from a parcel written by writeToParcel through ParcelUtils.
         */
        private Builder(Parcel in) {
            this.args = ParcelUtils.readBundle(in);
        }

        /**
         * Read by newInstance, which copies these entries into a fresh arguments Bundle.
         */
        private Bundle getArgs() {
            return this.args;
        }

        /**
         * onCreateDialog applies this flag to both the dialog builder and the fragment.
         */
        public Builder setCancelable(boolean cancelable) {
            this.args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        /**
         * Shares ARG_MESSAGE with the CharSequence overload, so whichever runs last wins;
         * onCreateDialog picks the overload by the stored type.
         */
        public Builder setMessage(int messageId) {
            this.args.putInt(ARG_MESSAGE, messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        /**
         * Stores a string resource id; onCreateDialog also accepts a String stored under this key.
         */
        public Builder setNegativeButton(int buttonLabel) {
            this.args.putInt(ARG_BUTTON_NEGATIVE, buttonLabel);
            return this;
        }

        public Builder setNeutralButton(int buttonLabel) {
            this.args.putInt(ARG_BUTTON_NEUTRAL, buttonLabel);
            return this;
        }

        public Builder setPositiveButton(int buttonLabel) {
            this.args.putInt(ARG_BUTTON_POSITIVE, buttonLabel);
            return this;
        }

        /**
         * Shares ARG_TITLE with the CharSequence overload, so the later call replaces the earlier
         * one.
         */
        public Builder setTitle(int titleId) {
            this.args.putInt(ARG_TITLE, titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        /**
         * Extra data handed back to the listeners
         */
        public Builder setData(Bundle extData) {
            // Becomes the fragment's data field when the dialog is created, and is passed to every
            // listener callback along with the request code.
            this.args.putBundle(ARG_DATA, extData);
            return this;
        }

        public Builder setItems(CharSequence[] items) {
            // Clears any resource-id item list, so only this array remains among the plain item
            // keys.
            this.args.remove(ARG_ITEMS_ID);
            this.args.remove(ARG_ITEMS);
            this.args.putCharSequenceArray(ARG_ITEMS, items);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only the args bundle; createFromParcel restores it through the private
            // constructor.
            ParcelUtils.writeBundle(dest, this.args);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }

    /**
     * Bundle keys shared by Builder, the fragment arguments and, for request code and data, the
     * saved instance state.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BUTTON_POSITIVE = "arg_button_positive";
    private static final String ARG_BUTTON_NEGATIVE = "arg_button_negative";
    private static final String ARG_BUTTON_NEUTRAL = "arg_button_neutral";
    private static final String ARG_CANCELABLE = "arg_cancelable";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_DATA = "data";
    private static final String ARG_ICON = "arg_icon";

    private static final String ARG_ITEMS = "arg_items";
    private static final String ARG_ITEMS_ID = "arg_items_id";
    private static final String ARG_SINGLE_CHOICE_ITEMS = "arg_single_choice_items";
    private static final String ARG_SINGLE_CHOICE_ITEMS_ID = "arg_single_choice_items_id";
    private static final String ARG_SINGLE_CHOICE_CHECKED_ITEM = "arg_single_choice_checked_item";
    private static final String ARG_MULTI_CHOICE_ITEMS = "arg_multi_choice_items";
    private static final String ARG_MULTI_CHOICE_ITEMS_ID = "arg_multi_choice_items_id";
    private static final String ARG_MULTI_CHOICE_CHECKED_ITEMS = "arg_multi_choice_checked_items";
    private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "arg_canceled_on_touch_outside";

    private static final String TAG = JAlertDialogFragment.class.getSimpleName();

    /**
     * Both are set in onCreateDialog and sent to every listener; -1 and null remain when neither
     * saved state nor arguments hold the keys.
     */
    private int requestCode = -1;
    private Bundle data = null;

    private static JAlertDialogFragment createInstance(final Fragment targetFragment, final int requestCode, final Bundle args) {
        final JAlertDialogFragment instance = new JAlertDialogFragment();
        // Stores the target along with the request code; the callbacks later use getTargetFragment
        // to find a listener.
        instance.setTargetFragment(targetFragment, requestCode);
        instance.setArguments(args);
        return instance;
    }

    public static JAlertDialogFragment newInstance(final Fragment targetFragment, final int requestCode, final Builder builder) {
        final Bundle args = new Bundle();
        // The request code goes in first, and putAll would replace it only if the builder held
        // ARG_REQUEST_CODE, which none of its setters write. A null builder gives a dialog that
        // carries only the request code.
        args.putInt(ARG_REQUEST_CODE, requestCode);
        if (builder != null) {
            args.putAll(builder.getArgs());
        }
        return createInstance(targetFragment, requestCode, args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps requestCode and data across recreation; onCreateDialog prefers these over the
        // arguments whenever savedInstanceState is non-null.
        outState.putInt(ARG_REQUEST_CODE, this.requestCode);
        if (this.data != null) {
            outState.putBundle(ARG_DATA, this.data);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ThemedAlertDialog.ThemedBuilder builder = new ThemedAlertDialog.ThemedBuilder(getContext());
        if (args != null) {
            // The title may be text or a resource id, and the stored type selects the setTitle
            // overload; a value of any other type is ignored.
            if (args.containsKey(ARG_TITLE)) {
                Object arg = args.get(ARG_TITLE);
                if (arg instanceof CharSequence) {
                    builder.setTitle((CharSequence) arg);
                } else if (arg instanceof Integer) {
                    builder.setTitle((int) arg);
                }
            }

            if (args.containsKey(ARG_MESSAGE)) {
                Object arg = args.get(ARG_MESSAGE);
                if (arg instanceof CharSequence) {
                    builder.setMessage((CharSequence) arg);
                } else if (arg instanceof Integer) {
                    builder.setMessage((int) arg);
                }
            }

            // Accepts either a Bitmap, wrapped in a drawable using this fragment's resources, or a
            // drawable resource id.
            if (args.containsKey(ARG_ICON)) {
                Object arg = args.get(ARG_ICON);
                if (arg instanceof Bitmap) {
                    builder.setIcon(new BitmapDrawable(getResources(), (Bitmap) arg));
                } else if (arg instanceof Integer) {
                    builder.setIcon((int) arg);
                }
            }

            // Button labels may be a String or a string resource id, and this fragment is the
            // click listener for all three buttons.
            if (args.containsKey(ARG_BUTTON_POSITIVE)) {
                Object arg = args.get(ARG_BUTTON_POSITIVE);
                if (arg instanceof String) {
                    builder.setPositiveButton((String) arg, this);
                } else if (arg instanceof Integer) {
                    builder.setPositiveButton((int) arg, this);
                }
            }

            if (args.containsKey(ARG_BUTTON_NEGATIVE)) {
                Object arg = args.get(ARG_BUTTON_NEGATIVE);
                if (arg instanceof String) {
                    builder.setNegativeButton((String) arg, this);
                } else if (arg instanceof Integer) {
                    builder.setNegativeButton((int) arg, this);
                }
            }

            if (args.containsKey(ARG_BUTTON_NEUTRAL)) {
                Object arg = args.get(ARG_BUTTON_NEUTRAL);
                if (arg instanceof String) {
                    builder.setNeutralButton((String) arg, this);
                } else if (arg instanceof Integer) {
                    builder.setNeutralButton((int) arg, this);
                }
            }

            if (args.containsKey(ARG_CANCELABLE)) {
                builder.setCancelable(args.getBoolean(ARG_CANCELABLE));
                // Also set on the fragment, because DialogFragment applies its own cancelable flag
                // to the dialog it shows, which would otherwise override the builder's setting.
                setCancelable(args.getBoolean(ARG_CANCELABLE));
            }

            // Only the first item key found is used, in this order: text list, single-choice text,
            // multi-choice text, then the three resource-id forms.
            if (args.containsKey(ARG_ITEMS)) {
                builder.setItems(args.getCharSequenceArray(ARG_ITEMS), this);

            } else if (args.containsKey(ARG_SINGLE_CHOICE_ITEMS)) {
                CharSequence[] items = args.getCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS);
                // When no checked index is stored, -1 is used so that no item starts selected.
                int checkedItem = !args.containsKey(ARG_SINGLE_CHOICE_CHECKED_ITEM) ? -1 : args.getInt(ARG_SINGLE_CHOICE_CHECKED_ITEM);
                builder.setSingleChoiceItems(items, checkedItem, this);

            } else if (args.containsKey(ARG_MULTI_CHOICE_ITEMS)) {
                CharSequence[] items = args.getCharSequenceArray(ARG_MULTI_CHOICE_ITEMS);
                // When no checked flags are stored, one false flag per item is created, so every
                // box starts unchecked.
                boolean[] checkedItems = !args.containsKey(ARG_MULTI_CHOICE_CHECKED_ITEMS) ? new boolean[items.length] : args.getBooleanArray(ARG_MULTI_CHOICE_CHECKED_ITEMS);
                builder.setMultiChoiceItems(items, checkedItems, this);

            } else if (args.containsKey(ARG_ITEMS_ID)) {
                builder.setItems(args.getInt(ARG_ITEMS_ID), this);

            } else if (args.containsKey(ARG_SINGLE_CHOICE_ITEMS_ID)) {
                int items = args.getInt(ARG_SINGLE_CHOICE_ITEMS_ID);
                int checkedItem = !args.containsKey(ARG_SINGLE_CHOICE_CHECKED_ITEM) ? -1 : args.getInt(ARG_SINGLE_CHOICE_CHECKED_ITEM);
                builder.setSingleChoiceItems(items, checkedItem, this);

            } else if (args.containsKey(ARG_MULTI_CHOICE_ITEMS_ID)) {
                int items = args.getInt(ARG_MULTI_CHOICE_ITEMS_ID);
                boolean[] checkedItems = !args.containsKey(ARG_MULTI_CHOICE_CHECKED_ITEMS) ? null : args.getBooleanArray(ARG_MULTI_CHOICE_CHECKED_ITEMS);
                // state of checkbox items has to match count of items
                if (checkedItems == null) {
                    // Without a context, or when the array id cannot be found, checkedItems stays
                    // null and no multi-choice list is added.
                    final Context context = getContext();
                    if (context != null) {
                        try {
                            // Sizes the flags to the string array behind the resource id; for
                            // example, a five-entry array gives five false flags.
                            checkedItems = new boolean[context.getResources().getStringArray(items).length];
                        } catch (Resources.NotFoundException ex) {
                            // ignore
                        }
                    }
                }
                if (checkedItems != null) {
                    builder.setMultiChoiceItems(items, checkedItems, this);
                }
            }
        }

        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments; when both are null the fields keep
            // their current values.
            this.requestCode = savedInstanceState.containsKey(ARG_REQUEST_CODE) ? savedInstanceState.getInt(ARG_REQUEST_CODE) : -1;
            this.data = savedInstanceState.containsKey(ARG_DATA) ? savedInstanceState.getBundle(ARG_DATA) : null;
        } else if (args != null) {
            this.requestCode = args.containsKey(ARG_REQUEST_CODE) ? args.getInt(ARG_REQUEST_CODE) : -1;
            this.data = args.containsKey(ARG_DATA) ? args.getBundle(ARG_DATA) : null;
        }

        final AlertDialog dialog = builder.create();
        // The dialog sends dismiss and cancel events to this fragment, which relays them through
        // onDismiss and onCancel.
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
        if (args != null) {
            if (args.containsKey(ARG_CANCELED_ON_TOUCH_OUTSIDE)) {
                // Applied only when the key is present; the default true is used only if the
                // stored value is not a boolean.
                dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, true));
            }
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (BuildConfigReader.DEBUG) {
            Log.d(TAG, String.format("onCancel(req=%d, param=%s, dialog=%s)", this.requestCode, this.data, dialog));
        }
        // The superclass runs first; then the target fragment is checked before the context, and
        // at most one listener is notified.
        super.onCancel(dialog);
        if (getTargetFragment() instanceof CancelListener) {
            ((CancelListener) getTargetFragment()).onDialogCancelled(this.requestCode, this.data, dialog);
        } else if (getContext() instanceof CancelListener) {
            ((CancelListener) getContext()).onDialogCancelled(this.requestCode, this.data, dialog);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (BuildConfigReader.DEBUG) {
            Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d)", this.requestCode, this.data, dialog, which));
        }
        // which is the button constant for a button, or the position for a plain or single-choice
        // item; the target fragment takes precedence over the context.
        if (getTargetFragment() instanceof ClickListener) {
            ((ClickListener) getTargetFragment()).onDialogClick(this.requestCode, this.data, dialog, which);
        } else if (getContext() instanceof ClickListener) {
            ((ClickListener) getContext()).onDialogClick(this.requestCode, this.data, dialog, which);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (BuildConfigReader.DEBUG) {
            Log.d(TAG, String.format("onDismiss(code=%d, param=%s, dialog=%s)", this.requestCode, this.data, dialog));
        }
        // Notifies the superclass before relaying, with the same target-first lookup used by the
        // other callbacks.
        super.onDismiss(dialog);
        if (getTargetFragment() instanceof DismissListener) {
            ((DismissListener) getTargetFragment()).onDialogDismissed(this.requestCode, this.data, dialog);
        } else if (getContext() instanceof DismissListener) {
            ((DismissListener) getContext()).onDialogDismissed(this.requestCode, this.data, dialog);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (BuildConfigReader.DEBUG) {
            Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d, isChecked=%b)", this.requestCode, this.data, dialog, which, isChecked));
        }
        // Called on each checkbox toggle with the item position and its new checked state.
        if (getTargetFragment() instanceof MultiChoiceListener) {
            ((MultiChoiceListener) getTargetFragment()).onMultiChoice(this.requestCode, this.data, dialog, which, isChecked);
        } else if (getContext() instanceof MultiChoiceListener) {
            ((MultiChoiceListener) getContext()).onMultiChoice(this.requestCode, this.data, dialog, which, isChecked);
        }
    }

    /**
     * Each listener interface is implemented by the target fragment or the hosting context and
     * receives the request code and data bundle from this dialog.
     */
    public interface CancelListener {
        void onDialogCancelled(int requestCode, Bundle data, DialogInterface dialog);
    }
    public interface ClickListener {
        void onDialogClick(int requestCode, Bundle data, DialogInterface dialog, int which);
    }
    public interface MultiChoiceListener {
        void onMultiChoice(int requestCode, Bundle data, DialogInterface dialog, int which, boolean isChecked);
    }
    public interface DismissListener {
        void onDialogDismissed(int requestCode, Bundle data, DialogInterface dialog);
    }
}
