/*
 * Shows one stamp comment, its image, label and url, taken from state kept in StampUtils, with a
 * cancel button that closes the hosting activity. onCreateView inflates the layout, finds the
 * views, reads the comment and the selected list item and wires the buttons; onViewCreated then
 * fills the views through bindComment, whose image load runs asynchronously.
 */
package com.quatefen.open.seltato;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;
import java.util.List;

import app.analytics.FlurryTracker;
import app.base.BaseFragment2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class SeltatoCommentFragment extends BaseFragment2 implements View.OnClickListener {
    /** ログタグ */
    private static final String TAG = SeltatoCommentFragment.class.getSimpleName();
	private JButton deleteButton;
	private JButton cancelButton;
	private JButton editButton;
	public JTextView titleView;
	public JTextView descriptionView;
	public ImageView commentImage;

	/**
	 * Static, so shared by every instance; onCreateView sets it before any load starts, and both
	 * image callbacks use it as the height limit.
	 */
	private static int imageMaxHeight;

	private StampUtils.StampInfo comment;
	private SeltatoListAdapter.ListItem seltatoItem;

	public static SeltatoCommentFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.comment_information);
		SeltatoCommentFragment fragment = new SeltatoCommentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * comment.kind is used as the image URI, and the image is hidden when it is null or empty.
	 * Each text view is likewise hidden when its field is null or empty.
	 */
	private void bindComment(StampUtils.StampInfo comment) {
		if (!TextUtils.isEmpty(comment.kind)) {
			// Held weakly so a load that ends after the view is gone does nothing instead of
			// touching a dead view.
			final WeakReference<ImageView> imageRef = new WeakReference<>(commentImage);
			ImageLoader.getInstance().loadImage(
					comment.kind,
					StampUtils.getImageOptions(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String uri, View imageView, Bitmap loadedImage) {
							ImageView view = imageRef.get();
							if (view != null) {
								if (loadedImage != null) {
									StampUtils.setBitmapOrientation(getContext(), view, loadedImage, imageMaxHeight, true);
									view.setVisibility(View.VISIBLE);
								} else {
									view.setVisibility(View.GONE);
								}
							}
						}
						@Override
						public void onLoadingCancelled(String uri, View view) {
							ImageView imageView = imageRef.get();
							if (imageView == null) {
								return;
							}
							// A cancelled load may still have left a bitmap in the memory cache
							// under this URI; the first match is shown, otherwise the image is
							// hidden.
							List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
							if (!cached.isEmpty()) {
								StampUtils.setBitmapOrientation(getContext(), imageView, cached.get(0), imageMaxHeight, true);
								imageView.setVisibility(View.VISIBLE);
							} else {
								imageView.setVisibility(View.GONE);
							}
						}
					});
		} else {
			commentImage.setVisibility(View.GONE);
		}

		if (comment.label == null || comment.label.isEmpty()) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(comment.label);
		}

		if (comment.url == null || comment.url.isEmpty()) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(comment.url);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Android calls onCreateView first, so comment has already been read here; binding is
		// skipped when StampUtils held none.
		if (comment != null) {
			bindComment(comment);
		}
	}

	@Override
	public void onClick(View view) {
		// A null view becomes -1, which matches no id. Only cancel acts, because edit and delete
		// are hidden in onCreateView.
		int id = view == null? -1 : view.getId();
		if (id == R.id.cancel) {
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sakachocomment, container, false);

		imageMaxHeight = getResources().getDimensionPixelSize(R.dimen.seltato_detail_image_maxheight);

		titleView = (JTextView) view.findViewById(R.id.seltato_spotcomment_textview_1);
		descriptionView = (JTextView) view.findViewById(R.id.seltato_spotcomment_textview_2);
		commentImage = (ImageView) view.findViewById(R.id.seltato_spotcomment_imageview);

		//編集／削除／キャンセルボタン
		editButton = (JButton) view.findViewById(R.id.edit);
		deleteButton = (JButton) view.findViewById(R.id.delete);
		cancelButton = (JButton) view.findViewById(R.id.cancel);

		comment = StampUtils.getStampInfo();
		// Calling finish does not end this method, so setup continues; the null checks below and
		// in onViewCreated keep it from using missing data.
		if (comment == null){
			getActivity().finish();
		}

		seltatoItem = StampUtils.getStampResult();
		if (seltatoItem == null) {
			getActivity().finish();
		}

		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		editButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);

		if (seltatoItem != null) {
			FlurryTracker.getInstance().sendEventWithKeyValues("seltato_comment_screen", new String[][] {
					{ "title", seltatoItem.spot.title }
			});
		}

		return view;
	}
}
