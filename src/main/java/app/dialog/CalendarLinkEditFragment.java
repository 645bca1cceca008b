/*
 * Shows a calendar-link edit dialog with OK and Cancel buttons, both of which simply dismiss it.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.base.BaseFragment;
import com.quatefen.agenda.R;

/**
 * カレンダーリンク編集用のダイアログです。
 */
public class CalendarLinkEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The arguments bundle is left empty, and the title is set on the header in onCreateView instead.
     */
    public static CalendarLinkEditFragment newInstance(Fragment target) {
        Bundle args = new Bundle();

        CalendarLinkEditFragment fragment = new CalendarLinkEditFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarLinkEditFragment() {}

    /** ボタンクリック時に呼び出します */
    @Override
    public void onClick(View v) {
        // A null view maps to -1 and is ignored. OK and Cancel both end in onDismiss without
        // passing anything back to the target.
        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel: {
                getTargetFragment();
                onDismiss(getDialog());
                break;
            }
            case R.id.ok: {
                getTargetFragment();
                onDismiss(getDialog());
                break;
            }
        }
    }

    /** このダイアログのビューを作成します */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_link_edit, container, false);

        // Both buttons share this fragment as their listener and are told apart by view ID in
        // onClick.
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // The header text is a fixed literal here, not a string resource.
        ContentViewBinder.setHeaderTitle(view, "カレンダーリンク");

        return view;
    }

}
