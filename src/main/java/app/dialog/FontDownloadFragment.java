/*
 * Shows a list of preset fonts fetched through a calendar API client and downloads the font a user
 * taps into app storage. onCreateView restores a saved list of JSON-encoded fonts, attaches the
 * adapter and builds the selection listener. onViewCreated then either shows the restored list or
 * loads it in the background. A tap goes through onItemClick to the listener, whose background
 * task copies the existing files to .old, downloads the main and number fonts into cache temp
 * files, writes the metadata JSON and copies the fonts into place. It deletes the .old copies on
 * success and puts them back on failure, then shows a result dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.model.Font;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.download.MultiAccountDownloader;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.paging.PagingIterator;
import app.theme.FontManager;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.StringUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import json.JsonConverter;
import http.HttpTransportFactory;

public class FontDownloadFragment extends BaseFragment implements
		View.OnClickListener, ListView.OnItemClickListener,
		JAlertDialogFragment.ClickListener {

	private static final String TAG = FontDownloadFragment.class.getSimpleName();
	// 引数(フォント一覧)
	private final static String ARG_FONTS_LIST = "arg_fonts_list";

	private ListView listView;
	/**
	 * Stays null until onCreateView sets it, and onItemClick forwards taps to it only when it is
	 * non-null.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = null;
	/**
	 * Holds the fonts on screen. It is filled from saved state in onCreateView or by loadFontList,
	 * and written back as JSON strings in onSaveInstanceState.
	 */
	private ArrayList<Font> fonts;
	private FontListAdapter adapter;
	/**
	 * Last position passed to selectItem, starting as INVALID_POSITION.
	 */
	private int selectedPosition = AdapterView.INVALID_POSITION;

	/**
	 * onItemSelectedリスナを生成する.
	 */
	private AdapterView.OnItemSelectedListener createItemSelectedListener() {
		// Weak references keep the listener from holding the activity and fragment alive;
		// onItemSelected returns early if either has been collected.
		final WeakReference<FragmentActivity> refActivity = new WeakReference<FragmentActivity>(getActivity());
		final WeakReference<Fragment> refFragment = new WeakReference<Fragment>(this);
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				final FragmentActivity activity = refActivity.get();
				final Fragment fragment = refFragment.get();
				if (activity == null || fragment == null) {
					return;
				}

				// The font comes from FontListAdapter.getItem for the tapped row.
				final Font font = (Font) parent.getItemAtPosition(position);

				// 既存のフォントファイルを .old に退避してからダウンロードし、失敗時は退避したファイルを復帰させる
				new DialogAsyncTask<Void, Void, Boolean>(activity, fragment) {
					// Backs up the three target files: the main font, the
					// number font and the metadata JSON. It returns false as soon as one existing
					// file cannot be copied, and a missing file counts as ready.
					private boolean backupFiles(Font font) {
						// Every helper below picks the root the same way, external files dir when
						// ExifConfig.enabled and internal files dir otherwise, so backup, save,
						// restore and cleanup all use the same paths.
						File rootDir = ExifConfig.enabled ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
						File fontDir = new File(rootDir, "quatefen/font/res/" + font.id + "/");

						Uri uri = Uri.parse(getFontUri(font));
						List<String> paths = uri.getPathSegments();

						// Files are stored under rootDir/quatefen/font/res/<id>/. The name is the
						// last path segment of the URI. For example, id "abc" and a URI ending
						// "/x.ttf" give res/abc/x.ttf. The number font goes under number/, and the
						// metadata is res/abc/abc.ja.json when the language is "ja".
						String fontPath = fontDir + "/" + paths.get(paths.size() - 1);
						// A missing file is not backed up and counts as success, so a first-time
						// download gets past this step.
						if (!backupFile(fontPath)) {
							return false;
						}

						// getFontUri returns null when font.number is null or has neither a ttf
						// nor an otf URI, and in that case the number font is skipped.
						String numberUri = getFontUri(font.number);
						if (!TextUtils.isEmpty(numberUri)) {
							uri = Uri.parse(numberUri);
							paths = uri.getPathSegments();

							fontPath = fontDir + "/number/" + paths.get(paths.size() - 1);
							if (!backupFile(fontPath)) {
								return false;
							}
						}

						// The metadata name depends on the default locale's language, so each
						// language keeps its own JSON file for the same font.
						fontPath = fontDir + "/" + font.id + "." + Locale.getDefault().getLanguage() + ".json";
						if (!backupFile(fontPath)) {
							return false;
						}

						return true;
					}

					// Called only after saveFonts succeeds. It removes the .old copies at the same
					// paths backupFiles built, and File.delete simply returns false when a copy
					// was never made.
					private void deleteOldFiles(Font font) {
						File rootDir = ExifConfig.enabled ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
						File fontDir = new File(rootDir, "quatefen/font/res/" + font.id + "/");

						Uri uri = Uri.parse(getFontUri(font));
						List<String> paths = uri.getPathSegments();

						String fontPath = fontDir + "/" + paths.get(paths.size() - 1) + ".old";
						File oldFile = new File(fontPath);
						oldFile.delete();

						String numberUri = getFontUri(font.number);
						if (!TextUtils.isEmpty(numberUri)) {
							uri = Uri.parse(numberUri);
							paths = uri.getPathSegments();

							fontPath = fontDir + "/number/" + paths.get(paths.size() - 1) + ".old";
							oldFile = new File(fontPath);
							oldFile.delete();
						}

						fontPath = fontDir + "/" + font.id + "." + Locale.getDefault().getLanguage() + ".json.old";
						oldFile = new File(fontPath);
						oldFile.delete();
					}

					// Copies instead of moving, so the current file stays usable while the
					// download runs.
					private boolean backupFile(String fontPath) {
						File file = new File(fontPath);
						if(file.exists()) {
							File old = new File(fontPath + ".old");

							return FileUtil.copyFile(file, old);
						}

						return true;
					}

					// When .old is absent, either backupFiles saw no file at this path or it
					// stopped before reaching it. Any file here now is then deleted.
					private void restoreFile(String fontPath, String oldPath) {
						File old = new File(oldPath);

						// 古いファイルを復帰させる、古いファイルが無いときは削除する
						if (old.exists()) {
							File file = new File(fontPath);
							old.renameTo(file);
						} else {
							File file = new File(fontPath);

							if (file.exists()) {
								file.delete();
							}
						}
					}

					// The destination name is the last path segment of result.url, so a URL ending
					// "/fonts/a.otf" saved into res/abc/ becomes res/abc/a.otf.
					private boolean saveFetchedFile(FetchResult result, File dir) {
						Uri uri = Uri.parse(result.url);
						List<String> segments = uri.getPathSegments();
						String fileName = segments.get(segments.size() - 1);
						String fontPath = dir + "/" + fileName;
						File destFile = new File(fontPath);
						return FileUtil.copyFile(result.tempFile, destFile);
					}

					// Steps run in this order: main font, optional number font, metadata, then
					// copying fonts into place. Any false return makes onPostExecute call
					// restoreFiles.
					private boolean downloadFont(MultiAccountDownloader downloader, Font font) throws IOException {
						// Temp files go into the cache dir and are deleted in the finally block on
						// every exit path, including exceptions.
						File tmp = File.createTempFile("fontdownload_", "_download", getActivity().getCacheDir());
						File tmpNumber = null;
						try {
							String uri = getFontUri(font);
							String numberUri = getFontUri(font.number);

							FetchResult result = downloader.download(getActivity(), uri, tmp);
							if (result == null || result.tempFile == null) {
								return false;
							}

							FetchResult resultNumber = null;
							// The number font is fetched only when its URI is non-empty and
							// differs from the main URI; otherwise resultNumber stays null and
							// saveFonts writes only the main file.
							if (!TextUtils.isEmpty(numberUri) && !uri.equals(numberUri)) {
								tmpNumber = File.createTempFile("fontdownload_", "_download", getActivity().getCacheDir());
								resultNumber = downloader.download(getActivity(), numberUri, tmpNumber);

								if (resultNumber == null || resultNumber.tempFile == null) {
									return false;
								}
							}

							// Metadata is written before the fonts are copied, so a later copy
							// failure leaves new JSON in place until restoreFiles puts back the
							// .old version.
							if (!saveMetaData(font)) {
								return false;
							}

							boolean saved = saveFonts(result, resultNumber);

							// On failure the .old copies are kept so restoreFiles can put them
							// back.
							if (saved) {
								deleteOldFiles(font);
							}

							return saved;
						} finally {
							tmp.delete();
							if (tmpNumber != null) {
								tmpNumber.delete();
							}
						}
					}

					// Mirrors backupFiles path for path: main font, number/ font when a number URI
					// exists, and the language-specific JSON.
					private void restoreFiles(Font font) {
						File rootDir = ExifConfig.enabled ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
						File fontDir = new File(rootDir, "quatefen/font/res/" + font.id + "/");

						Uri uri = Uri.parse(getFontUri(font));
						List<String> paths = uri.getPathSegments();

						String fontPath = fontDir + "/" + paths.get(paths.size() - 1);
						restoreFile(fontPath, fontPath + ".old");

						String numberUri = getFontUri(font.number);
						if (!TextUtils.isEmpty(numberUri)) {
							uri = Uri.parse(numberUri);
							paths = uri.getPathSegments();

							fontPath = fontDir + "/number/" + paths.get(paths.size() - 1);
							restoreFile(fontPath, fontPath + ".old");
						}

						fontPath = fontDir + "/" + font.id + "." + Locale.getDefault().getLanguage() + ".json";
						restoreFile(fontPath, fontPath + ".old");
					}

					// Serializes the whole Font with StringUtils.toJsonString and overwrites
					// res/<id>/<id>.<lang>.json. It returns false when the file is not a writable
					// regular file or an IOException occurs.
					private boolean saveMetaData(Font font) {
						String jsonString = StringUtils.toJsonString(font);

						// JSONをファイルに保存する
						Locale locale = Locale.getDefault();
						File rootDir = ExifConfig.enabled ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
						File dir = new File(rootDir, "quatefen/font/res/" + font.id + "/");

						final String lang = locale.getLanguage();
						final String fileName = font.id + "." + lang + ".json";

						File file = new File(dir + "/" + fileName);
						try {
							if (!file.exists()) {
								// Creates res/<id>/ first, since the file cannot be created
								// without its parent on a first download.
								file.getParentFile().mkdirs();
								file.createNewFile();
							}

							if (file.isFile() && file.canWrite()) {
								PrintWriter pw = new PrintWriter(new BufferedWriter(
										new FileWriter(file)));
								pw.write(jsonString);
								pw.close();
							} else {
								return false;
							}

						} catch (IOException e) {
							if (BuildConfigReader.DEBUG) {
								Log.e(TAG, "failed to save font metaData", e);
							}
							return false;
						}

						return true;
					}

					private boolean saveFonts(FetchResult result, FetchResult resultNumber) {
						File rootDir = ExifConfig.enabled ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
						// font here is the final local captured from onItemSelected, not a
						// parameter of this method.
						File fontDir = new File(rootDir, "quatefen/font/res/" + font.id + "/");

						boolean success = false;

						if (result != null && result.tempFile != null) {
							success = saveFetchedFile(result, fontDir);
						}

						// The number font is copied only after the main font succeeded. A missing
						// main result leaves success false, so nothing is written.
						if (success && resultNumber != null && resultNumber.tempFile != null) {
							File numberDir = new File(fontDir, "number/");
							success = saveFetchedFile(resultNumber, numberDir);
						}

						return success;
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						// These getters belong to DialogAsyncTask and return null once the
						// activity or fragment is gone.
						if (getActivity() == null || getFragment() == null) {
							return false;
						}

						try {
							// Each download builds a fresh credential store and downloader.
							CooperationCredentialStore credentialStore = new CooperationCredentialStore(getActivity(), HttpTransportFactory.create(), new JsonConverter());
							MultiAccountDownloader downloader = new MultiAccountDownloader(getActivity(), credentialStore);

							// If backup fails no download is attempted. The false result still
							// reaches restoreFiles, which puts back any .old copies already made.
							if (backupFiles(font)) {
								return downloadFont(downloader, font);
							}
						} catch (Exception e) {
							if (BuildConfigReader.DEBUG) {
								Log.e(TAG, "failed to Download and Save font file", e);
							}
						}

						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (getActivity() == null || getFragment() == null) {
							return;
						}

						if (result != null && result) {
							FontManager mgr = FontManager.getInstance();
							// FontManager is re-initialized so the new files are read, and a
							// FULL_REFRESH intent is broadcast to the agenda.
							mgr.init(getActivity(), null);
							QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));

							// ダウンロードが完了しました　ダイアログ表示
							JAlertDialogFragment.Builder info = new JAlertDialogFragment.Builder()
									.setTitle(R.string.font_download)
									.setPositiveButton(R.string.ok);

							String message = getActivity().getString(R.string.font_downloads__succeed_download_font, font.name);
							info.setMessage(message);

							// Request ids 257 (success) and 258 (failure) have no case in
							// onDialogClick, so their buttons only close the alert.
							JAlertDialogFragment earlyAlert = JAlertDialogFragment.newInstance(getFragment(), 257, info);
							DialogHelper.showDialog(getActivity(), earlyAlert);

						} else {
							// Runs for every failure path, including a failed backup or a missing
							// activity in doInBackground.
							restoreFiles(font);

							JAlertDialogFragment.Builder error = new JAlertDialogFragment.Builder()
									.setTitle(R.string.error)
									.setMessage(R.string.error_download_explanation)
									.setPositiveButton(R.string.ok);
							JAlertDialogFragment earlyAlert = JAlertDialogFragment.newInstance(getFragment(), 258, error);
							DialogHelper.showDialog(getActivity(), earlyAlert);
						}
					}

				}.execute(new Void[0]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
	}

	/**
	 * Prefers the ttf URI and falls back to otf. It returns null when the font or its uris is
	 * null, or both are empty. The same URI drives list filtering, backup paths and the download.
	 */
	private String getFontUri(Font font) {
		if (font != null && font.uris != null) {
			if (!TextUtils.isEmpty(font.uris.ttf)) {
				return font.uris.ttf;
			}
			if (!TextUtils.isEmpty(font.uris.otf)) {
				return font.uris.otf;
			}
		}
		return null;
	}

	/**
	 * 新しい {@code FontDownloadFragment} を取得する.
	 */
	public static FontDownloadFragment newInstance(Fragment target) {
		Bundle args = new Bundle();
		FontDownloadFragment fragment = new FontDownloadFragment();
		fragment.setTargetFragment(target, 0);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * フォント一覧を非同期に読み込む
	 */
	private void loadFontList() {
		// Loads every page of preset fonts, keeps those with a downloadable URI and sorts them. A
		// null result shows an error dialog.
		new DialogAsyncTask<Void, Void, ArrayList<Font>>(getActivity(), this) {
			@Override
			protected ArrayList<Font> doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}

				CalendarApiClient plannerClient = null;

				try {
					CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
					TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, credentialStore);
					plannerClient = new CalendarApiClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

					// The fetcher is closed in the inner finally, and the client session is
					// cleared in the outer one whether or not loading succeeded.
					CalendarApiClient.PagedFetcher<Font> fontList = plannerClient.listPresetFonts(Locale.getDefault(), 200);
					try {
						ArrayList<Font> fonts = new ArrayList<Font>();

						while (fontList.hasNext()) {
							Font font = fontList.next();
							// Fonts with no ttf or otf URI are dropped, so the download task never
							// parses a null font URI.
							if (!TextUtils.isEmpty(getFontUri(font))) {
								fonts.add(font);
							}
						}

						// Fonts without an order come first, sorted by name, and fonts with an
						// order follow in ascending order. For example, A (no order), B (order 2)
						// and C (order 1) sort to A, C, B.
						Collections.sort(fonts, new Comparator<Font>() {

							@Override
							public int compare(Font font, Font font2) {
								if (font.order != null && font2.order == null) {
									return 1;
								} else if (font.order == null && font2.order != null) {
									return -1;
								} else if (font.order == null && font2.order == null) {
									return font.name.compareTo(font2.name);
								}

								return (font.order.intValue() - font2.order.intValue());
							}

						});

						return fonts;
					} finally {
						fontList.close();
					}
				} catch (IOException e) {
					if (BuildConfigReader.DEBUG) {
						Log.e(TAG, "Failed to query Preset Font List.", e);
					}
				} finally {
					// Errors while clearing the session are ignored so they cannot hide the list
					// result.
					if (plannerClient != null) {
						try {
							plannerClient.clearSession();
						} catch (IOException e) {
						}
					}
				}
				// Reached on IOException, and a null result makes onPostExecute show the list
				// error dialog.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<Font> fonts) {
				super.onPostExecute(fonts);
				if (fonts != null) {
					FontDownloadFragment.this.fonts = fonts;
					adapter.setFonts(fonts);
				} else {
					// フォントの一覧取得に失敗しました　ダイアログ表示
					JAlertDialogFragment.Builder info = new JAlertDialogFragment.Builder()
							.setTitle(R.string.error)
							.setMessage(R.string.font_downloads__failed_get_font_list)
							.setPositiveButton(R.string.ok);

					// Request id 259 is the only one onDialogClick handles; pressing OK there also
					// closes this fragment's dialog.
					JAlertDialogFragment earlyAlert = JAlertDialogFragment.newInstance(getFragment(), 259, info);
					DialogHelper.showDialog(getActivity(), earlyAlert);
				}
			}

		}.execute(new Void[0]);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fonts != null) {
			ArrayList<String> fontNames = new ArrayList<String>();
			for (Font font : fonts) {
				fontNames.add(StringUtils.toJsonString(font));
			}
			outState.putStringArrayList(ARG_FONTS_LIST, fontNames);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onViewCreated runs after onCreateView, so a list restored there skips the network, while
		// a null or empty list triggers a reload.
		if (fonts == null || fonts.isEmpty()) {
			// 一覧データの読み込み
			loadFontList();
		} else {
			adapter.setFonts(fonts);
		}
	}

	/**
	 * 選択されたアイテムに対して選択状態を設定する.
	 */
	public void selectItem(int position) {
		// Marks the row checked in the ListView and remembers the position.
		listView.setItemChecked(position, true);
		selectedPosition = position;
	}

	@Override
	public void onClick(View view) {
		// A null view maps to -1, which matches neither button id, so nothing happens.
		int viewId = view == null ? -1 : view.getId();
		// OK and Cancel behave the same way and dismiss the dialog.
		if (viewId == R.id.ok) {
			getTargetFragment();
			onDismiss(getDialog());
		} else if (viewId == R.id.cancel) {
			getTargetFragment(); //ダイアログを閉じる
			onDismiss(getDialog());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The download starts straight from the tap; there is no separate confirm step before the
		// selection listener runs.
		selectItem(position);
		if (itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_font_download_list, container, false);
		v.findViewById(R.id.ok).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);

		// リストビューのセットアップ
		listView = (ListView)v.findViewById(R.id.list);
		listView.getLayoutParams();

		// 各種パラメータの取得
		Bundle arg = savedInstanceState;
		// savedInstanceState is null on first creation, so restoring happens only after a
		// configuration change or process restore.
		if (arg != null) {
			// フォント一覧の復元
			ArrayList<String> fontNames = !arg.containsKey(ARG_FONTS_LIST) ? null : arg.getStringArrayList(ARG_FONTS_LIST);
			if (fontNames != null) {
				fonts = new ArrayList<Font>();
				for (String fontName : fontNames) {
					fonts.add(StringUtils.fromJson(fontName, Font.class));
				}
			}
		}

		// アダプターの設定
		adapter = new FontListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The listener is built here because it captures getActivity(), which is available once
		// the view is being created.
		setItemSelectedListener(createItemSelectedListener());

		// タイトルの設定
		ContentViewBinder.setHeaderTitle(v, getResources().getString(R.string.font_download));
		return v;

	}

	/**
	 * onItemSelectedListenerの設定.
	 */
	private void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void onDialogClick(int requestId, Bundle args, DialogInterface dialog, int which) {
		switch (requestId) {
		case 259:
			onDismiss(getDialog());
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps its own list, separate from the fragment's fonts field, and serves getItem and
	 * getCount from it.
	 */
	public class FontListAdapter extends ListBaseAdapter<Font> {

		private final Context context;
		private LayoutInflater inflater;
		private List<Font> fonts;

		public FontListAdapter(Context context) {
			super(context);
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			fonts = new ArrayList<Font>();
		}

		/**
		 * Clears and copies the elements, so later changes to the passed list do not show until
		 * setFonts is called again.
		 */
		public void setFonts(List<Font> list) {
			fonts.clear();
			fonts.addAll(list);
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A recycled view is reused only when it carries a ViewHolder tag; otherwise a new row
			// is inflated and tagged.
			if (v != null && v.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
				holder = (ViewHolder)v.getTag(R.id.vtag_view_holder);
			} else {
				v = getInflater().inflate(R.layout.item_font_download, null, false);
				holder = new ViewHolder();
				holder.nameView = (TextView)v.findViewById(R.id.name);
				holder.sampleView = (FitImageView) v.findViewById(R.id.sample);
				v.setTag(R.id.vtag_view_holder, holder);
			}

			final Font item = getItem(position);

			holder.nameView.setText(item.name);
			// An empty sample hides the image and clears it, so a recycled row does not keep the
			// previous font's picture.
			if (!TextUtils.isEmpty(item.sample)) {
				holder.sampleView.setVisibility(View.VISIBLE);
				holder.sampleView.setImageURI(Uri.parse(item.sample));
			} else {
				holder.sampleView.setVisibility(View.GONE);
				holder.sampleView.clearImage();
			}
			ContentViewBinder.scaleView(v);
			return v;
		}


		private class ViewHolder {
			public TextView nameView;
			public FitImageView sampleView;
		}

		@Override
		public Font getItem(int location) {
			return fonts.get(location);
		}

		@Override
		public int getCount() {
			return fonts.size();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids passed to onItemClick carry no meaning; callers use
			// position.
			return 0;
		}

	}

}
