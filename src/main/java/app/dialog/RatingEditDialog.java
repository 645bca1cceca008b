/*
 * Shows a rating bar with OK and cancel buttons. newInstance puts an optional starting rating in
 * the arguments, and onCreateView applies it on first creation. OK passes the bar's value as a
 * whole number to the target fragment or else the activity, then closes the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * レーティング入力ダイアログ
 */
public class RatingEditDialog extends BaseFragment implements View.OnClickListener {
    private JButton okButton, cancelButton;
    private RatingBar ratingBar;

    /**
     * 評価入力リスナー
     */
    public interface OnRatingEditListener {
        void onRatingChanged(Integer rating);
    }

    /**
     * 新しいダイアログを生成する
     *
     * @param target 呼び出し元フラグメント
     * @param rating 評価値(指定しない場合null)
     * @return レーティング入力ダイアログフラグメント(表示はされない)
     */
    public static RatingEditDialog newInstance(Fragment target, Integer rating) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.rating);
        // With no rating the key is left out, and onCreateView then starts the bar at 0.
        if(rating != null) {
            args.putInt("rating", rating);
        }

        RatingEditDialog dialog = new RatingEditDialog();
        // When OK is pressed, this target fragment is checked for the listener before the
        // activity.
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1 and matches neither button.
        switch(v == null ? -1 : v.getId()) {
            case R.id.cancel:
                // ダイアログを閉じる
                onDismiss(getDialog());
                break;

            case R.id.ok:
                FragmentActivity saveActivity = getActivity();
                Fragment save = getTargetFragment();
                // The getTargetFragment() result is tried before the activity. The rating is cast to int, so a
                // half star is dropped: 3.5 is reported as 3.
                if(save instanceof OnRatingEditListener) {
                    ((OnRatingEditListener)save).onRatingChanged((int)ratingBar.getRating());
                } else if(saveActivity instanceof OnRatingEditListener) {
                    ((OnRatingEditListener)saveActivity).onRatingChanged((int)ratingBar.getRating());
                } else {
                    // The throw comes before onDismiss, so with no listener the dialog is not
                    // closed.
                    throw new IllegalStateException("OnRatingEditListener is not implemented in fragment or activity.");
                }

                // ダイアログを閉じる
                onDismiss(getDialog());
                break;
        }
    }

    // Fragment overrides

    /**
     * フラグメントのビューを生成する。<br>
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating_edit, container, false);
        Bundle args = getArguments();

        okButton = view.findViewById(R.id.ok);
        cancelButton = view.findViewById(R.id.cancel);
        ratingBar = view.findViewById(R.id.rating);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 引数から評価値を設定
        if(savedInstanceState == null && args != null) {
            // Reached only on first creation: when saved state exists, the arguments are not
            // applied again.
            if(! args.containsKey("rating")) {
                ratingBar.setRating(0);
            } else {
                ratingBar.setRating(args.getInt("rating"));
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing of this dialog's own is saved, and the rating bar's value is not put into
        // outState here.
        super.onSaveInstanceState(outState);
    }

}
