package app.dialog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter of a picture grid. Each cell is a square image: a MediaStore thumbnail for content
 * URIs, or the picture itself for other paths.
 */
public abstract class BaseGridAdapter extends BaseAdapter {

    /** The picture at position, or null when it cannot be read. */
    public abstract GridItem getItemAt(int position);

    /** The path of the picture at position, or null. */
    public abstract String getItemPath(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        if (convertView == null) {
            int width = parent.getWidth() > 0 ? parent.getWidth() / 3 : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(new AbsListView.LayoutParams(width, width));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        GridItem item = getItemAt(position);
        view.setImageDrawable(null);
        if (item != null && item.path != null) {
            if (item.path.startsWith("content://")) {
                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(parent.getContext().getContentResolver(),
                        item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail != null) {
                    view.setImageBitmap(thumbnail);
                }
            } else if (!item.path.startsWith("http://") && !item.path.startsWith("https://")) {
                view.setImageURI(Uri.parse(item.path));
            }
        }
        return view;
    }
}
