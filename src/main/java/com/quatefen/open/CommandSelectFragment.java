/*
 * Shows a list of command buttons described by parallel string arrays and reports the chosen
 * command to the hosting activity as an activity result. newInstance stores the caller's bundle
 * under extras. onViewCreated reads the command arrays from that bundle, or from saved state after
 * recreation, and keeps the remaining extras to echo back. It then either finishes at once when a
 * command is preselected, or inflates one row per command into the container set up in
 * onCreateView. Tapping a row returns that row's id, parsed as an int, under select_command_id
 * with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package com.quatefen.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

public class CommandSelectFragment extends BaseFragment2 implements View.OnClickListener {

    private static final String TAG = CommandSelectFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView and filled in onViewCreated, which the fragment lifecycle runs
     * afterwards.
     */
    private LinearLayout commandContainer;

    /** 拡張データ */
    private Bundle extras = null;
    /** コマンドIDリスト */
    private String[] commandIds = null;
    /** コマンドリスト */
    private String[] commands = null;
    /** コマンドサマリーリスト */
    private String[] summaries = null;
    /** ボタンタイプリスト */
    private String[] buttonTypes = null;
    /** フッタを表示するか否か */
    private Boolean showFooter = null;
    /** 選択されたコマンドID */
    private Integer selectedCommandId = null;

    /**
     * The args bundle carries the command definitions under command_ids, commands, summaries,
     * button_types, show_footer and select_command_id, plus any extras the caller wants echoed
     * back in the result.
     */
    public static CommandSelectFragment newInstance(String title, Bundle args) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putBundle("extras", args);

        CommandSelectFragment instance = new CommandSelectFragment();
        instance.setArguments(arg);
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null fields are written, so the containsKey checks on restore turn an absent
        // key back into null rather than a default such as false or 0.
        super.onSaveInstanceState(outState);
        if(this.extras != null) {
            outState.putBundle("extras", this.extras);
        }
        if(this.commandIds != null) {
            outState.putStringArray("command_ids", this.commandIds);
        }
        if(this.commands != null) {
            outState.putStringArray("commands", this.commands);
        }
        if(this.summaries != null) {
            outState.putStringArray("summaries", this.summaries);
        }
        if(this.buttonTypes != null) {
            outState.putStringArray("button_types", this.buttonTypes);
        }
        if(this.showFooter != null) {
            outState.putBoolean("show_footer", this.showFooter);
        }
        if(this.selectedCommandId != null) {
            outState.putInt("select_command_id", this.selectedCommandId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Saved state wins over the arguments. After recreation the fields come from
        // onSaveInstanceState, where extras is already the stripped copy, so the keys need no
        // second removal.
        if(savedInstanceState != null) {
            this.extras = !savedInstanceState.containsKey("extras") ? null :savedInstanceState.getBundle("extras");
            this.commandIds = !savedInstanceState.containsKey("command_ids") ? null : savedInstanceState.getStringArray("command_ids") ;
            this.commands = !savedInstanceState.containsKey("commands") ? null : savedInstanceState.getStringArray("commands") ;
            this.summaries = !savedInstanceState.containsKey("summaries") ? null : savedInstanceState.getStringArray("summaries") ;
            this.buttonTypes = !savedInstanceState.containsKey("button_types") ? null : savedInstanceState.getStringArray("button_types") ;
            this.showFooter = !savedInstanceState.containsKey("show_footer") ? null : savedInstanceState.getBoolean("show_footer") ;
            this.selectedCommandId = !savedInstanceState.containsKey("select_command_id") ? null : savedInstanceState.getInt("select_command_id") ;
        } else if(args != null) {
            Bundle extras = !args.containsKey("extras") ? null :args.getBundle("extras");
            if(extras != null) {
                // The clone leaves the caller's bundle unchanged. The command keys are removed so
                // the result intent echoes only the caller's other extras, not the list
                // definitions.
                this.extras = (Bundle) extras.clone();
                this.extras.remove("command_ids");
                this.extras.remove("commands");
                this.extras.remove("summaries");
                this.extras.remove("button_types");
                this.extras.remove("show_footer");
                this.extras.remove("select_command_id");

                // Values are read from the original bundle because they were just removed from the
                // clone.
                this.commandIds = !extras.containsKey("command_ids") ? null : extras.getStringArray("command_ids") ;
                this.commands = !extras.containsKey("commands") ? null : extras.getStringArray("commands") ;
                this.summaries = !extras.containsKey("summaries") ? null : extras.getStringArray("summaries") ;
                this.buttonTypes = !extras.containsKey("button_types") ? null : extras.getStringArray("button_types") ;
                this.showFooter = !extras.containsKey("show_footer") ? null : extras.getBoolean("show_footer") ;
                this.selectedCommandId = !extras.containsKey("select_command_id") ? null : extras.getInt("select_command_id") ;
            }
        }

        // Both required arrays must be non-empty and of equal length, since row i pairs
        // commands[i] with commandIds[i]. Otherwise the activity finishes without a result being
        // set here.
        if(this.commandIds == null || this.commandIds.length <= 0
                || this.commands == null || this.commands.length <= 0
                || this.commandIds.length != this.commands.length) {
            getActivity().finish();
            return;
        }

        // A preselected command is returned at once without showing the list
        if(this.selectedCommandId != null) {
            // This runs after the length check, so a preselection still needs valid command
            // arrays. The id is returned as given and is not checked against commandIds.
            Intent data = new Intent();
            if(this.extras != null) {
                data.putExtras(this.extras);
            }
            data.putExtra("select_command_id", this.selectedCommandId);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
            return;
        }

        view.findViewById(R.id.cancel).setOnClickListener(this);

        View footer = view.findViewById(R.id.footer);
        // The footer shows only when show_footer was supplied and true; a missing key means
        // hidden.
        footer.setVisibility(this.showFooter != null && this.showFooter ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i=0; i<this.commands.length; i++) {
            // Inflated with attachToRoot false so the layout params come from the container, while
            // addView below does the attaching.
            View item = inflater.inflate(R.layout.item_command_select, this.commandContainer, false);

            JButton command = (JButton) item.findViewById(R.id.command);
            command.setText(this.commands[i]);
            command.setTag(R.id.vtag_item, this.commandIds[i]);
            command.setOnClickListener(this);
            // button_types and summaries may be shorter than commands; rows past their end keep
            // the default type and get no summary. Each type name must match a JButton.ButtonType
            // constant exactly, since enum valueOf throws IllegalArgumentException otherwise.
            if(this.buttonTypes != null && i < this.buttonTypes.length) {
                command.setButtonType(JButton.ButtonType.valueOf(this.buttonTypes[i]));
            }

            TextView summary = (JTextView) item.findViewById(R.id.summary);
            String text = this.summaries != null && i < this.summaries.length ? this.summaries[i] : null;
            summary.setText(text);
            // A null or empty summary hides the text view instead of leaving a blank line.
            summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

            this.commandContainer.addView(item);
        }
        // Only the last row has its dummy view hidden. The cast assumes the root of
        // item_command_select is a LinearLayout.
        if(this.commandContainer.getChildCount() > 0) {
            ((LinearLayout)this.commandContainer.getChildAt(this.commandContainer.getChildCount() - 1)).findViewById(R.id.dummy).setVisibility(View.GONE);
        }

        ContentViewBinder.scaleView(view);
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither branch, so the click is ignored.
        int viewId = view == null ? -1 : view.getId();
        if(viewId == R.id.cancel) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        } else if(viewId == R.id.command) {
            Object value = view.getTag(R.id.vtag_item);
            if(value != null && (value instanceof String)) {
                Intent data = new Intent();
                if(this.extras != null) {
                    data.putExtras(this.extras);
                }
                // The tag holds the commandIds entry as a string, and Integer.valueOf throws
                // NumberFormatException unless it is a decimal int, so command ids must be
                // numeric. Example: tag "3" gives select_command_id 3 alongside the echoed extras.
                data.putExtra("select_command_id", Integer.valueOf((String) value));
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_command_select, container, false);

        this.commandContainer = (LinearLayout) view.findViewById(R.id.container);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
