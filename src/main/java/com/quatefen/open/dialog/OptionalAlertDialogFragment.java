/*
 * Builds an alert dialog from a Bundle of arguments (title, message, icon, up to three buttons and
 * a cancelable flag) and forwards button clicks, multi-choice clicks, cancel and dismiss events to
 * a listener. For each event the target fragment is tried first and the hosting activity second,
 * and only if it implements the matching interface. newInstance merges the request code and the
 * Builder's arguments into the fragment arguments, and onCreateDialog reads them back.
 * onCreateDialog restores requestCode and data from saved state, or else from the arguments,
 * before it builds the dialog. When the target or activity implements NeverAskListener, a checkbox
 * is added whose initial state and changes go through that listener, and requestCode and data
 * travel with every callback.
 */
package com.quatefen.open.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.BuildConfigReader;
import app.util.ParcelUtils;

import app.astro.DimensionConverter;

import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;
import com.quatefen.sdk_ui.widget.JCheckBox;

import java.lang.ref.WeakReference;

/**
 * 情報アラートダイアログ
 */
public class OptionalAlertDialogFragment extends DialogFragment
				implements DialogInterface.OnClickListener,
				DialogInterface.OnMultiChoiceClickListener {
	/**
	 * デバグ用
	 */
	private static final String TAG = OptionalAlertDialogFragment.class.getSimpleName();
	/**
	 * リクエスト識別子
	 */
	private int requestCode = -1;
	/**
	 * パラメータ
	 */
	private Bundle data = null;

	/**
	 * {@link OptionalAlertDialogFragment}を構築する
	 *
	 * @param target ターゲットコンポーネント
	 * @param requestCode リクエストコード
	 * @param data 識別子とビルダーのマージ済の引数群
	 * @return 構築されたダイアログ
	 */
	private static OptionalAlertDialogFragment createWithArguments(Fragment target, int requestCode, Bundle data) {
		// The target fragment and request code are stored on the fragment itself, so every
		// callback can later resolve its receiver through getTargetFragment().
		OptionalAlertDialogFragment fragment = new OptionalAlertDialogFragment();
		fragment.setTargetFragment(target, requestCode);
		fragment.setArguments(data);
		return fragment;
	}

	/**
	 * {@link OptionalAlertDialogFragment}を新規構築する
	 *
	 * @param target レスポンスを受け取るコンポーネント
	 * @param requestCode ターゲットにより識別するコード
	 * @param builder ダイアログの設定
	 * @see #setTargetFragment(Fragment, int)
	 */
	public static OptionalAlertDialogFragment newInstance(Fragment target, int requestCode, Builder builder) {
		Bundle data = new Bundle();
		// The request code goes in before putAll, so a "request_code" key in the builder's Bundle
		// would replace it; no shown Builder setter writes that key, nor the "data" key read
		// later.
		data.putInt("request_code", requestCode);
		if (builder != null) {
			data.putAll(builder.getArguments());
		}
		// With a null builder, the dialog gets only the request code and shows no title, message,
		// icon or buttons.
		return createWithArguments(target, requestCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These two fields are what onCreateDialog prefers on recreation, so request code and data
		// survive rotation even though the arguments only hold their first values.
		outState.putInt("request_code", requestCode);
		if (data != null) {
			outState.putBundle("data", data);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each key below accepts only the listed types; a value of any other type is silently
		// ignored and that part of the dialog is left unset.
		Bundle args = this.getArguments();
		final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
		CheckBox neverAsk = null;

		if(args != null){
			// タイトルまたはタイトルリソース
			if (args.containsKey("title")) {
				Object val = args.get("title");
				if (val instanceof CharSequence) {
					builder.setTitle((CharSequence) val);
				} else if (val instanceof Integer) {
					builder.setTitle(((Integer) val).intValue());
				}
			}

			// メッセージまたはメッセージリソース
			if (args.containsKey("message")) {
				Object val = args.get("message");
				if (val instanceof CharSequence) {
					builder.setMessage((CharSequence)val);
				}else if(val instanceof Integer){
					builder.setMessage(((Integer)val).intValue());
				}
			}

			// アイコンまたはアイコンリソース
			if (args.containsKey("arg_icon")) {
				Object val = args.get("arg_icon");
				if (val instanceof Bitmap) {
					builder.setIcon(new BitmapDrawable(getResources(), (Bitmap)val));
				}else if(val instanceof Integer){
					builder.setIcon(((Integer)val).intValue());
				}
			}

			// ボタンは文字列またはリソース
			if(args.containsKey("arg_button_positive")){
				Object val = args.get("arg_button_positive");
				// Buttons take only a String or an int resource id, not a general CharSequence, so
				// a styled text would be dropped; every button reports back through this
				// fragment's onClick.
				if (val instanceof String) {
					builder.setPositiveButton((String)val, this);
				}else if(val instanceof Integer){
					builder.setPositiveButton(((Integer)val).intValue(), this);
				}
			}

			if(args.containsKey("arg_button_negative")){
				Object val = args.get("arg_button_negative");
				if (val instanceof String) {
					builder.setNegativeButton((String)val, this);
				}else if(val instanceof Integer){
					builder.setNegativeButton(((Integer)val).intValue(), this);
				}
			}

			if(args.containsKey("arg_button_neutral")){
				Object val = args.get("arg_button_neutral");
				if(val instanceof String){
					builder.setNeutralButton((String)val, this);
				}else if(val instanceof Integer){
					builder.setNeutralButton(((Integer)val).intValue(), this);
				}
			}

			if (args.containsKey("arg_cancelable")) {
				// The flag is applied to both the AlertDialog builder and the DialogFragment; if
				// the key is missing, both keep their defaults.
				builder.setCancelable(args.getBoolean("arg_cancelable"));
				setCancelable(args.getBoolean("arg_cancelable"));
			}
		}

		// リクエストコードとパラメータの復元
		if(savedInstanceState != null){
			// Saved state wins over arguments; a missing key yields -1 for the request code and
			// null for data, e.g. a first launch via newInstance with a builder gives the passed
			// code and null data.
			this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
			this.data = savedInstanceState.containsKey("data") ? savedInstanceState.getBundle("data") : null;
		}else if(args != null){
			this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
			this.data = args.containsKey("data") ? args.getBundle("data") : null;
		}

		// This runs after requestCode and data are restored, so isNeverAsk receives the current
		// values; without arguments no checkbox is shown even if a listener exists.
		if (args != null && (getTargetFragment() instanceof NeverAskListener || getActivity() instanceof NeverAskListener)) {
			// レイアウトブロックサイズを取得
			DimensionConverter layout = ThemeManager.getInstance().getLayout();
			// チェックボックス
			neverAsk = new JCheckBox(getActivity());
			neverAsk.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			neverAsk.setText(R.string.default_calendar_select__never_ask);
			boolean isNeverAsk = false;
			// The target fragment takes precedence, and the activity is consulted only when the
			// target does not implement the interface.
			if (getTargetFragment() instanceof NeverAskListener) {
				isNeverAsk = ((NeverAskListener) getTargetFragment()).isNeverAsk(this.requestCode, this.data);
			} else if (getActivity() instanceof NeverAskListener) {
				isNeverAsk = ((NeverAskListener) getActivity()).isNeverAsk(this.requestCode, this.data);
			}
			neverAsk.setChecked(isNeverAsk);
			// The click listener reaches the fragment through a weak reference and does nothing
			// once it has been collected.
			final WeakReference<OptionalAlertDialogFragment> weakFragment = new WeakReference<OptionalAlertDialogFragment>(this);
			neverAsk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OptionalAlertDialogFragment dialogFragment = weakFragment.get();
					if(dialogFragment == null){return;}
					if (!(v instanceof CheckBox)) {
						return;
					}
					CheckBox cb = (CheckBox) v;
					if (dialogFragment.getTargetFragment() instanceof NeverAskListener) {
						((NeverAskListener) dialogFragment.getTargetFragment()).onNeverAskChanged(
								dialogFragment.getRequestCode(), dialogFragment.getData(), cb.isChecked());
					} else if (getActivity() instanceof NeverAskListener) {
						((NeverAskListener) getActivity()).onNeverAskChanged(
								dialogFragment.getRequestCode(), dialogFragment.getData(), cb.isChecked());
					}
				}
			});
			LinearLayout contents = new LinearLayout(getActivity());
			contents.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The checkbox is inset 20dp left and right and 8dp at the bottom, converted through
			// the theme's DimensionConverter and rounded to whole pixels.
			contents.setPadding(
					Math.round(layout.dpToPx(20)), 0, Math.round(layout.dpToPx(20)), Math.round(layout.dpToPx(8)));
			contents.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			contents.setOrientation(LinearLayout.VERTICAL);
			contents.addView(neverAsk);
			builder.setView(contents);
		}

		// The fragment registers itself for dismiss and cancel so that onDismiss and onCancel
		// below can forward those events with the request code and data.
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Logging happens only when BuildConfigReader.debug is set.
		if (BuildConfigReader.debug) { Log.d(TAG, String.format("onCancel(req=%d, param=%s, dialog=%s)",
				this.requestCode, this.data, dialog));
		}
		super.onCancel(dialog);
		// The cancel event goes to the target fragment if it implements CancelListener, else to
		// the activity; if neither does, it is dropped.
		if (getTargetFragment() instanceof JAlertDialogFragment.CancelListener) {
			((JAlertDialogFragment.CancelListener) getTargetFragment()).onDialogCancelled(this.requestCode, this.data, dialog);
		} else if (getActivity() instanceof JAlertDialogFragment.CancelListener) {
			((JAlertDialogFragment.CancelListener) getActivity()).onDialogCancelled(this.requestCode, this.data, dialog);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the AlertDialog button constant for positive, negative or neutral, passed
		// through unchanged.
		if (BuildConfigReader.debug) { Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d)",
				this.requestCode, this.data, dialog, which));
		}
		if (getTargetFragment() instanceof JAlertDialogFragment.ClickListener) {
			((JAlertDialogFragment.ClickListener) getTargetFragment()).onDialogClick(this.requestCode, this.data, dialog, which);
		} else if (getActivity() instanceof JAlertDialogFragment.ClickListener) {
			((JAlertDialogFragment.ClickListener) getActivity()).onDialogClick(this.requestCode, this.data, dialog, which);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (BuildConfigReader.debug) { Log.d(TAG, String.format("onDismiss(code=%d, param=%s, dialog=%s)",
				this.requestCode, this.data, dialog));
		}
		// Dismiss is forwarded after the superclass handling, with the same target-then-activity
		// order as the other callbacks.
		super.onDismiss(dialog);
		if (getTargetFragment() instanceof JAlertDialogFragment.DismissListener) {
			((JAlertDialogFragment.DismissListener) getTargetFragment()).onDialogDismissed(this.requestCode, this.data, dialog);
		} else if (getActivity() instanceof JAlertDialogFragment.DismissListener) {
			((JAlertDialogFragment.DismissListener) getActivity()).onDialogDismissed(this.requestCode, this.data, dialog);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the index of the toggled item and isChecked its new state, both passed on to
		// the MultiChoiceListener.
		if (BuildConfigReader.debug) { Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d, isChecked=%b)",
				this.requestCode, this.data, dialog, which, isChecked));
		}
		if (getTargetFragment() instanceof JAlertDialogFragment.MultiChoiceListener) {
			((JAlertDialogFragment.MultiChoiceListener) getTargetFragment()).onMultiChoice(this.requestCode, this.data, dialog, which, isChecked);
		} else if (getActivity() instanceof JAlertDialogFragment.MultiChoiceListener) {
			((JAlertDialogFragment.MultiChoiceListener) getActivity()).onMultiChoice(this.requestCode, this.data, dialog, which, isChecked);
		}
	}

	/**
	 * ビルダークラス
	 */
	public static class Builder implements Parcelable {
		/**
		 * ダイアログ引数
		 */
		private Bundle args = new Bundle();

		/**
		 * 構築
		 */
		public Builder() {
		}

		/**
		 * 構築
		 *
		 * @param in パーセル
		 */
		private Builder(Parcel in) {
			// Reads back the Bundle written by writeToParcel, so a Builder can be parcelled and
			// restored with its arguments intact.
			this.args = ParcelUtils.readBundle(in);
		}

		/**
		 * 構築されたダイアログのオプションを参照する
		 *
		 * @return オプション
		 */
		private Bundle getArguments() {
			// Returns the live Bundle; newInstance copies its entries into a new Bundle with
			// putAll.
			return this.args;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ParcelUtils.writeBundle(dest, this.args);
		}

		/**
		 * メッセージを設定する
		 *
		 * @param resourceId メッセージ
		 */
		public Builder setMessage(CharSequence resourceId) {
			// Stored under "message" as a CharSequence, which onCreateDialog passes to the builder
			// as text.
			this.args.putCharSequence("message", resourceId);
			return this;
		}

		/**
		 * ネガティブボタンを表示する
		 *
		 * @param resourceId ネガティブのリソース
		 */
		public Builder setNegativeButton(int resourceId) {
			// Stored as an int, so onCreateDialog treats it as a string resource id for the button
			// label.
			this.args.putInt("arg_button_negative", resourceId);
			return this;
		}

		/**
		 * ポジティブボタンを表示する
		 *
		 * @param resourceId ポジティブのリソース
		 */
		public Builder setPositiveButton(int resourceId) {
			this.args.putInt("arg_button_positive", resourceId);
			return this;
		}

		/**
		 * タイトルを設定する
		 *
		 * @param resourceId タイトルリソース
		 */
		public Builder setTitle(int resourceId) {
			// Stored as an int, so the title is resolved as a resource id rather than shown as
			// text.
			this.args.putInt("title", resourceId);
			return this;
		}

		/**
		 * 生成クリエータ
		 */
		public static final Creator<Builder> CREATOR = new Creator<Builder>() {
			@Override
			public Builder createFromParcel(Parcel source) {
				// Used by the Parcelable machinery to rebuild a Builder from its parcelled Bundle.
				return new Builder(source);
			}

			@Override
			public Builder[] newArray(int size) {
				return new Builder[size];
			}
		};
	}

	/**
	 * Used by the checkbox listener to read the current request code through the weakly held
	 * fragment.
	 */
	private int getRequestCode() {
		return requestCode;
	}

	private Bundle getData() {
		return data;
	}

	/**
	 * isNeverAsk supplies the checkbox's initial state when the dialog is built, and
	 * onNeverAskChanged is called on each click with the new checked state.
	 */
	public interface NeverAskListener {
		void onNeverAskChanged(int requestCode, Bundle data, boolean neverAsk);

		boolean isNeverAsk(int requestCode, Bundle data);
	}
}
