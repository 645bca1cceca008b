package calendar2;

import com.quatefen.agenda.R;

/**
 * Keys for View.setTag(int, Object) and the tags that content views give their child views, all
 * taken from the app's id resources so that each stays unique.
 */
public final class TagKeys {

	public static final int textView = R.id.tag_text_view;
	public static final int editText = R.id.tag_edit_text;
	public static final int photoView = R.id.tag_photo_view;
	public static final int imageListener = R.id.tag_image_listener;
	public static final int contentView = R.id.tag_content_view;
	public static final int contentId = R.id.tag_content_id;
	public static final int errorText = R.id.tag_error_text;
	public static final int tagRowWidth = R.id.tag_row_width;
	public static final int scrollListener = R.id.tag_scroll_listener;
	public static final int textSizeTag = R.id.tag_text_size;
	public static final int textSizeKey = R.id.tag_text_size;
	public static final int minWidthTag = R.id.tag_min_width;
	public static final int minWidthKey = R.id.tag_min_width;
	public static final int minHeightTag = R.id.tag_min_height;
	public static final int minHeightKey = R.id.tag_min_height;
	public static final int SOURCE = R.id.tag_source;
	public static final int ITEM = R.id.tag_item;
	public static final int LISTENER = R.id.tag_listener;
	public static final int IMAGE_TAG = R.id.tag_image;
	public static final int IMAGE_LISTENER = R.id.tag_image_listener;
	public static final int imageSource = R.id.tag_image_source;
	public static final int imageKey = R.id.tag_image_key;
	public static final int TAG_WIDTH = R.id.tag_width;
	public static final int TAG_HEIGHT = R.id.tag_height;
	public static final int TAG_TEXT_SIZE = R.id.tag_scaled_text_size;
	public static final int TAG_SCALED = R.id.tag_scaled;
	public static final int TAG_PADDING = R.id.tag_padding;
	public static final int TAG_MARGINS = R.id.tag_margins;
	public static final int pager = R.id.pager;
	public static final int calendar = R.id.calendar;

	private TagKeys() {
	}
}
