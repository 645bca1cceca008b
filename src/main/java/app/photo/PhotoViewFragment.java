/*
 * Shows a list of PhotoItem objects in a PhotoSurfaceView, starting at a chosen index, and keeps
 * the list and index across state saves. newInstance writes them into the arguments bundle under
 * the same keys that onSaveInstanceState uses. onCreateView reads the saved state first and falls
 * back to the arguments only when there is no saved state, then hands the list and index to the
 * view.
 */
package app.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment2;

import com.quatefen.agenda.R;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.photo.view.PhotoSurfaceView;

import java.util.ArrayList;

public class PhotoViewFragment extends BaseFragment2 {
    private static final String TAG = PhotoViewFragment.class.getSimpleName();

    private ArrayList<PhotoItem> photoItems;
    private int position;
    private PhotoSurfaceView imageView;
    /**
     * Not written to the saved state, so a recreated fragment starts with false again and its
     * first resume does not finish the activity.
     */
    private boolean resumedOnce = false;

    /**
     * A null position leaves its key out, so onCreateView reads index 0.
     */
    public static PhotoViewFragment newInstance(ArrayList<PhotoItem> photoItems, Integer position) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_photo_items", photoItems);
        if(position != null) {
            args.putInt("arg_photo_position", position);
        }

        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first call only marks the flag; any later call closes the activity
        if(!this.resumedOnce){
            this.resumedOnce = true;
        } else {
            this.getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.photoItems != null) {
            outState.putParcelableArrayList("arg_photo_items", this.photoItems);
            // A missing view gives -1, and an index outside the list, such as 7 in a list of 5,
            // falls back to the position read in onCreateView.
            int currentFrame = (this.imageView == null ? -1 : this.imageView.getCurrentFrame());
            if(currentFrame < 0 || currentFrame >= this.photoItems.size()) {
                currentFrame = position;
            }
            outState.putInt("arg_photo_position", currentFrame);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_view, container, false);
        Bundle args = getArguments();

        this.imageView = (PhotoSurfaceView) v.findViewById(R.id.image_view);

        // Cleared so that a view created with neither saved state nor arguments gets a null list,
        // while position keeps its earlier value.
        this.photoItems = null;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_photo_items")) {
                this.photoItems = savedInstanceState.getParcelableArrayList("arg_photo_items");
            }
            this.position = savedInstanceState.containsKey("arg_photo_position") ? savedInstanceState.getInt("arg_photo_position") : 0;
        } else if(args != null) {
            if (args.containsKey("arg_photo_items")) {
                this.photoItems = args.getParcelableArrayList("arg_photo_items");
            }
            this.position = args.containsKey("arg_photo_position") ? args.getInt("arg_photo_position") : 0;
        }
        this.imageView.setPhotos(this.photoItems, this.position);
        return v;
    }

}
