/*
 * Builds and styles list section headers. It inflates the header layout, computes its background
 * and text colors from the active theme, and toggles which child views show for a given section
 * kind. computeColors reads the theme's palette and optional section transparency, and applyColors
 * writes the result onto the header's background and title. Helpers also collapse a view's height
 * and switch an adapter inside a CompositeAdapter.
 */
package agreement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatefen.agenda.R;

import app.listing.CompositeAdapter;
import app.astro.CalendarColors;
import app.listing.SectionAdapter.ItemKind;
import spec.CalendarOptions;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.util.TzDateTime;

public class SectionViews {

	//
	// セクションヘッダのスタイル指定
	//

	public static void applySectionColors(final View view, final int code, final boolean weekCaption) {
		// Colors are computed fresh from the current theme on each call.
		applyColors(view, computeColors(code, weekCaption));
	}

	public static void applyColors(final View view, final SectionColors colors) {
		// The view must contain a section_title TextView, and both color fields are unboxed here;
		// computeColors always fills both.
		TextView title = (TextView) view.findViewById(R.id.section_title);

		view.setBackgroundColor(colors.backgroundColor);
		title.setTextColor(colors.textColor);
	}

	//
	// セクションヘッダの生成
	//

	public static View inflateSectionById(final LayoutInflater inflater, final int id) {
		return inflateSection(inflater, null, id, null);
	}

	private static View inflateSection(final LayoutInflater inflater, final String captionValue, final Integer captionId, final View.OnClickListener optionClick) {
		// Inflated without a parent, so layout params come from whatever later attaches the view.
		View section = inflater.inflate(getLayoutResId(), null, false);

		TextView captionView = (TextView) section.findViewById(R.id.section_title);
		if (captionView != null) {
			// A resource caption also tags the view with its resource id; a plain string caption
			// sets no tag.
			if (captionId != null) {
				captionView.setText(captionId);
				captionView.setTag(R.id.vtag_string_resource_id, captionId);
			} else {
				captionView.setText(captionValue);
			}
		}

		// The option icon shows only when a listener is given; inflateSectionById passes none, so
		// it stays hidden there.
		ImageView optionView = (ImageView) section.findViewById(R.id.option);
		if (optionView != null) {
			if (optionClick != null) {
				optionView.setOnClickListener(optionClick);
				optionView.setVisibility(View.VISIBLE);
			} else {
				optionView.setVisibility(View.GONE);
			}
		}
		return section;
	}

	public static int getLayoutResId() {
		return R.layout.item_adapter_section;
	}

	//
	// セクションビューからの文字オブジェクト取得
	//

	public static TextView findTextView(final View target) {
		// Depth-first search returning the target itself if it is a TextView, otherwise the first
		// TextView found in child order, or null.
		if (target instanceof TextView) {
			return (TextView) target;
		} else if (target instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) target;
			for (int i = 0, l = group.getChildCount(); i < l; i++) {
				TextView view = findTextView(group.getChildAt(i));
				if (view != null) {
					return view;
				}
			}
		}
		return null;
	}

	//
	// スタイルの取得
	//

	public static SectionColors computeColors(final int day, final boolean weekCaption) {
		SectionColors colors = new SectionColors();

		ThemeController controller = ThemeManager.getInstance().getController();
		// Opaque by default; only a ThemeStyleSource with a non-null sectionTransparency changes
		// it.
		int alpha = 0xff;
		if (controller.hasActiveSource() && controller.getActiveSource() instanceof ThemeStyleSource) {
			CalendarOptions op = ((ThemeStyleSource)controller.getActiveSource()).getProperties();
			if (op != null && op.sectionTransparency != null) {
				// Maps a 0–100 percentage to 0–255: 50 gives round(127.5) = 128, and 100 gives
				// 255. The modulo keeps the result within a byte.
				alpha = Math.round(op.sectionTransparency * 255f / 100f) % 0x100;
			}
		}
		CalendarColors myColorTable = controller.getPalette();
		CalendarColorSet myColorSet = myColorTable.getColorSet();

		// Week headers ignore day and use the week-header background with the week text color at
		// index 0.
		if (weekCaption) {
			// 週ヘッダのスタイル
			colors.backgroundColor = CalendarColors.withAlpha(myColorSet.week_header_back_color_red, alpha);
			colors.textColor = myColorTable.getSectionWeekTextColor(0);
		} else {
			// 日ヘッダのスタイル
			TzDateTime os = new TzDateTime();
			// day is turned into a date to find its weekday. If the theme changed that weekday's
			// cell color, the header takes that weekday's colors; otherwise it uses the general
			// section colors.
			os.setTimeOfDay(day);
			if (myColorSet.isCellColorChanged(os.weekday + 1 - 1)) {
				colors.backgroundColor = CalendarColors.withAlpha(
						myColorSet.weekHeaderBackColorAt(os.weekday), alpha);
				colors.textColor = myColorTable.getSectionWeekTextColor(os.weekday);
			} else {
				colors.backgroundColor = CalendarColors.withAlpha(
						myColorTable.getSectionBackColor(), alpha);
				colors.textColor = myColorTable.getSectionTextColor();
			}
		}

		return colors;
	}

	public static void applySectionType(View view, ItemKind type) {
	    // Returns early for a null view, or when the tag shows this kind was already applied, so
	    // rebinding a recycled view skips all lookups.
	    if (view == null) {
	        return;
        }
        if (type.equals(view.getTag(R.id.vtag_section_type))) {
	        return;
        }
		View section = view.findViewById(R.id.section);
		TextView captionView = (TextView) view.findViewById(R.id.section_title);
		TextView noteView = (TextView) view.findViewById(R.id.section_note);
		TextView moonAgeView = (TextView) view.findViewById(R.id.moon_age);
		ImageView moonView = (ImageView) view.findViewById(R.id.moon);
		View switcher = view.findViewById(R.id.switcher);
		View option = view.findViewById(R.id.option);
		View separator = view.findViewById(R.id.section_mark_container);
		// Each case sets every optional child it knows about; children absent from the layout are
		// skipped.
		switch (type) {
		case CAPTION:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (captionView != null) {
				captionView.setVisibility(View.VISIBLE);
			}
			if (noteView != null) {
				noteView.setVisibility(View.GONE);
			}
			if (moonView != null) {
				moonView.setVisibility(View.GONE);
			}
			if (moonAgeView != null) {
				moonAgeView.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
			break;
		// Only this kind shows the note, moon, moon age and separator.
		case CAPTION_AND_NOTE:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (captionView != null) {
				captionView.setVisibility(View.VISIBLE);
			}
			if (moonView != null) {
				moonView.setVisibility(View.VISIBLE);
			}
			if (moonAgeView != null) {
				moonAgeView.setVisibility(View.VISIBLE);
			}
			if (noteView != null) {
				noteView.setVisibility(View.VISIBLE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
			break;
		case CAPTION_AND_OPTION:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (captionView != null) {
				captionView.setVisibility(View.VISIBLE);
			}
			if (noteView != null) {
				noteView.setVisibility(View.GONE);
			}
			if (moonView != null) {
				moonView.setVisibility(View.GONE);
			}
			if (moonAgeView != null) {
				moonAgeView.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.VISIBLE);
			}
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
			break;
		case SWITCHER:
			if (section != null) {
				section.setVisibility(View.GONE);
			}
			if (captionView != null) {
				captionView.setVisibility(View.GONE);
			}
			if (noteView != null) {
				noteView.setVisibility(View.GONE);
			}
			if (moonView != null) {
				moonView.setVisibility(View.GONE);
			}
			if (moonAgeView != null) {
				moonAgeView.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.VISIBLE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
			break;
		// CUSTOM changes no visibility, but it is still recorded in the tag below.
		case CUSTOM:
			break;
		default:
			throw new IllegalArgumentException(String.format("Unimplemented section type. [%s]", type.name()));
		}
        // Recorded after the switch, so a kind that threw leaves the previous tag unchanged.
        view.setTag(R.id.vtag_section_type, type);
	}

	//
	// POJOs
	//

	public static class SectionColors {

		/**
		 * Both stay null until computeColors fills them.
		 */
		public Integer backgroundColor;
		public Integer textColor;

	}

    /**
     * ビューの高さを設定する。
     * @param view 対象ビュー
     * @param wrapContent {@code false}の場合ビューの高さを最小にする
     */
    public static void setWrapContentHeight(View view, boolean wrapContent) {
        if (view == null) {
            return;
        }
        // A collapsed view gets a height of 1 pixel, not 0.
        int height = wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : 1;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view without layout params gets new ones with match-parent width. Otherwise the params
        // are reassigned only when the height actually changes, which avoids a needless layout
        // request.
        if (layoutParams == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else if (layoutParams.height != height) {
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * 複合アダプタにアダプタをバインドする。常に{@code false}を返す。
     */
    public static boolean refreshAdapter(final CompositeAdapter compositer, final ListAdapter adapter, final boolean changed) {
		if (compositer == null) {
			return false;
		}
		// changed is passed as the enabled flag for this adapter in the composite.
		compositer.setAdapterEnabled(adapter, changed);

        return false;
    }
}
