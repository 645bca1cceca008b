/*
 * Shows a number picker with values 1 to 999 inside an alert dialog and reports the chosen value
 * to the target fragment. newInstance stores the title, count and initial count in the arguments
 * bundle. onCreateDialog takes these values from saved state when it exists, and otherwise from
 * the arguments. onSaveInstanceState copies the picker's current value into count, so a recreated
 * dialog shows the value the user had scrolled to rather than the starting value. Only the
 * positive button calls back, through OnCountSetListener on the target fragment.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import com.quatefen.agenda.R;

public class CountPickerDialogFragment extends BaseFragment {
    private NumberPicker picker;

    private int requestCode = -1;

    /**
     * Last known picker value. It stays null until it is restored or saved, and when set it takes
     * precedence over initialCount.
     */
    private Integer count;

    private String title;

    /**
     * Value shown when no count has been saved or passed in.
     */
    private Integer initialCount;

    /**
     * 選択時に送出されるイベントリスナ
     */
    public interface OnCountSetListener {
        /**
         * 選択された値を通知する.
         * @param max 選択された値
         */
        void onCountSet(int max);
    }

    /**
     * A null count or initialCount is left out of the bundle, so the containsKey checks in
     * onCreateDialog leave the matching field null. The target is registered with request code 0,
     * and the requestCode parameter travels only in the bundle.
     */
    public static CountPickerDialogFragment newInstance(Fragment target, int requestCode, String title, Integer count, Integer initialCount) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        if(count != null) {
            args.putInt("arg_count", count);
        }
        if(initialCount != null) {
            args.putInt("arg_initial_count", initialCount);
        }

        CountPickerDialogFragment dialog = new CountPickerDialogFragment();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode);
        // The picker exists only after onCreateDialog has run. Once it does, its live value
        // replaces count, so rotating the screen keeps the user's choice.
        if(picker != null) {
            count = picker.getValue();
        }
        if(count != null) {
            outState.putInt("arg_count", count);
        }
        if(title != null) {
            outState.putString("title", title);
        }
        if(initialCount != null) {
            outState.putInt("arg_initial_count", initialCount);
        }

        getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // When saved state is present the arguments are not read at all. onSaveInstanceState
        // writes every value the arguments carried, so nothing is lost.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_count")) {
                this.count = savedInstanceState.getInt("arg_count");
            }
            if(savedInstanceState.containsKey("title")) {
                this.title = savedInstanceState.getString("title");
            }
            if(savedInstanceState.containsKey("arg_initial_count")) {
                this.initialCount = savedInstanceState.getInt("arg_initial_count");
            }
        } else if(args != null) {
            if(args.containsKey("arg_count")) {
                this.count = args.getInt("arg_count");
            }
            if(args.containsKey("title")) {
                this.title = args.getString("title");
            }
            if(args.containsKey("arg_initial_count")) {
                this.initialCount = args.getInt("arg_initial_count");
            }
        }

        picker = new NumberPicker(getActivity());
        picker.setMaxValue(999);
        picker.setMinValue(1);
        // A saved count wins over the initial value. For example, with initialCount 5 the picker
        // first shows 5; if the user scrolls to 12 and the screen rotates, count becomes 12 and
        // the picker shows 12.
        picker.setValue(count == null ? initialCount : count);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(picker);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        // The target fragment must implement OnCountSetListener, otherwise the cast throws
        // ClassCastException. The value is read from the picker at click time.
        dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OnCountSetListener)getTargetFragment()).onCountSet(picker.getValue());
                onDismiss(getDialog());
            }
        });
        // A null listener means Cancel only closes the dialog, and the target is not notified.
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setView(layout);
        return dialog.create();
    }
}
