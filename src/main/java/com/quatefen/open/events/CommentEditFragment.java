/*
 * Edits one comment on a calendar event: a rating plus an ordered list of content views (text,
 * breaks, web links, photos) inside a scrolling layout. The fragment reads calendar and event
 * identifiers from its arguments or saved state and loads the event and calendar to derive
 * permissions and button visibility. The form is turned back into a ViewComment by walking the
 * content views. Saving or deleting runs in a background task that resolves server sync IDs,
 * uploading the calendar or event first if needed, then calls the calendar API and the photo
 * storage service. Confirmation dialogs return through onDialogClick, keyed by request code.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_common.http.UserQuotaOverflowException;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.widget.JButton;

import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import base.BaseCommentFragment;
import agreement.AppUtils;
import agreement.ContentStorage;
import agreement.DialogAsyncTask;
import agreement.PermissionUtils;
import app.content.BreakItem;
import app.content.ContentType;
import app.content.ImageSize;
import app.content.QuatefenPhotoItem;
import app.content.PhotoItem2;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.dao.provider.DaoManager;
import app.dialog.AddEventItemFragment;
import app.dialog.PhotoEditFragment;
import app.dialog.PhotoPickerFragment;
import app.eventlist.ContentViewFactory;
import app.eventlist.OperationResult;
import app.astro.DialogHelper;
import http.HttpTransportFactory;
import json.JsonConverter;
import access.permission.CalendarPermission;
import app.service.StorageServiceProvider;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import app.util.TzDateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * コメント編集フラグメント
 */
public class CommentEditFragment extends BaseCommentFragment implements View.OnTouchListener
		, BaseContentView.ContentClickListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener
		, PhotoEditFragment.OnPhotoEditListener, PhotoPickerFragment.OnPhotoSelectListener
		, AddEventItemFragment.BreakListener, AddEventItemFragment.RatingListener
		, View.OnClickListener, View.OnKeyListener {
	/**
	 * Tag for the debug-only log calls in the fragment and in both background tasks.
	 */
	private static final String TAG = CommentEditFragment.class.getSimpleName();

	/** 同期IDで保存する場合は true、ローカルIDで保存する場合は false */
	private Boolean isLocalOnly;

	/** コメントスクロール画面 */
	private ScrollView scrollView;
	/** コンテンツコンテナ */
	private LinearLayout contentsLayout;
	/** 作成ボタン */
	private JButton createButton;
	/** 編集ボタン */
	private JButton editButton;
	/** 削除ボタン */
	private JButton deleteButton;
	/** 写真ボタン */
	private JButton photoButton;
	/** 追加ボタン */
	private JButton addButton;
	/** 評価バー */
	private RatingBar ratingBar;

	/**
	 * Local database row IDs of the calendar and event; both are null when the editor was opened
	 * with sync IDs only.
	 */
	private Long calendarId;
	private Long eventId;
	/**
	 * Filled by setCalendarAndEvent after loadEvent finishes; permissions are derived from this
	 * pair and stay null while either is null.
	 */
	private ViewCalendar calendar;
	private ViewEvent event;
	/**
	 * Server-side IDs used by saveSyncedComment when the editor was opened without local IDs.
	 */
	private String calendarSyncId;
	private String eventSyncId;
	/**
	 * Account ID handed to the content view factory and to the photo editor dialog.
	 */
	private String accountId;
	/** 権限 */
	private CalendarPermission permissions;
	/** 作成編集途中のコメント */
	private ViewComment draftComment;
	/** 編集コメント */
	private ViewComment originalComment;


	/**
	 * Background save of a comment. It resolves the calendar and event sync IDs, uploading pending
	 * photos, then creates or updates the comment through CalendarApiClient. It reports the
	 * outcome on the UI thread as an error dialog or by finishing the activity. It keeps no
	 * reference to the fragment's fields; everything it needs is passed to the constructor.
	 */
	private static class SaveCommentTask extends DialogAsyncTask<Void, Void, OperationResult> {

		private Long calendarId;
		private Long eventId;
		private String calendarSyncId;
		private String eventSyncId;
		private ViewComment draftComment;
		private ViewComment originalComment;
		/**
		 * Chooses createComment over updateComment; callers pass isEditable(), which is true when
		 * there is no original comment or its commentId is empty.
		 */
		private boolean isNew;

		public SaveCommentTask(FragmentActivity context, Fragment fragment, Long calendarId, Long eventId, String calendarSyncId, String eventSyncId, ViewComment draftComment, ViewComment originalComment, boolean isNew) {
			super(context, fragment);
			this.calendarId = calendarId;
			this.eventId = eventId;
			this.calendarSyncId = calendarSyncId;
			this.eventSyncId = eventSyncId;
			this.draftComment = draftComment;
			this.originalComment = originalComment;
			this.isNew = isNew;
		}

		@Override
		protected void onPostExecute(OperationResult operationResult) {
			super.onPostExecute(operationResult);
			// The activity or fragment can be gone by the time the task ends; then no dialog is
			// shown and the activity is not finished.
			FragmentActivity context = getActivity();
			Fragment fragment = getFragment();
			if(context != null && fragment != null) {
				if(!OperationResult.SUCCESS.equals(operationResult)) {
					int message;
					// Only FAILURE_USER_QUOTA_OVERFLOW gets its own message; FAILURE and any other
					// non-success result share the generic save error text.
					if (OperationResult.FAILURE_USER_QUOTA_OVERFLOW.equals(operationResult)) {
						message = R.string.user_quota_overflow_error_message;
					} else {
						message = R.string.comment__error_save_explanation;
					}
					// Request code -1 matches no case in onDialogClick, so closing this error
					// dialog leaves the editor open with its content intact.
					JAlertDialogFragment f = JAlertDialogFragment.newInstance(fragment, -1,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.error)
									.setMessage(message)
									.setPositiveButton(R.string.ok)
					);
					DialogHelper.showDialog(context, f);
				} else {
					// Success reports RESULT_OK to the caller and closes the editor activity.
					context.setResult(Activity.RESULT_OK);
					context.finish();
				}
			}
		}

		@Override
		protected OperationResult doInBackground(Void... voids) {
			FragmentActivity context = getActivity();
			// The storage service comes from the hosting activity, so an activity that does not
			// implement StorageServiceProvider makes every save fail here.
			if(context == null || !(context instanceof StorageServiceProvider)) {
				return OperationResult.FAILURE;
			}
			IStorageService storageService = ((StorageServiceProvider)context).getStorageService();
			QuatefenContract.Calendar calendar = null;
			QuatefenContract.Event event = null;
			// On the local-ID path both rows must still exist; on the sync-ID path both IDs are
			// null and no database lookup is done.
			if(calendarId != null && eventId != null) {
				calendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId);
				event = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
				if (calendar == null || event == null) {
					return OperationResult.FAILURE;
				}
			}
			CalendarApiClient client = null;
			try {
				// A credential store and token context are created per task run and are used for
				// the sync calls, the API client and any uploads below.
				CooperationCredentialStore tokenStore = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
				TokenStoreContext tokenStoreContext = new TokenStoreContext(context, tokenStore);

				// Defaults to the app's signed-in account and switches to the calendar owner only
				// when the store has a service for that owner. For example, a shared calendar
				// owned by another linked account is written with that account's credentials.
				String authorizedAccountName = QuatefenApplication.getInstance().getAccountName();
				if(calendar != null && !TextUtils.isEmpty(calendar.ownerAccount) && tokenStore.findServiceByAccount(calendar.ownerAccount) != null) {
					authorizedAccountName = calendar.ownerAccount;
				}
				client = new CalendarApiClient(tokenStoreContext, authorizedAccountName);

				// On the sync-ID path calendar is null, so the IDs passed to the constructor are
				// used unchanged.
				String calendarSyncId = (calendar != null ? calendar.syncId : this.calendarSyncId);
				// A local calendar without a server ID is synced first, then read again, so
				// the server ID can be picked up.
				if(TextUtils.isEmpty(calendarSyncId) && calendar != null) {
					QuatefenSyncLauncher.syncCalendar(tokenStoreContext, calendar.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
					QuatefenContract.Calendar syncedCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendar.rowId);
					if (syncedCalendar != null) {
						calendarSyncId = syncedCalendar.syncId;
					}
				}
				// Same pattern as the calendar: a local event without a sync ID is uploaded and
				// waited for, then re-read from the database to get its new sync ID.
				String eventSyncId = (event != null ? event.syncId : this.eventSyncId);
				if(TextUtils.isEmpty(eventSyncId) && event != null) {
					// An event with a recurring parent id and no synced parent id depends on that parent event.
					// The parent must exist and must have a sync ID, uploading it first if needed,
					// before this event is uploaded. Otherwise the save fails.
					if(event.recurringParentId != null && TextUtils.isEmpty(event.syncRecurringParentId)) {
						QuatefenContract.Event parent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, event.recurringParentId);
						if(parent == null) {
							return OperationResult.FAILURE;
						}
						String parentSyncId = parent.syncId;
						if(TextUtils.isEmpty(parentSyncId)) {
							QuatefenSyncLauncher.uploadEventAndWait(tokenStoreContext, parent.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
							QuatefenContract.Event syncedParent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, parent.rowId);
							if (syncedParent != null) {
								parentSyncId = syncedParent.syncId;
							}
						}
						if(TextUtils.isEmpty(parentSyncId)) {
							return OperationResult.FAILURE;
						}
					}
					// If the upload leaves no sync ID, eventSyncId stays empty and the check below
					// turns that into a failure.
					QuatefenSyncLauncher.uploadEventAndWait(tokenStoreContext, event.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
					QuatefenContract.Event syncedEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, event.rowId);
					if (syncedEvent != null) {
						eventSyncId = syncedEvent.syncId;
					}
				}

				// A comment can only be stored against server IDs, so both must be non-empty at
				// this point; otherwise nothing is uploaded.
				if(!TextUtils.isEmpty(calendarSyncId) && !TextUtils.isEmpty(eventSyncId)) {
					syncPhotos(client, storageService, authorizedAccountName, calendarSyncId, eventSyncId, this.draftComment);
				} else {
					if(BuildConfigReader.debug) {
						if(TextUtils.isEmpty(calendarSyncId)) {
							Log.d(TAG, "calendarId is null.");
						} else {
							Log.d(TAG, "eventId is null.");
						}
					}
					return OperationResult.FAILURE;
				}
				return OperationResult.SUCCESS;
			} catch (IllegalStateException e) {
				if(BuildConfigReader.debug) {
					Log.e(TAG, "Failed to upload comment.", e);
				}

				String message = e.getMessage();
				if (!TextUtils.isEmpty(message) && message.contains(UserQuotaOverflowException.class.getSimpleName())) {
					return OperationResult.FAILURE_USER_QUOTA_OVERFLOW;
				} else {
					return OperationResult.FAILURE;
				}
			} catch (Exception e) {
				if(BuildConfigReader.debug) {
					Log.e(TAG, "Failed to upload comment.", e);
				}
				return OperationResult.FAILURE;
			} finally {
				// The API session is cleared on every exit path, including success; an IOException
				// while clearing is ignored so it cannot change the result.
				try {
					if(client != null) client.clearSession();
				} catch (IOException e) {
					// do nothing.
				}
			}
		}

		/**
		 * Uploads the photos that need it, creates or updates the comment, then passes leftover
		 * photo URIs to deleteFile. Photo uploads finish before the comment call, so the saved
		 * comment holds the final remote paths and MIME types.
		 */
		private void syncPhotos(CalendarApiClient apiClient, IStorageService storageService, String accountName, String calendarSyncId, String eventSyncId, ViewComment draftComment) throws Exception {
			// Photo paths and MIME types returned by the uploads are written into the contents of
			// this clone, and the clone is what gets sent to the API.
			ViewComment saveComment = draftComment.clone();
			// deleteUris collects remote photo URIs to remove after a successful save;
			// updateMetadatas holds metadata of records created by writeRecord, used only when the
			// save fails.
			List<String> deleteUris = new ArrayList<>();
			List<Metadata> updateMetadatas = new ArrayList<>();
			try {
				// 古いファイルを削除リストに詰める
				if (originalComment != null && originalComment.contents != null) {
					// Every photo URI of the original comment starts as a deletion candidate; the
					// loop below removes the ones the new comment still uses.
					for (ViewContent target : originalComment.contents) {
						ContentType contentType = ContentType.valueOfSelf(target.type);
						if (!ContentType.QUATEFEN_PHOTO.equals(contentType)) {
							continue;
						}
						QuatefenPhotoItem quatefenPhotoItem = ContentStorage.loadQuatefenPhotoItem(target.value);
						if (!TextUtils.isEmpty(quatefenPhotoItem.uri)) {
							deleteUris.add(quatefenPhotoItem.uri);
						}
					}
				}

				// 新旧比較して再アップロードするものを選出
				if (saveComment.contents != null && !saveComment.contents.isEmpty()) {
					for (ViewContent target : saveComment.contents) {
						ContentType contentType = ContentType.valueOfSelf(target.type);
						if (!ContentType.QUATEFEN_PHOTO.equals(contentType)) {
							continue;
						}
						QuatefenPhotoItem quatefenPhotoItem = ContentStorage.loadQuatefenPhotoItem(target.value);
						if (!TextUtils.isEmpty(quatefenPhotoItem.uri)) {
							// Example: the original has photos A and B, the draft keeps A and adds
							// a new photo C. deleteUris begins as [A, B], A is removed here, and
							// only B is deleted after the comment is saved.
							deleteUris.remove(quatefenPhotoItem.uri);
						}
						// A non-empty localValue marks a photo picked or edited on this device;
						// photos with only a remote URI are kept as they are. Each upload gets a
						// fresh random file name.
						if (!TextUtils.isEmpty(target.localValue)) {
							// アップロードが必要と判断されたもの
							String fileName = app.util.AppUtils.randomToken();
							Result result;
							if (TextUtils.isEmpty(quatefenPhotoItem.uri)) {
								// 新規
								result = storageService.writeRecord(accountName, target.localValue, quatefenPhotoItem.mimeType, fileName, calendarSyncId, eventSyncId);
								// Only metadata from writeRecord is kept for the failure handler;
								// records made by createRecord for an existing URI are not
								// tracked.
								if (result.metadata != null) {
									updateMetadatas.add(result.metadata);
								}
							} else {
								// 既存
								result = storageService.createRecord(accountName, target.localValue, quatefenPhotoItem.uri, quatefenPhotoItem.mimeType, fileName, calendarSyncId, eventSyncId);
							}
							// An error carried in the result is thrown as is, and a result with
							// neither error nor metadata becomes an IOException; either one aborts
							// the save before the comment API call.
							if (result.error != null) {
								throw result.error;
							} else if (result.metadata == null) {
								throw new IOException("Failed to upload image.");
							}
							// The stored item now points at the uploaded record, so the saved
							// comment refers to the server path and content type rather than the
							// local file.
							quatefenPhotoItem.mimeType = result.metadata.contentType;
							quatefenPhotoItem.uri = result.metadata.path;
							target.value = ContentStorage.serializeQuatefenPhotoItem(quatefenPhotoItem);
						}
					}
				}

				// Runs only after every upload succeeded, so a failed upload never leaves a
				// comment pointing at a missing photo.
				if (isNew) {
					apiClient.createComment(calendarSyncId, eventSyncId, saveComment.toModel());
				} else {
					apiClient.updateComment(calendarSyncId, eventSyncId, saveComment.commentId, saveComment.toModel());
				}

				// 不要となった画像を削除
				for (String fileUri : deleteUris) {
					try {
						storageService.deleteFile(accountName, fileUri);
					} catch (Exception e) {
						if (BuildConfigReader.debug) {
							Log.d(TAG, "Failed to delete comment photos.", e);
						}
					}
				}
			} catch (Throwable t) {
				// 失敗時は新規アップロードしたファイルのメタデータを後処理する
				for (Metadata metadata : updateMetadatas) {
					try {
						storageService.updateMetadata(accountName, metadata);
					} catch (Throwable e) {
						// do nothing.
					}
				}
				// Rethrown so doInBackground maps it to a failure or quota result.
				throw t;
			}
		}
	}

	/**
	 * Packs the editor inputs into arguments under fixed keys; a non-null comment selects the edit
	 * title and is stored as the original comment. Null IDs and an empty account ID are left out
	 * of the bundle.
	 */
	public static CommentEditFragment newInstance(Long calendarId, Long eventId, String calendarSyncId, String eventSyncId, String accountId, ViewComment comment) {
		Bundle bundle = new Bundle();
		bundle.putInt("title", (comment != null ? R.string.comment__edit_title : R.string.comment__new_edit_title));
		if(calendarId != null) bundle.putLong("calendar_id", calendarId);
		if(eventId != null) bundle.putLong("event_id", eventId);
		if(calendarSyncId != null) bundle.putString("calendar_sync_id", calendarSyncId);
		if(eventSyncId != null) bundle.putString("event_sync_id", eventSyncId);
		if(!TextUtils.isEmpty(accountId)) bundle.putString("account_id", accountId);
		if(comment != null) bundle.putParcelable("arg_original_comment", comment);
		// Both local IDs absent and both sync IDs present selects the sync-ID path. The reverse
		// combination selects the local-ID path. Any other combination stores no path.
		if(calendarId == null && eventId == null && calendarSyncId != null && eventSyncId != null) {
			// Example: newInstance(null, null, "c1", "e1", ...) stores true and saving uses the
			// sync IDs; newInstance(5L, 9L, null, null, ...) stores false and saving uses the
			// local IDs. Passing 5L with "c1" stores neither, and the create and edit buttons then
			// do nothing.
			bundle.putBoolean("is_local_only", true);
		} else if(calendarId != null && eventId != null && calendarSyncId == null && eventSyncId == null) {
			bundle.putBoolean("is_local_only", false);
		}

		CommentEditFragment fragment = new CommentEditFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are bound and listeners set before any state is read, since showRating in
		// onViewCreated needs the rating bar and the contents container.
		View frame = inflater.inflate(R.layout.fragment_comment_edit, container, false);

		Bundle arguments = getArguments();
		// The save path is kept in the arguments, so it survives recreation and belongs to this editor alone.
		this.isLocalOnly = arguments == null || !arguments.containsKey("is_local_only") ? null : arguments.getBoolean("is_local_only");
		TzDateTime now = new TzDateTime();
		now.setNow();

		this.createButton = (JButton) frame.findViewById(R.id.create);
		this.editButton = (JButton) frame.findViewById(R.id.edit);
		this.deleteButton = (JButton) frame.findViewById(R.id.delete);
		this.photoButton = (JButton) frame.findViewById(R.id.photo);
		this.addButton = (JButton) frame.findViewById(R.id.add);

		this.ratingBar = (RatingBar) frame.findViewById(R.id.rating);
		this.contentsLayout = (LinearLayout) frame.findViewById(R.id.contents_container);

		this.createButton.setOnClickListener(this);
		this.editButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.photoButton.setOnClickListener(this);
		this.addButton.setOnClickListener(this);
		// Touching a visible rating bar asks whether to remove the rating (request 263) instead of
		// changing the stars.
		this.ratingBar.setOnTouchListener(this);

		// Restore instance state.
		if(savedInstanceState != null) {
			this.calendarId = !savedInstanceState.containsKey("calendar_id") ? null : savedInstanceState.getLong("calendar_id");
			this.eventId = !savedInstanceState.containsKey("event_id") ? null : savedInstanceState.getLong("event_id");
			this.accountId = !savedInstanceState.containsKey("account_id") ? null : savedInstanceState.getString("account_id");
			this.originalComment = !savedInstanceState.containsKey("arg_original_comment") ? null : savedInstanceState.<ViewComment>getParcelable("arg_original_comment");
			this.draftComment = !savedInstanceState.containsKey("comment") ? null : savedInstanceState.<ViewComment>getParcelable("comment");
			this.calendarSyncId = !savedInstanceState.containsKey("calendar_sync_id") ? null : savedInstanceState.getString("calendar_sync_id");
			this.eventSyncId = !savedInstanceState.containsKey("event_sync_id") ? null : savedInstanceState.getString("event_sync_id");
		} else if(arguments != null) {
			this.calendarId = !arguments.containsKey("calendar_id") ? null : arguments.getLong("calendar_id");
			this.eventId = !arguments.containsKey("event_id") ? null : arguments.getLong("event_id");
			this.accountId = !arguments.containsKey("account_id") ? null : arguments.getString("account_id");
			this.originalComment = !arguments.containsKey("arg_original_comment") ? null : arguments.<ViewComment>getParcelable("arg_original_comment");
			this.calendarSyncId = !arguments.containsKey("calendar_sync_id") ? null : arguments.getString("calendar_sync_id");
			this.eventSyncId = !arguments.containsKey("event_sync_id") ? null : arguments.getString("event_sync_id");
		}
		return frame;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// scrollView stays null when main_container is not a ScrollView, which turns
		// scrollToBottom and scrollToContent into no-ops.
		View mainContainer = view.findViewById(R.id.main_container);
		if(mainContainer instanceof ScrollView) this.scrollView = (ScrollView) mainContainer;
		if(this.contentsLayout != null) this.contentsLayout.setOnTouchListener(this);

		// コンテンツ設定
		if(this.draftComment != null) {
			showRating(this.draftComment);
		} else {
			showRating(this.originalComment);
		}

		// With a local event ID, buttons are set right away if a calendar or event is already
		// held; otherwise they are set when loadEvent finishes.
		if(this.eventId != null) {
			if (this.calendar != null || this.event != null) {
				setCalendarAndEvent(this.calendar, this.event);
				updateButtons(this.calendar, this.event, this.originalComment);
			} else {
				loadEvent(this.eventId);
			}
		} else if(this.eventSyncId != null) {
			// Sync-ID path: no calendar or event is loaded, so permissions stay null. Then
			// hasWrite, isMine and canDeleteComment are all false, and only the create button can
			// be visible while the editor is editable.
			updateButtons(null, null, this.originalComment);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.calendarId != null) outState.putLong("calendar_id", this.calendarId);
		if(this.eventId != null) outState.putLong("event_id", this.eventId);
		if(!TextUtils.isEmpty(this.accountId)) outState.putString("account_id", this.accountId);
		if(this.originalComment != null) outState.putParcelable("arg_original_comment", this.originalComment);
		if(this.calendar != null) outState.putParcelable("calendar", this.calendar);
		if(this.event != null) outState.putParcelable("event", this.event);
		// The draft is rebuilt from the current views so typed text, added items and the rating
		// survive recreation.
		this.draftComment = buildComment();
		if(this.draftComment != null) outState.putParcelable("comment", this.draftComment);
		if(this.calendarSyncId != null) outState.putString("calendar_sync_id", this.calendarSyncId);
		if(this.eventSyncId != null) outState.putString("event_sync_id", this.eventSyncId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// 42 is the code used by the photo button's storage permission request; the picker
			// opens only if a permission was granted.
			case 42:
				if (PermissionUtils.containsGrantedResult(grantResults)) {
					// 権限が付与された場合のみ写真選択を表示する
					FragmentActivity act = getActivity();
					PhotoPickerFragment f = PhotoPickerFragment.newInstance(this, -1, getString(R.string.photo_select));
					DialogHelper.showDialog(act, f);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onContentClick(BaseContentView target) {
		// Enabled content views other than text and plain photo views open an action: the photo
		// editor for Quatefen photos, a delete confirmation for tags, breaks and web links. Views
		// whose content is disabled, and a null target, fall through to the unsupported-content
		// delete prompt.
		if(target != null && target.isContentEnabled()) {
			if(target.isEnabled() && !(target instanceof TextContentView) && !(target instanceof PhotoContentView)) {
				if (target instanceof QuatefenPhotoContentView) {
					// While the stamp flag is set, tapping a photo does not open the photo editor.
					if (StampUtils.isFlagged()) {
						return;
					}
					String uuid = target.getContentId();
					String mime = ((QuatefenPhotoContentView)target).getMimeType();
					String uri = ((QuatefenPhotoContentView)target).getRemoteUri();
					String localUri = ((QuatefenPhotoContentView)target).getLocalUri();
					Boolean frame = ((QuatefenPhotoContentView)target).getAppearanceFrame();
					// The edited image goes to an event cache file named by the content UUID, with
					// 0 passed for both IDs, so the path depends only on the UUID.
					String newLocalUri = Uri.fromFile(ContentStorage.getEventCacheFile(getActivity(), 0L, 0L, uuid)).toString();
					ImageSize size = ((QuatefenPhotoContentView)target).getAppearanceSize();
					// 261 is the request code for the photo editor. The last argument is true when
					// the photo has no local file yet, that is when it exists only remotely.
					PhotoEditFragment f = PhotoEditFragment.newInstance(this, 261, uuid, mime, uri, this.accountId, localUri, newLocalUri, frame, size, TextUtils.isEmpty(localUri));
					DialogHelper.showDialog(getActivity(), f);
				} else if (target instanceof TagContentView) {
					Bundle data = new Bundle();
					data.putString("alert_params_content_uuid", target.getContentId());

					String type = ContentStorage.getContentTypeName(target);
					JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 258,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.confirm_content_delete)
									.setMessage(getString(R.string.confirm_content_delete_explanation, type))
									.setPositiveButton(R.string.delete)
									.setNegativeButton(R.string.cancel)
									.setData(data)
					);
					DialogHelper.showDialog(getActivity(), f);
				} else if (target instanceof BreakContentView) {
					Bundle data = new Bundle();
					data.putString("alert_params_content_uuid", target.getContentId());

					String type = ContentStorage.getContentTypeName(target);
					JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 259,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.confirm_content_delete)
									.setMessage(getString(R.string.confirm_content_delete_explanation, type))
									.setPositiveButton(R.string.delete)
									.setNegativeButton(R.string.cancel)
									.setData(data)
					);
					DialogHelper.showDialog(getActivity(), f);
				} else if (target instanceof WeblinkContentView) {
					Bundle data = new Bundle();
					data.putString("alert_params_content_uuid", target.getContentId());

					String type = ContentStorage.getContentTypeName(target);
					JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 259,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.confirm_content_delete)
									.setMessage(getString(R.string.confirm_content_delete_explanation, type))
									.setPositiveButton(R.string.delete)
									.setNegativeButton(R.string.cancel)
									.setData(data)
					);
					DialogHelper.showDialog(getActivity(), f);
				} else {
					if(BuildConfigReader.debug) {
						Log.d(getClass().getSimpleName(), "onContentClick by unsupported content.");
					}
				}
			}
			return;
		}
		// 未対応のコンテンツは削除を問い合わせる
		boolean isTag = target instanceof TagContentView;
		Bundle data = new Bundle();
		if (target != null) {
			data.putString("alert_params_content_uuid", target.getContentId());
		}
		// A tag gets request code 258 and anything else 259; onDialogClick handles both codes the
		// same way, by deleting the content with the UUID stored in the dialog data.
		JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, (isTag ? 258 : 259),
				new JAlertDialogFragment.Builder()
						.setTitle(R.string.confirm_content_delete)
						.setMessage(R.string.confirm_unsupported_content_delete_explanation)
						.setPositiveButton(R.string.delete)
						.setNegativeButton(R.string.cancel)
						.setData(data)
		);
		DialogHelper.showDialog(getActivity(), f);
	}

	@Override
	public void onDialogClick(int requestCode, Bundle data, final DialogInterface source, final int which) {
		switch (requestCode) {
			// Each case handles one confirmation dialog opened by this fragment; only the positive
			// button acts, and other buttons or unknown codes do nothing.
			case 257:
				// 破棄確認
				if (which == DialogInterface.BUTTON_POSITIVE) {
					getActivity().finish();
				}
				break;
			case 258:
			case 259:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					String contentId = null;
					if (data != null && data.containsKey("alert_params_content_uuid")) {
						contentId = data.getString("alert_params_content_uuid");
					}
					// Without a UUID there is nothing to remove, so the dialog closes with no
					// change.
					if (TextUtils.isEmpty(contentId)) {
						if (BuildConfigReader.debug) {
							Log.d(this.getClass().getSimpleName(), "Failed to content delete. uuid is null.");
						}
						break;
					}
					deleteContent(contentId);
				}
				break;
			case 262:
				if(which == DialogInterface.BUTTON_POSITIVE) {
					getActivity().finish();
				}
				break;
			case 263:
				// 評価解除
				if(which == DialogInterface.BUTTON_POSITIVE) {
					this.ratingBar.setVisibility(View.GONE);
				}
				break;
			case 264:
				// コメント削除
				if (which == DialogInterface.BUTTON_POSITIVE && isLocalOnly != null && !isLocalOnly) {
					deleteComment(calendarId, eventId);
				}
				break;
		}
	}

	@Override
	public void onDialogCancelled(int requestCode, Bundle data, DialogInterface source) {
	}

	@Override
	public void onDialogDismissed(int requestCode, Bundle data, DialogInterface source) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back with unsaved changes is consumed and asks to discard (request 257); without changes
		// the key is not consumed and back acts normally.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(KeyEvent.KEYCODE_BACK == keyCode && hasUnsavedChanges()) {
				JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 257,
						new JAlertDialogFragment.Builder()
								.setTitle(R.string.confirm_destruction)
								.setMessage(R.string.confirm_destruction_explanation)
								.setPositiveButton(R.string.yes)
								.setNegativeButton(R.string.no)
				);
				DialogHelper.showDialog(getActivity(), f);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns false so the touched view still gets the event after the dialog or text
		// reset.
		switch (v == null ? -1 : v.getId()) {
			case R.id.rating:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					String type = getString(R.string.rating);
					JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 263,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.confirm_content_delete)
									.setMessage(getString(R.string.confirm_content_delete_explanation, type))
									.setPositiveButton(R.string.delete)
									.setNegativeButton(R.string.cancel)
					);
					DialogHelper.showDialog(getActivity(), f);
				}
				break;
			case R.id.main_container:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					BaseContentView.resetLastText(contentsLayout);
				}
				break;
		}
		return false;
	}

	private void loadEvent(final long eventId) {
		final WeakReference<Activity> contextRef = new WeakReference<>(getActivity());
		final WeakReference<LinearLayout> contentsRef = new WeakReference<>(this.contentsLayout);

		// Loads the event and its calendar off the main thread. Weak references let the activity
		// and container be collected if the screen closes before the query ends.
		new AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Pair<ViewCalendar, ViewEvent> results) {
				super.onPostExecute(results);

				ViewCalendar calendar = results == null ? null : results.first;
				ViewEvent event = results == null ? null : results.second;

				// A missing event closes the editor. If the activity is already gone, the null
				// pair still flows into setCalendarAndEvent, which clears permissions.
				if(event == null) {
					Activity context = contextRef.get();
					if(context != null) {
						context.finish();
						return;
					}
				}
				setCalendarAndEvent(calendar, event);
				updateButtonsForComment(calendar, event);
				scrollToBottom();
				LinearLayout contents = contentsRef.get();
				if(contents != null) {
					BaseContentView.resetLastText(contents);
				}
			}

			@Override
			protected Pair<ViewCalendar, ViewEvent> doInBackground(Void... params) {
				Activity context = contextRef.get();
				if(context == null) return null;

				ViewEvent event = null;
				QuatefenContract.Event dbEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
				if(dbEvent != null) event = ViewEvent.fromEvent(dbEvent);
				ViewCalendar calendar = null;
				if(event != null) {
					QuatefenContract.Calendar dbCal = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, event.calendarId);
					if(dbCal != null) calendar = ViewCalendar.fromQuatefenCalendar(dbCal);
				}
				return new Pair<>(calendar, event);
			}
		}.execute();
	}

	/**
	 * Sets visibility of the five buttons from the permissions, the comment's author and whether
	 * the comment is new. GONE frees the slot; INVISIBLE keeps the layout space.
	 */
	private void updateButtons(ViewCalendar calendar, ViewEvent event, ViewComment viewComment) {
		CalendarPermission permissions = this.permissions;
		ViewComment.User user = (viewComment == null ? null : viewComment.user);
		boolean hasWrite = (permissions != null && permissions.canEdit());
		// The author is the signed-in account; others' comments need edit-all rights.
		boolean isMine = (permissions != null && user != null && TextUtils.equals(user.account, QuatefenApplication.getInstance().getAccountName()));
		// Example: a user with edit rights but without edit-all, viewing someone else's comment,
		// gets isMine false and canDeleteComment false, so edit, photo and add are hidden; with
		// edit-all all three are shown.
		boolean canDeleteComment = (permissions != null && user != null && (permissions.canEditAll() || (isMine && permissions.canEdit())));

		if(isEditable()) {
			// While the stamp flag is set, the photo button is shown only until one photo with a
			// local file is present, which limits a new comment to one pending photo.
			if(StampUtils.isFlagged()) {
				photoButton.setVisibility(View.VISIBLE);
				if (viewComment != null && viewComment.contents != null && !viewComment.contents.isEmpty()) {
					for (ViewContent content : viewComment.contents) {
						ContentType contentType = ContentType.valueOfSelf(content.type);
						if (ContentType.QUATEFEN_PHOTO.equals(contentType) && !TextUtils.isEmpty(content.localValue)) {
							photoButton.setVisibility(View.INVISIBLE);
							break;
						}
					}
				}
				createButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.INVISIBLE);
				addButton.setVisibility(View.GONE);
			} else {
				createButton.setVisibility(hasWrite ? View.VISIBLE : View.GONE);
				editButton.setVisibility(View.GONE);
				deleteButton.setVisibility(isMine ? View.VISIBLE : View.INVISIBLE);
				photoButton.setVisibility(hasWrite ? View.VISIBLE : View.INVISIBLE);
				addButton.setVisibility(hasWrite ? View.VISIBLE : View.INVISIBLE);
			}
		} else {
			// An existing comment cannot be created again, so create is hidden; edit, photo and
			// add follow canDeleteComment, and delete is shown only to the author.
			createButton.setVisibility(View.GONE);
			editButton.setVisibility(canDeleteComment ? View.VISIBLE : View.GONE);
			deleteButton.setVisibility(isMine ? View.VISIBLE : View.INVISIBLE);
			photoButton.setVisibility(canDeleteComment ? View.VISIBLE : View.INVISIBLE);
			addButton.setVisibility(canDeleteComment ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Permissions are derived only when both objects are present; otherwise they are cleared,
	 * which hides the permission-gated buttons.
	 */
	private void setCalendarAndEvent(ViewCalendar calendar, ViewEvent event) {
		this.calendar = calendar;
		this.event = event;
		if(this.calendar == null || this.event == null) {
			this.permissions = null;
		} else {
			this.permissions = AppUtils.createViewEventTask(getActivity(), this.calendar, this.event);
		}
	}

	/**
	 * Rebuilds every content view from the list. Each view is tagged with its ViewContent so
	 * collectContents can update that object and keep fields the views do not show. A trailing
	 * default text view is added when content is editable.
	 */
	protected void setContents(ArrayList<ViewContent> contents) {
		FragmentActivity context = getActivity();
		LinearLayout container = this.contentsLayout;
		container.removeAllViews();
		if (contents != null) {
			for (ViewContent content : contents) {
				BaseContentView contentView = ContentViewFactory.createContentView(context, false, this.accountId, content);
				BaseContentView.appendContentView(context, container, contentView);
				contentView.setTag(R.id.vtag_content_data, content);
				contentView.setContentId(content.contentId);
				contentView.setOnContentClickListener(this);
			}
		}
		if (isContentEditable()) {
			addDefaultContent();
		}
	}

	/**
	 * A null rating hides the bar, which also means the rating is left out when the comment is
	 * rebuilt.
	 */
	private void showRating(ViewComment viewComment) {
		if (viewComment != null && viewComment.rating != null) {
			this.ratingBar.setVisibility(View.VISIBLE);
			this.ratingBar.setRating(viewComment.rating);
		} else {
			this.ratingBar.setVisibility(View.GONE);
		}
		setContents(viewComment == null ? null : viewComment.contents);
	}

	/**
	 * Adds a break with a generated content ID, keeps a text view after it, resets the last text
	 * view and scrolls to the bottom right away.
	 */
	public void addBreakContent() {
		BaseContentView breakContentView = ContentViewFactory.createBreakView(getActivity(), false, null);
		addContentView(breakContentView);
		if (isContentEditable()) {
			addDefaultContent();
		}
		BaseContentView.resetLastText(this.contentsLayout);
		// 追加したコンテンツ領域までスクロールする
		scrollToNewContent(ContentType.BREAK);
	}

	/**
	 * Adds a photo view; a photo picked on the device has only a local URI, so the save uploads it
	 * through writeRecord. Scrolling waits 500 ms to give the image time to lay out.
	 */
	public void addPhotoContent(String mime, String uri, String uuid, String localUri, Boolean frame, ImageSize size) {
		BaseContentView photoContentView = ContentViewFactory.createQuatefenPhotoView(getActivity(), false, uuid, mime, uri, null, localUri, frame, size);
		addContentView(photoContentView);
		if (isContentEditable()) {
			addDefaultContent();
		}
		BaseContentView.resetLastText(this.contentsLayout);
		// 追加したコンテンツ領域までスクロールする
		scrollToNewContent(ContentType.QUATEFEN_PHOTO);
		// スタンプカードフラグの場合、写真ボタンを非表示にする
		if(StampUtils.isFlagged()) {
			photoButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBreakSelected() {
		addBreakContent();
	}

	@Override
	public void onRatingSelected(Integer rating) {
		if (rating == null) {
			this.ratingBar.setVisibility(View.GONE);
		} else {
			this.ratingBar.setVisibility(View.VISIBLE);
			this.ratingBar.setRating(rating);
		}
	}

	@Override
	public void onPhotoSelected(int requestCode, String mime, String uri) {
		if (TextUtils.isEmpty(mime) || TextUtils.isEmpty(uri)) {
			return;
		}
		addPhotoContent(mime, null, null, uri, null, null);
	}

	@Override
	public void onEditResult(String uuid, String mime, String uri, String localUri, Boolean frame, ImageSize size) {
		BaseContentView contentView = findContentView(uuid);
		if(contentView == null) {
			return;
		}
		if (!(contentView instanceof QuatefenPhotoContentView)) {
			return;
		}
		QuatefenPhotoContentView photoContentView = (QuatefenPhotoContentView)contentView;
		ImageSize oldSize = photoContentView.getAppearanceSize();
		photoContentView.setMimeType(mime);
		photoContentView.setRemoteUri(uri);
		photoContentView.setLocalUri(localUri);
		photoContentView.setAppearanceFrame(frame);
		photoContentView.setAppearanceSize(size);
		photoContentView.refresh();
		// Only a size change rebuilds the list. Example: old size null and new size non-null, or
		// two different sizes, cause a rebuild and a scroll to the photo; the same size only
		// refreshes the view.
		if ((oldSize == null && size != null) || (oldSize != null && !oldSize.equals(size))) {
			setContents(collectContents());
			BaseContentView.resetLastText(this.contentsLayout);
			scrollToContent(uuid);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v == null ? -1 : v.getId()) {
			case R.id.add:
				AddEventItemFragment addItemDialog = AddEventItemFragment.newInstanceWithRating(this,
						ratingBar.getVisibility() == View.VISIBLE ? Integer.valueOf((int)ratingBar.getRating()) : null);
				DialogHelper.showDialog(getActivity(), addItemDialog);
				break;
			case R.id.create:
			case R.id.edit:
				// Create and edit share one handler; validation errors show a dialog with request
				// code -1 and the save is skipped.
				String message = validateComment();
				if (!TextUtils.isEmpty(message)) {
					JAlertDialogFragment errorDialog = JAlertDialogFragment.newInstance(this, -1,
							new JAlertDialogFragment.Builder()
									.setTitle(R.string.error)
									.setMessage(message)
									.setPositiveButton(R.string.ok)
					);
					DialogHelper.showDialog(getActivity(), errorDialog);
					break;
				}
				// With no stored save path (mixed ID arguments), the button press has no effect.
				if(isLocalOnly != null) {
					if(isLocalOnly) {
						saveSyncedComment(calendarSyncId, eventSyncId);
					} else {
						saveComment(calendarId, eventId);
					}
				}
				break;
			case R.id.delete:
				// コメント削除問い合わせ
				JAlertDialogFragment deleteConfirmDialog = JAlertDialogFragment.newInstance(this, 264,
						new JAlertDialogFragment.Builder()
								.setTitle(R.string.confirm_delete)
								.setMessage(getString(R.string.confirm_delete_explanation))
								.setPositiveButton(R.string.yes)
								.setNegativeButton(R.string.no)
				);
				DialogHelper.showDialog(getActivity(), deleteConfirmDialog);
				break;
			case R.id.photo:
				FragmentActivity context = getActivity();
				String[] permissions = AppPermissionsAndIds.storagePermissions;
				// Without any storage permission, the request is made with code 42 and the picker
				// opens later from onRequestPermissionsResult.
				if (!PermissionUtils.hasAnyPermission(context, permissions)) {
					requestPermissions(permissions, 42);
					return;
				}

				PhotoPickerFragment photoPickerDialog = PhotoPickerFragment.newInstance(this, -1, getString(R.string.photo_select));
				DialogHelper.showDialog(getActivity(), photoPickerDialog);
				break;
		}
	}

	/**
	 * Deletes the original comment and its uploaded photos in the background, resolving sync IDs
	 * the same way as SaveCommentTask, and finishes the activity on success.
	 */
	public void deleteComment(final Long calendarId, final Long eventId) {
		// The comment is captured now, before the task starts, so the task works on the comment
		// that was open when deletion was confirmed.
		final ViewComment deleting = originalComment;
		new DialogAsyncTask<Void, Void, OperationResult>(getActivity(), CommentEditFragment.this) {

			@Override
			protected OperationResult doInBackground(Void... voids) {
				FragmentActivity context = getActivity();
				if(context == null || !(context instanceof StorageServiceProvider)) {
					return OperationResult.FAILURE;
				}
				IStorageService storageService = ((StorageServiceProvider)context).getStorageService();
				QuatefenContract.Calendar calendar = null;
				QuatefenContract.Event event = null;
				// Both local rows are required; a null ID leaves its row null and the task fails.
				if(calendarId != null) {
					calendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId);
				}
				if(eventId != null) {
					event = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
				}
				if(calendar == null || event == null) {
					return OperationResult.FAILURE;
				}
				CalendarApiClient client = null;
				try {
					CooperationCredentialStore tokenStore = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
					TokenStoreContext tokenStoreContext = new TokenStoreContext(context, tokenStore);

					String authorizedAccountName = QuatefenApplication.getInstance().getAccountName();
					if(!TextUtils.isEmpty(calendar.ownerAccount) && tokenStore.findServiceByAccount(calendar.ownerAccount) != null) {
						authorizedAccountName = calendar.ownerAccount;
					}
					client = new CalendarApiClient(tokenStoreContext, authorizedAccountName);

					String calendarSyncId = calendar.syncId;
					if(TextUtils.isEmpty(calendarSyncId)) {
						QuatefenSyncLauncher.syncCalendar(tokenStoreContext, calendar.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
						QuatefenContract.Calendar syncedCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendar.rowId);
						if (syncedCalendar != null) {
							calendarSyncId = syncedCalendar.syncId;
						}
					}
					String eventSyncId = event.syncId;
					if(TextUtils.isEmpty(eventSyncId)) {
						QuatefenSyncLauncher.uploadEventAndWait(tokenStoreContext, event.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
						QuatefenContract.Event syncedEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, event.rowId);
						if (syncedEvent != null) {
							eventSyncId = syncedEvent.syncId;
						}
					}

					if(!TextUtils.isEmpty(calendarSyncId) && !TextUtils.isEmpty(eventSyncId)) {
						// 画像がある場合は画像も削除する
						deletePhotosAndComment(client, storageService, authorizedAccountName, calendarSyncId, eventSyncId, deleting);
					} else {
						if(BuildConfigReader.debug) {
							if(TextUtils.isEmpty(calendarSyncId)) {
								Log.d(TAG, "calendarId is null.");
							} else {
								Log.d(TAG, "eventId is null.");
							}
						}
						return OperationResult.FAILURE;
					}
					return OperationResult.SUCCESS;
				} catch (Exception e) {
					if(BuildConfigReader.debug) {
						Log.e(TAG, "Failed to upload comment.", e);
					}
					return OperationResult.FAILURE;
				} finally {
					try {
						if(client != null) client.clearSession();
					} catch (IOException e) {
						// do nothing.
					}
				}
			}

			// Photo deletions run before the comment deletion; their failures are logged in debug
			// builds only, while a failing deleteComment call propagates and makes the task fail.
			private void deletePhotosAndComment(CalendarApiClient apiClient, IStorageService storageService, String accountName, String calendarSyncId, String eventSyncId, ViewComment deletingComment) throws Exception {
				ViewComment deletingTarget = deletingComment.clone();
				// 画像を削除する
				if (deletingTarget.contents != null && !deletingTarget.contents.isEmpty()) {
					for (ViewContent target : deletingTarget.contents) {
						ContentType contentType = ContentType.valueOfSelf(target.type);
						// Only photo items with a local value and a remote URI are passed to
						// deleteFile. Failures are logged in debug builds and do not stop the
						// comment deletion.
						if (ContentType.QUATEFEN_PHOTO.equals(contentType) && !TextUtils.isEmpty(target.localValue)) {
							QuatefenPhotoItem quatefenPhotoItem = ContentStorage.loadQuatefenPhotoItem(target.value);
							try {
								if (!TextUtils.isEmpty(quatefenPhotoItem.uri)) {
									storageService.deleteFile(accountName, quatefenPhotoItem.uri);
								}
							} catch (Exception e) {
								if (BuildConfigReader.debug) {
									Log.d(TAG, "Failed to delete comment photos.", e);
								}
							}
						}
					}
				}

				// コメントを削除する
				apiClient.deleteComment(calendarSyncId, eventSyncId, deletingComment.commentId);
			}

			@Override
			protected void onPostExecute(OperationResult operationResult) {
				super.onPostExecute(operationResult);
				FragmentActivity context = getActivity();
				Fragment fragment = getFragment();
				// Same outcome handling as SaveCommentTask, but with a fixed delete error message
				// and no quota case.
				if(context != null && fragment != null) {
					if(!OperationResult.SUCCESS.equals(operationResult)) {
						JAlertDialogFragment f = JAlertDialogFragment.newInstance(fragment, -1,
								new JAlertDialogFragment.Builder()
										.setTitle(R.string.error)
										.setMessage(R.string.comment__error_delete_explanation)
										.setPositiveButton(R.string.ok)
						);
						DialogHelper.showDialog(context, f);
					} else {
						context.setResult(Activity.RESULT_OK);
						context.finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * コンテンツの編集を許可するかどうかを返却します。
	 * @return			編集を許可する場合は true
	 */
	protected boolean isContentEditable() {
		// Returns true here, so a trailing text view is always kept after content is set, added or
		// removed.
		return true;
	}

	/**
	 * Views without an ID get a fresh ID from the factory, drawn again until no view in the
	 * container has it, so deletion and editor lookups by UUID hit one view.
	 */
	private void addContentView(BaseContentView contentView) {
		FragmentActivity context = getActivity();
		String contentId;
		LinearLayout container = this.contentsLayout;

		if (TextUtils.isEmpty(contentView.getContentId())) {
			// 重複しないコンテンツIDを割り当てる
			do {
				contentId = ContentViewFactory.getDefaultString();
			} while (BaseContentView.containsId(container, contentId));
			contentView.setContentId(contentId);
		}
		BaseContentView.appendContentView(context, container, contentView);
		contentView.setOnContentClickListener(this);
	}

	/**
	 * Adds an empty text view only when BaseContentView.isTextLayout reports false for the
	 * container, so repeated calls do not stack empty text views.
	 */
	protected void addDefaultContent() {
		FragmentActivity context = getActivity();
		if (!BaseContentView.isTextLayout(contentsLayout)) {
			addContentView(ContentViewFactory.createTextView(context, false, null, null));
		}
	}

	/**
	 * An original comment with a non-empty commentId already exists on the server; such a comment
	 * is saved with updateComment and shows the edit-mode buttons.
	 */
	protected boolean isReadOnlyComment() {
		return ((this.originalComment != null) && StringUtils.isNotEmpty(this.originalComment.commentId));
	}

	protected boolean isEditable() {
		return !isReadOnlyComment();
	}

	/**
	 * Reuses the ViewContent tagged on the view when there is one, so other stored text fields
	 * survive; the text comes from the view. The view's content ID wins and the original's is kept
	 * only when the view has none.
	 */
	private ViewContent toTextContent(JsonConverter converter, TextContentView target, ViewContent original) {
		ViewContent self = (original == null ? new ViewContent(TextItem.TYPE) : original);
		TextItem textContent = ContentStorage.loadTextItemIn(converter, self.value);
		if (textContent == null) {
			textContent = new TextItem();
		}
		textContent.text = target.getText();
		self.value = ContentStorage.serializeTextItem(textContent);
		self.contentId = target.getContentId();
		if (self.contentId == null && original != null) {
			self.contentId = original.contentId;
		}
		return self;
	}

	/**
	 * Breaks carry no editable data, so the stored item is re-serialized unchanged, or a new
	 * BreakItem is used when none parses.
	 */
	private ViewContent toBreakContent(JsonConverter converter, BreakContentView target, ViewContent original) {
		ViewContent self = (original == null ? new ViewContent(BreakItem.TYPE) : original);
		BreakItem breakContent = ContentStorage.loadBreakItemIn(converter, self.value);
		self.value = ContentStorage.serializeBreakItem(breakContent == null ? new BreakItem() : breakContent);
		self.contentId = target.getContentId();
		if (self.contentId == null && original != null) {
			self.contentId = original.contentId;
		}
		return self;
	}

	/**
	 * A new item is created with QuatefenPhotoItem.TYPE, while the value is serialized as a
	 * PhotoItem2 with the view's MIME type and remote URI.
	 */
	private ViewContent toPhotoContent(JsonConverter converter, PhotoContentView target, ViewContent original) {
		ViewContent self = (original == null ? new ViewContent(QuatefenPhotoItem.TYPE) : original);
		PhotoItem2 photoContent = ContentStorage.loadPhotoItem2In(converter, self.value);
		if (photoContent == null) {
			photoContent = new PhotoItem2();
		}
		photoContent.mimeType = target.getMimeType();
		photoContent.uri = target.getRemoteUri();
		self.value = ContentStorage.serializePhotoItem2(photoContent);
		self.contentId = target.getContentId();
		if (self.contentId == null && original != null) {
			self.contentId = original.contentId;
		}
		return self;
	}

	/**
	 * Copies frame, size, MIME type and remote URI from the view. The local URI goes into
	 * localValue, which SaveCommentTask reads to decide whether the photo must be uploaded.
	 */
	private ViewContent toQuatefenPhotoContent(JsonConverter converter, QuatefenPhotoContentView target, ViewContent original) {
		ViewContent self = (original == null ? new ViewContent(QuatefenPhotoItem.TYPE) : original);
		QuatefenPhotoItem quatefenPhotoContent = ContentStorage.loadQuatefenPhotoItemIn(converter, self.value);
		if (quatefenPhotoContent == null) {
			quatefenPhotoContent = new QuatefenPhotoItem();
		}
		QuatefenPhotoItem.Appearance appearance = (quatefenPhotoContent.appearance == null ? new QuatefenPhotoItem.Appearance(): quatefenPhotoContent.appearance);
		appearance.frame = target.getAppearanceFrame();
		appearance.size = (target.getAppearanceSize() == null ? null : target.getAppearanceSize().value());
		quatefenPhotoContent.mimeType = target.getMimeType();
		quatefenPhotoContent.uri = target.getRemoteUri();
		quatefenPhotoContent.appearance = appearance;
		self.value = ContentStorage.serializeQuatefenPhotoItem(quatefenPhotoContent);
		self.localValue = target.getLocalUri();
		self.contentId = target.getContentId();
		if (self.contentId == null && original != null) {
			self.contentId = original.contentId;
		}
		return self;
	}

	/**
	 * Copies URL, text, text style and preview flag from the view, keeping other fields of an
	 * existing stored appearance.
	 */
	private ViewContent toWeblinkContent(JsonConverter converter, WeblinkContentView target, ViewContent original) {
		ViewContent self = (original == null ? new ViewContent(WeblinkItem.TYPE) : original);
		WeblinkItem weblinkContent = ContentStorage.loadWeblinkItemIn(converter, self.value);
		if (weblinkContent == null) {
			weblinkContent = new WeblinkItem();
		}
		WeblinkItem.Appearance appearance = (weblinkContent.appearance == null ? new WeblinkItem.Appearance(): weblinkContent.appearance);
		appearance.text = target.getAppearanceText();
		appearance.textStyle = (target.getAppearanceTextStyle() == null ? null : target.getAppearanceTextStyle().value());
		appearance.preview = target.getAppearancePreview();
		weblinkContent.url = target.getUrl();
		weblinkContent.appearance = appearance;
		self.value = ContentStorage.serializeWeblinkItem(weblinkContent);
		self.contentId = target.getContentId();
		if (self.contentId == null && original != null) {
			self.contentId = original.contentId;
		}
		return self;
	}

	/**
	 * Callback shape for the recursive walk in collectContents: the accumulator first, then the
	 * group to visit.
	 */
	interface GroupVisitor<A, B> {
		void visit(A arg, B target);
	}

	/**
	 * Walks the container in display order, recursing into nested groups, and turns each known
	 * content view into a ViewContent. Empty text views are skipped, and unknown leaf views are
	 * logged in debug builds and left out.
	 */
	protected ArrayList<ViewContent> collectContents() {

		LinearLayout target = this.contentsLayout;

		// save new contents
		ArrayList<ViewContent> list = new ArrayList<>();
		final JsonConverter converter = new JsonConverter();
		new GroupVisitor<ArrayList<ViewContent>, ViewGroup>() {
			@Override
			public void visit(ArrayList<ViewContent> arg, ViewGroup group) {
				if(group == null) {
					return;
				}
				int count = group.getChildCount();
				for(int i = 0; i < count; i++) {
					View targetChild = group.getChildAt(i);
					Object tag = targetChild.getTag(R.id.vtag_content_data);
					ViewContent self = (tag instanceof ViewContent) ? (ViewContent) tag : null;

					if (targetChild instanceof TextContentView) {
						TextContentView contentView = (TextContentView)targetChild;
						if (TextUtils.isEmpty(contentView.getText())) {
							continue;
						}
						self = toTextContent(converter, contentView, self);
					} else if (targetChild instanceof BreakContentView) {
						self = toBreakContent(converter, (BreakContentView)targetChild, self);
					} else if (targetChild instanceof WeblinkContentView) {
						self = toWeblinkContent(converter, (WeblinkContentView)targetChild, self);
					} else if (targetChild instanceof QuatefenPhotoContentView) {
						self = toQuatefenPhotoContent(converter, (QuatefenPhotoContentView)targetChild, self);
					} else if (targetChild instanceof PhotoContentView) {
						self = toPhotoContent(converter, (PhotoContentView)targetChild, self);
					} else if (targetChild instanceof ViewGroup) {
						// do groups
						visit(arg, (ViewGroup)targetChild);
					} else {
						if(BuildConfigReader.debug) {
							Log.d(getClass().getSimpleName(), String.format("Unknown content view. [%s]", targetChild.getClass().getSimpleName()));
						}
					}
					// A group's children are added inside the recursive call; self is still null
					// for the group itself, so nothing extra is added.
					if(self != null) {
						arg.add(self);
					}
				}
			}
		}.visit(list, target);
		return list;
	}

	/**
	 * 現在の画面表示値からコメントを構築します
	 * @return	コメント
	 */
	/**
	 * True when the form differs from the comment being edited; for a new comment, when it holds
	 * any content.
	 */
	private boolean hasUnsavedChanges() {
		ViewComment current = buildComment();
		if (originalComment == null) {
			return current != null && current.contents != null && !current.contents.isEmpty();
		}
		// The comparison runs on serialized bytes, so any change in rating, content order or value
		// counts. For example, removing and re-adding the same rating gives equal bytes and no
		// prompt.
		return current == null || !java.util.Arrays.equals(originalComment.toBytes(), current.toBytes());
	}

	/**
	 * Starts from a clone of the original comment so its commentId and other fields carry over,
	 * then replaces rating and contents from the form; it never returns null.
	 */
	protected ViewComment buildComment() {
		ViewComment newComment = (this.originalComment == null) ? new ViewComment() : this.originalComment.clone();
		newComment.rating = this.ratingBar.getVisibility() == View.VISIBLE ? Integer.valueOf((int)this.ratingBar.getRating()) : null;
		newComment.contents = collectContents();
		return newComment;
	}

	private BaseContentView findContentView(String uuid) {
		return BaseContentView.getById(this.contentsLayout, uuid);
	}

	/**
	 * コメントが正しいかをチェック
	 * @return エラー内容
	 */
	public String validateComment() {
		// Called before every create or edit; it builds the comment from the views again instead
		// of reading a stored draft.
		Context context    = getActivity();

		ViewComment newComment = buildComment();
		if (newComment == null || newComment.contents == null || newComment.contents.size() == 0) {
			return context.getString(R.string.comment__error_content_missing);
		} else if (StampUtils.isFlagged()) {
			// Only with the stamp flag is text length checked, summed over all text items.
			// Example: two texts of 300 and 250 characters give 550, over the 500 limit, so the
			// length error is returned.
			int orgLength = 0;
			for (ViewContent content : newComment.contents) {
				ContentType contentType = ContentType.valueOfSelf(content.type);
				if (ContentType.TEXT.equals(contentType)) {
					TextItem textItem = ContentStorage.loadTextItem(content.value);
					if (!TextUtils.isEmpty(textItem.text)) {
						orgLength += textItem.text.length();
					}
				}
			}
			if (orgLength > 500) {
				return context.getString(R.string.comment__error_content_length, 500);
			}
		}

		return null;
	}

	/**
	 * Photos get a 500 ms delay before scrolling, other content none; the posted runnable does
	 * nothing if the fragment or container has been collected.
	 */
	protected void scrollToNewContent(ContentType contentType) {
		LinearLayout target = this.contentsLayout;
		WeakReference<CommentEditFragment> fragmentRef = new WeakReference<>(this);
		WeakReference<LinearLayout> contentsRef = new WeakReference<>(target);
		long delay = 0;
		if (ContentType.PHOTO.equals(contentType) || ContentType.QUATEFEN_PHOTO.equals(contentType)) {
			delay = 500;
		}
		target.postDelayed(new Runnable() {
			@Override
			public void run() {
				CommentEditFragment fragment = fragmentRef.get();
				LinearLayout contentsLayout = contentsRef.get();
				if (fragment == null || contentsLayout == null) {
					return;
				}
				fragment.scrollToBottom();
			}
		}, delay);
	}

	/**
	 * Scrolls so the bottom edge of the contents container is reached, in scroll view coordinates.
	 */
	protected void scrollToBottom() {
		if(this.scrollView != null && this.contentsLayout != null) {
			this.scrollView.smoothScrollTo(0, this.contentsLayout.getTop() +  this.contentsLayout.getHeight());
		}
	}

	/**
	 * Waits 300 ms for the rebuilt list to lay out, then scrolls to the top of the direct child of
	 * the container that holds the view with this UUID.
	 */
	protected void scrollToContent(final String uuid) {
		LinearLayout target = this.contentsLayout;
		WeakReference<CommentEditFragment> fragmentRef = new WeakReference<>(this);
		WeakReference<ScrollView> scrollRef = new WeakReference<>(this.scrollView);
		WeakReference<LinearLayout> contentsRef = new WeakReference<>(target);
		target.postDelayed(new Runnable() {
			@Override
			public void run() {
				CommentEditFragment fragment = fragmentRef.get();
				ScrollView scrollView = scrollRef.get();
				LinearLayout contentsLayout = contentsRef.get();
				if (fragment == null || scrollView == null || contentsLayout == null) {
					return;
				}
				View childView = BaseContentView.getById(contentsLayout, uuid);
				if (childView == null) {
					return;
				}
				// Climbs from the found view to the child whose parent is the container, since
				// getTop of a nested view is relative to its own group. If the container is never
				// reached, top stays -1 and no scroll happens.
				int top = -1;
				while (childView != null) {
					ViewParent parent = childView.getParent();
					if (parent == null) {
						break;
					}
					if (contentsLayout.equals(parent)) {
						top = childView.getTop();
						break;
					}
					childView = (parent instanceof View) ? (View)parent : null;
				}
				if (top < 0) {
					return;
				}
				scrollView.smoothScrollTo(0, contentsLayout.getTop() + top);
			}
		}, 300);
	}

	/**
	 * Local-ID save: sync IDs are passed as null so the task resolves them from the database rows.
	 */
	private void saveComment(Long calendarId, Long eventId) {
		SaveCommentTask saveCommentTask = new SaveCommentTask(getActivity(), CommentEditFragment.this, calendarId, eventId, null, null, buildComment(), originalComment, isEditable());
		saveCommentTask.execute();
	}

	/**
	 * Sync-ID save: local IDs are passed as null, which skips every database lookup and upload in
	 * the task.
	 */
	private void saveSyncedComment(String calendarSyncId, String eventSyncId) {
		SaveCommentTask saveCommentTask = new SaveCommentTask(getActivity(), CommentEditFragment.this, null, null, calendarSyncId, eventSyncId, buildComment(), originalComment, isEditable());
		saveCommentTask.execute();
	}

	private void updateButtonsForComment(ViewCalendar calendar, ViewEvent event) {
		updateButtons(calendar, event, this.originalComment);
	}

	/**
	 * Removes the content the add-item dialog asks to delete, with the same follow-up as a
	 * confirmed deletion.
	 */
	@Override
	public void onDeleteRequested(String contentUuid) {
		deleteContent(contentUuid);
	}

	/**
	 * After a removal, a trailing text view is restored if needed; with the stamp flag the photo
	 * button is shown again, since the one pending photo may be the removed item.
	 */
	private void deleteContent(String contentId) {
		BaseContentView.removeContent(getActivity(), this.contentsLayout, contentId);
		// コンテンツ編集可能なら、デフォルトのテキストを補う
		if (isContentEditable()) {
			addDefaultContent();
		}
		// スタンプカードフラグの場合、写真ボタンを表示する
		if(StampUtils.isFlagged()) {
			photoButton.setVisibility(View.VISIBLE);
		}
	}
}
