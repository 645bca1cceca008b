/*
 * Shows a PhotoViewFragment for the parcelable photo list passed in "arg_photo_items", with an
 * optional start position. The activity finishes at once if the list is missing or empty. It adds
 * the fragment only on first creation, so a recreated activity reuses the restored fragment.
 */
package com.quatefen.open.photo;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.agenda.R;
import app.base.BaseActivity;
import app.photo.PhotoViewFragment;

import java.util.ArrayList;

public class PhotoViewActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        ArrayList photoItems = null;
        // Left null when "arg_photo_position" is absent and passed to newInstance as is.
        Integer position = null;
        if(extras != null) {
            if(extras.containsKey("arg_photo_items")) photoItems = extras.getParcelableArrayList("arg_photo_items");
            if(extras.containsKey("arg_photo_position")) position = extras.getInt("arg_photo_position");
        }
        if(photoItems == null || photoItems.size() <= 0){
            finish();
            return;
        }

        // A non-null bundle means the fragment manager has already restored the fragment.
        if(bundle == null) {
            PhotoViewFragment fragment = PhotoViewFragment.newInstance(photoItems, position);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

}
