/*
 * Lists the choices for the active theme, each with a checkbox that marks the one in use. The rows
 * are a fixed "unused" row, the built-in presets, the current theme calendar, and then purchased
 * and provisional theme, background and icon-set products. refresh2 builds the list on a
 * background task and swaps it into the adapter in the result callback. The loading and
 * reloadPending flags merge overlapping calls: a refresh requested during a load is deferred and
 * runs once after that load ends. getView reads the theme controller at draw time, so check marks
 * follow the active source on each redraw without a reload.
 */
package app.paging2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import agreement.ThemePresetLoader;
import app.dao.BaseModel;
import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.listing.SectionAdapter;
import app.theme.CalendarSource;
import app.theme.ThemeController;
import app.theme.ThemeInfo;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.db.InternalContract.PurchaseProduct;
import com.quatefen.open.db.InternalContract.ProvisionalPurchaseProduct;
import com.quatefen.sdk_db.QuatefenContract.Calendar;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import product.ThemeProductInfo;
import types2.ProductType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProductChoiceAdapter extends ListBaseAdapter<BaseModel> implements Refreshable, SectionAdapter, SectionIndexer {
	// 読み込み中FLAG
	private boolean loading = false;
	// 待機中FLAG
	private boolean reloadPending = false;

	public ProductChoiceAdapter(Context context) {
		super(context);
		// Loading starts as soon as the adapter exists, and the list stays empty until the first
		// load delivers its result.
		refresh2();
	}

	/**
	 * 再読み込みを開始します。
	 */
	@Override
	public void refresh2() {
		// During a load only a flag is set, so any number of calls made during one load lead to a
		// single extra load.
		if (isLoading()) {
			// 読み込み中につき待機中
			markReloadPending();
			return;
		}

		// 読み込み中
		markLoading();

		// Weak references let the task outlive the screen without keeping the context or adapter
		// alive. If the context is collected first, doInBackground returns null and a still-living
		// adapter is simply emptied.
		final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
		final WeakReference<ProductChoiceAdapter> adapterRef = new WeakReference<ProductChoiceAdapter>(this);
		new ParallelAsyncTask<Void, Void, List<BaseModel>>() {
			// The synthetic rows reuse PurchaseProduct with negative row ids as markers: -1 for
			// unused, -2 for presets and -3 for the theme calendar. The label goes in receiptData,
			// which getView shows first.
			private PurchaseProduct createProduct(long rowId, String productId, String receiptData) {
				PurchaseProduct product = new PurchaseProduct();
				product.rowId = rowId;
				product.productId = productId;
				product.receiptData = receiptData;
				return product;
			}
			@Override
			protected List<BaseModel> doInBackground(Void... voids) {
				Context context = contextRef.get();
				if (context == null) {
					// Expired
					return null;
				}
				List<BaseModel> result = new ArrayList<BaseModel>();
				// 未使用 (-1)
				result.add(createProduct(-1L, null, context.getString(R.string.unused)));
				// プリセットテーマ (-2)
				for (ThemeProductInfo theme : ThemePresetLoader.getInstance().getThemes()) {
					// Presets without a code are skipped; productId holds the code as a string,
					// which getView compares with the active preset's code.
					if (theme.productId != null) {
						result.add(createProduct(-2L, theme.productId,
								ThemePresetLoader.getInstance().getThemeDisplayName(theme)));
					}
				}
				// A theme calendar row appears only when the active source is a style source whose
				// theme has a calendar with a row id. That id, as a string, becomes the row's
				// productId.
				ThemeController themeController = ThemeManager.getInstance().getController();
				CalendarSource source = themeController == null ? null : themeController.getActiveSource();
				if (source instanceof ThemeStyleSource) {
					ThemeInfo themeInfo = ((ThemeStyleSource)source).getCalendarSource();
					Calendar calendar = themeInfo == null ? null : themeInfo.getCalendar();
					if (calendar != null) {
						Long rowId = calendar.rowId;
						if (rowId != null) {
							// テーマカレンダー (-3)
							result.add(createProduct(-3L, String.valueOf(rowId),
									calendar.name));
						}
					}
				}
				TypedCursor<PurchaseProduct> cursor = null;
				TypedCursor<ProvisionalPurchaseProduct> tmpCursor = null;
				try {
					TableDao<PurchaseProduct> dao = DaoManager.getDao(PurchaseProduct.class);
					// Both tables use the same filter and order: theme, background and icon-set
					// content with deleted=0, sorted by product_name. Purchased rows are added
					// before provisional ones.
					cursor = dao.queryTypedDefault(context,
							"content_type IN (?,?,?) AND deleted=?",
							SqlUtils.toStringArgs(ProductType.THEME.value(), ProductType.BG.value(),
									ProductType.BG_ICONSET.value(), 0), "product_name");
					result.addAll(cursor.toList());
					// Each cursor is closed as soon as it has been read. The finally block closes
					// one only if an exception left it open.
					if (!cursor.isClosed()) {
						cursor.close();
					}

					TableDao<ProvisionalPurchaseProduct> tmpDao = DaoManager.getDao(ProvisionalPurchaseProduct.class);
					tmpCursor = tmpDao.queryTypedDefault(context,
							"content_type IN (?,?,?) AND deleted=?",
							SqlUtils.toStringArgs(ProductType.THEME.value(), ProductType.BG.value(),
									ProductType.BG_ICONSET.value(), 0), "product_name");
					result.addAll(tmpCursor.toList());
					if (!tmpCursor.isClosed()) {
						tmpCursor.close();
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (tmpCursor != null && !tmpCursor.isClosed()) {
						tmpCursor.close();
					}
				}
				return result;
			}

			@Override
			protected void onResult(List<BaseModel> baseModels) {
				super.onResult(baseModels);
				ProductChoiceAdapter adapter = adapterRef.get();
				if (adapter != null) {
					// The list is replaced wholesale rather than merged. Afterwards the loading
					// flag is cleared and any reload requested meanwhile starts now.
					adapter.clear();
					if (baseModels != null) {
						adapter.addAll2(baseModels);
					}
					adapter.notifyDataSetChanged();

					adapter.clearLoading();
					if (adapter.isReloadPending()) {
						adapter.clearReloadPending();
						adapter.refresh2();
					}
				}
			}

			@Override
			protected void onPostExecute(List<BaseModel> baseModels) {
				super.onPostExecute(baseModels);
				ProductChoiceAdapter adapter = adapterRef.get();
				if (adapter != null) {
					adapter.clearLoading();
					if (adapter.isReloadPending()) {
						adapter.clearReloadPending();
						adapter.refresh2();
					}
				}
			}
		}.execute();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = null;
		View v = convertView;
		if (v == null) {
			view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
		} else {
			view = v;
		}
		TextView textView = SectionViews.findTextView(view);
		if (textView != null) {
			textView.setText(R.string.theme);
		}
		ContentViewBinder.scaleView(view);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView = null;
		View v = convertView;
		if (v == null) {
			rootView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
		} else {
			rootView = v;
		}

		// Items are either PurchaseProduct (synthetic and purchased rows) or
		// ProvisionalPurchaseProduct, and each is labelled and checked by its own rules.
		final BaseModel model = getItem(position);
		if (model instanceof PurchaseProduct) {
			final PurchaseProduct product = (PurchaseProduct) model;
			TextView textView = (TextView) rootView.findViewById(R.id.name);
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
				// Label order: receiptData, then packageName, then productId; blank if all are
				// empty.
				String text = "";
				if (!TextUtils.isEmpty(product.receiptData)) {
					text = product.receiptData;
				} else if (!TextUtils.isEmpty(product.packageName)) {
					text = product.packageName;
				} else if (!TextUtils.isEmpty(product.productId)) {
					text = product.productId;
				}
				textView.setText(text);
			}
			CheckBox checkBox = (JCheckBox) rootView.findViewById(R.id.check);
			if (checkBox != null) {
				checkBox.setVisibility(View.VISIBLE);
				ThemeController controller = ThemeManager.getInstance().getController();
				CalendarSource source = controller == null ? null : controller.getActiveSource();
				// Checked state follows the active source. Preset: the code equals productId. Style:
				// the product id matches, or this is the -3 row while a calendar is set. Any other
				// source: only the -1 "unused" row.
				if (source instanceof ThemeStyleSource && ((ThemeStyleSource) source).getCalendarSource() instanceof ThemeProductInfo) {
					ThemeProductInfo preset = (ThemeProductInfo) ((ThemeStyleSource) source).getCalendarSource();
					String value = preset == null ? null : preset.productId;
					checkBox.setChecked(value != null && value.equals(product.productId));
				} else if (source instanceof ThemeStyleSource) {
					ThemeInfo theme = ((ThemeStyleSource) source).getCalendarSource();
					String productId = theme == null ? null : theme.getProductId();
					Calendar calendar = theme == null ? null : theme.getCalendar();
					checkBox.setChecked(CompareUtils.equalsOrBothEmpty(productId, product.productId)
						|| (calendar != null && product.rowId.longValue() == -3L));
				} else {
					checkBox.setChecked(product.rowId.longValue() == -1L);
				}
			}
		} else if (model instanceof ProvisionalPurchaseProduct) {
			final ProvisionalPurchaseProduct provisionalProduct = (ProvisionalPurchaseProduct) model;
			TextView textView = (TextView) rootView.findViewById(R.id.name);
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
				String text = "";
				// Provisional label: orderId, else productId, else blank.
				if (!TextUtils.isEmpty(provisionalProduct.orderId)) {
					text = provisionalProduct.orderId;
				} else if (!TextUtils.isEmpty(provisionalProduct.productId)) {
					text = provisionalProduct.productId;
				}
				textView.setText(text);
			}
			CheckBox checkBox = (JCheckBox) rootView.findViewById(R.id.check);
			if (checkBox != null) {
				checkBox.setVisibility(View.VISIBLE);
				ThemeController controller = ThemeManager.getInstance().getController();
				CalendarSource source = controller == null ? null : controller.getActiveSource();
				// Provisional rows are checked only under a style source whose product id matches
				// theirs. Under any other source they stay unchecked.
				if (source instanceof ThemeStyleSource) {
					ThemeInfo theme = ((ThemeStyleSource) source).getCalendarSource();
					String productId = theme == null ? null : theme.getProductId();
					checkBox.setChecked(CompareUtils.equalsOrBothEmpty(productId, provisionalProduct.productId));
				} else {
					checkBox.setChecked(false);
				}
			}
		} else {
			// An item of any other type leaves the row as it was inflated or recycled, with no
			// label or check update.
			if (BuildConfigReader.debug) {
				Log.e(getClass().getSimpleName(), "Invalid item object : " + model.getClass().getName());
			}
		}

		ContentViewBinder.scaleView(rootView);
		return rootView;
	}

	private void clearReloadPending() {
		reloadPending = false;
	}

	private void clearLoading() {
		loading = false;
	}

	private void markReloadPending() {
		reloadPending = true;
	}

	private boolean isReloadPending() {
		return reloadPending;
	}

	private boolean isLoading() {
		return loading;
	}

	private void markLoading() {
		loading = true;
	}

	// =========================================================
	// implements Adapter
	// =========================================================

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever a reload changes the order.
		return position;
	}

	// =========================================================
	// implements SectionIndexer
	// =========================================================

	@Override
	public int getPositionForSection(int sectionIndex) {
		// セクションなし
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// セクションなし
		return 0;
	}

	@Override
	public Object[] getSections() {
		// The adapter itself is the one section object, which matches both position and section
		// lookups returning 0.
		return new Object[] {this};
	}

	// =========================================================
	// implements SectionAdapter
	// =========================================================

	@Override
	public boolean isEnabledAt(int position) {
		return true;
	}

	@Override
	public SectionAdapter.ItemKind getItemKind(int position) {
		// Every row, including the unused and preset rows, is reported as an enabled CAPTION item.
		return SectionAdapter.ItemKind.CAPTION;
	}

	@Override
	public long getHeaderId(int position) {
		// Every position returns the same id, so the whole list shares one header.
		return this.hashCode();
	}
}
