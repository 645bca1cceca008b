/*
 * Base for style dialogs that carry a request code, an EventIcon and an EventMark across
 * recreation. Callers supply them through the arguments under request_code, arg_icon and arg_mark.
 * onCreateDialog reads them back, preferring saved state, and onSaveInstanceState writes the
 * current values out, so subclasses using the getters after onCreateDialog see the same data after
 * a configuration change. The mark can be replaced with setEventMark and is handed out only as a
 * clone.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import app.base.BaseFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

/**
 * アイコン・マークと識別 ID を保持するダイアログの基底クラスです。
 */
public abstract class EventStyleDialogFragment extends BaseFragment {

    public interface BackPressListener {
        boolean onBackPressed();
    }

    public EventStyleDialogFragment() {
        super();
        // -1 means no request code. onCreateDialog also falls back to -1 when neither the saved state nor the
        // arguments hold one.
        this.requestCode = -1;
    }

    //--------------------------------
    // overrides
    //--------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request code is always saved, while icon and mark are written only when non-null, so
        // onCreateDialog leaves them null when they are absent.
        outState.putInt("request_code", this.requestCode);
        if(eventIcon != null) {
            outState.putParcelable("arg_icon", eventIcon);
        }
        if(eventMark != null) {
            outState.putParcelable("arg_mark", eventMark);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();

        // Icon and mark are reset before reading, so a key missing from the chosen bundle yields
        // null rather than a stale value; saved state, when present, is used instead of the
        // arguments.
        this.eventIcon = null;
        this.eventMark = null;

        if(savedInstanceState != null) {
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            if(savedInstanceState.containsKey("arg_icon")) {
                this.eventIcon = savedInstanceState.getParcelable("arg_icon");
            }
            if(savedInstanceState.containsKey("arg_mark")) {
                this.eventMark = savedInstanceState.getParcelable("arg_mark");
            }
        } else if(args != null) {
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            if(args.containsKey("arg_icon")) {
                this.eventIcon = args.getParcelable("arg_icon");
            }
            if(args.containsKey("arg_mark")) {
                this.eventMark = args.getParcelable("arg_mark");
            }
        }

        return dialog;
    }

    //--------------------------------
    // getter / setter
    //--------------------------------

    protected int getRequestCode() {
        return requestCode;
    }

    protected EventIcon getEventIcon() {
        return eventIcon;
    }

    protected EventMark getMarkCopy() {
        // Returns a clone, so a subclass that edits the result does not change the stored mark
        // until it passes it to setEventMark.
        return eventMark == null ? null : eventMark.clone();
    }

    protected void setEventMark(EventMark eventMark) {
        this.eventMark = eventMark;
    }

    //--------------------------------
    // メンバ変数
    //--------------------------------

    /** 呼び出し時に渡された任意の識別 ID */
    private int requestCode;

    /** アイコン */
    private EventIcon eventIcon;

    /** マーク */
    private EventMark eventMark;
}
