/*
 * Supplies the scaling visitor used by ContentViewBinder. The visitor keeps every exclusion of the
 * base visitor, additionally leaves JToolbarButton views unscaled, and hands out ContentViewBinder
 * instances as its measurer.
 */
package agreement;

import android.view.View;

import app.astro.DimensionConverter;
import app.astro.ViewScalerFactory;

import com.quatefen.open.widget.JToolbarButton;

/**
 * サイズ調整ファクトリ
 */
public class ToolbarViewFactory extends ViewScalerFactory {
	/**
	 * コンストラクタ
	 */
	public ToolbarViewFactory() {
	}

	@Override
	public ScalingVisitorContract createVisitor(DimensionConverter dc, boolean savePaddings) {
		return new ToolbarAwareHolder(dc, savePaddings);
	}

	/**
	 * ツールバーボタンをサイズ調整の対象外とするビジター
	 */
	protected class ToolbarAwareHolder extends ScalingVisitor {
		public ToolbarAwareHolder(DimensionConverter dc, boolean savePaddings) {
			super(dc, savePaddings);
		}

		@Override
		protected boolean shouldScale(View view) {
			// The base rules are checked first, so this override can only narrow the set of scaled
			// views, never widen it.
			if(!super.shouldScale(view)) {
				return false;
			}
			if(view instanceof JToolbarButton) {
				// ツールバーボタンはサイズ調整しない
				return false;
			}
			return true;
		}

		@Override
		protected ContentViewBinder createMeasurer() {
			return new ContentViewBinder();
		}
	}
}
