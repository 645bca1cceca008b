/*
 * Shows the update prompt. The exec button opens the store page for the target package, and the
 * close button pops this screen. The store activity starts with request code 20, and when it
 * returns this screen pops.
 */
package lanmenia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.base.BaseFragment2;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;

/**
 * アップデートの案内を表示する。
 *
 */
public class LanmeNiaUpdateFragment extends BaseFragment2 implements AppPermissionsAndIds, View.OnClickListener {

    /**
     * Pops the top entry of the activity's back stack, which is this screen after showUpdate added
     * it.
     */
    private void finishFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void startUpdate() {
        Intent i = LanmeNiaUtils.createMarketIntent();
        startActivityForResult(i, 20);
    }

    public static LanmeNiaUpdateFragment newInstance(Context context) {
        LanmeNiaUpdateFragment f = new LanmeNiaUpdateFragment();
        Bundle b = new Bundle();
        b.putString("title", context.getString(R.string.receive_legacy__update_title));
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 20) {
            // The result code is ignored, so the prompt closes whether the update finished or was
            // cancelled.
            finishFragment();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.close) {
            finishFragment();
        }
        else if (id == R.id.exec) {
            startUpdate();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons send clicks to onClick, which tells them apart by view ID.
        View view = inflater.inflate(R.layout.fragment_receive_legacy_update_app, container, false);
        Button execButton = view.findViewById(R.id.exec);
        Button closeButton = view.findViewById(R.id.close);

        execButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return view;
    }
}
