/*
 * Lets the user create, edit or delete their own rating and comment for one market product. On
 * first display it asks the server for the user's existing rating. The answer switches the screen
 * between create mode and edit/delete mode, and records a hash of the loaded input. Create, edit
 * and delete each run a background request through a freshly built SearchClient and finish the
 * activity on success. Any failure shows an error dialog whose OK button also finishes the
 * activity. Leaving with the cancel button or the back key compares the current input against the
 * stored hash and asks for confirmation when it differs.
 */
package app.market.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import agreement.DialogAsyncTask;
import api.client.SearchClient;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.files.AuthException;
import app.files.TokenStoreContext;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import http.HttpTransportFactory;
import com.google.api.client.http.HttpResponseException;
import json.JsonConverter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

public class MarketRatingFragment extends BaseFragment2 implements View.OnClickListener, View.OnKeyListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {
    private static final String TAG = MarketRatingFragment.class.getSimpleName();

    private static final String ARG_PRODUCT_ID = "product_id";
    private static final String ARG_RATING = "rating";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_IS_NEW = "arg_is_new";
    private static final String ARG_DATA_HASH = "arg_data_hash";
    /**
     * Request ids passed to JAlertDialogFragment; onDialogClick receives the same id back and uses
     * it to decide what the positive button does.
     */
    private static final int DID_ERROR = 1;
    private static final int DID_DELETE = 2;
    private static final int DID_QUERY_ERROR = 6;

    private JButton createButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private RatingBar ratingBar;
    private JEditText commentView;

    /**
     * Product whose rating is shown; every server call in this class is made for this id.
     */
    private String productId;
    /**
     * Last star count read from the server or from the rating bar, kept as a whole number because
     * the bar value is cast to int.
     */
    private Integer rating;
    private String comment;
    /**
     * Three states: null means the server has not yet been asked, true means no rating exists
     * (create mode), false means an existing rating was loaded (edit mode).
     */
    private Boolean isNew;
    /**
     * Baseline hash of the rating and comment taken right after the server answer; isDataChanged
     * compares the live input against it.
     */
    private byte[] dataHash = null;

    /**
     * Creates the fragment for one product and puts the title resource, product id and an is-new
     * flag into its arguments. onCreateView reads only the product id from these arguments, so
     * isNew stays null on a fresh start and onViewCreated queries the server.
     */
    public static MarketRatingFragment newInstance(String productId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.markets__write_comment);
        args.putString(ARG_PRODUCT_ID, productId);
        args.putBoolean(ARG_IS_NEW, true);
        MarketRatingFragment instance = new MarketRatingFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView runs first and fills isNew only from saved state, so a null here means a
        // first start and the rating is fetched. After a restore, the saved rating and comment are
        // put back into the widgets instead.
        if(this.isNew == null) {
            queryRating();
        } else {
            if(this.rating != null) ratingBar.setRating(this.rating);
            commentView.setText(this.comment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_rating, container, false);
        Bundle args = getArguments();

        this.createButton = (JButton) view.findViewById(R.id.create);
        this.editButton = (JButton) view.findViewById(R.id.edit);
        this.deleteButton = (JButton) view.findViewById(R.id.delete);
        this.cancelButton = (JButton) view.findViewById(R.id.cancel);
        this.ratingBar = (RatingBar) view.findViewById(R.id.rating);
        this.commentView = (JEditText) view.findViewById(R.id.rating_comment);

        this.createButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Saved state takes priority over the arguments so a recreated fragment keeps the mode,
        // input and baseline hash it had. A missing rating key restores as 0 rather than null.
        if(savedInstanceState != null) {
            this.productId = (savedInstanceState.containsKey(ARG_PRODUCT_ID) ? savedInstanceState.getString(ARG_PRODUCT_ID) : null);
            this.rating = (savedInstanceState.containsKey(ARG_RATING) ? savedInstanceState.getInt(ARG_RATING) : 0);
            this.comment = (savedInstanceState.containsKey(ARG_COMMENT) ? savedInstanceState.getString(ARG_COMMENT) : null);
            this.isNew = (savedInstanceState.containsKey(ARG_IS_NEW) ? savedInstanceState.getBoolean(ARG_IS_NEW) : null);
            this.dataHash = (savedInstanceState.containsKey(ARG_DATA_HASH) ? savedInstanceState.getByteArray(ARG_DATA_HASH) : null);
        } else if(args != null) {
            this.productId = (args.containsKey(ARG_PRODUCT_ID) ? args.getString(ARG_PRODUCT_ID) : null);
        }
        // Buttons start in create mode unless restored state shows an existing rating was loaded.
        // Otherwise queryRating switches them to edit mode when the server returns an existing rating.
        boolean editMode = Boolean.FALSE.equals(this.isNew);
        this.createButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        this.editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        this.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Each field is written only when it is set, and the restore code treats an absent key as
     * unset. An empty comment is not saved and comes back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!StringUtils.isEmpty(this.productId)) outState.putString(ARG_PRODUCT_ID, this.productId);
        if(this.rating != null) outState.putInt(ARG_RATING, this.rating);
        if(!StringUtils.isEmpty(this.comment)) outState.putString(ARG_COMMENT, this.comment);
        if(this.isNew != null) outState.putBoolean(ARG_IS_NEW, this.isNew);
        if(this.dataHash != null) outState.putByteArray(ARG_DATA_HASH, this.dataHash);
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (view == null ? -1 : view.getId()) {
            case R.id.create:
            case R.id.edit: {
                // Create and edit share one path: submitRating sends a put request either way, and
                // the server decides whether the rating is new or replaced.
                String error = validateRating();
                if(!TextUtils.isEmpty(error)) {
                    // エラー表示
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1,
                            new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(error).setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(getActivity(), dialog);
                } else {
                    submitRating();
                }
                break;
            }
            // Deletion is not sent immediately; the confirmation dialog's positive button reaches
            // onDialogClick with DID_DELETE, which then calls deleteRating.
            case R.id.delete: {
                // 削除
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DID_DELETE,
                        new JAlertDialogFragment.Builder().setTitle(R.string.confirm_delete).setMessage(R.string.confirm_delete_explanation)
                                .setPositiveButton(R.string.ok)
                                .setNegativeButton(R.string.no));
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.cancel: {
                // With unsaved changes the user must confirm leaving; with none the activity
                // simply closes.
                if(isDataChanged()) {
                    confirmDelete();
                } else {
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Consumes the back key only on key-down and only when the input differs from the baseline. In
     * every other case it returns false so the normal back handling still runs.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK && isDataChanged()) {
            confirmDelete();
            return true;
        }
        return false;
    }

    @Override
    public void onDialogClick(int i, Bundle bundle, DialogInterface dialogInterface, int button) {
        switch (i) {
            case DID_ERROR: {
                // OK on a failed save or delete closes the screen. The leave-without-saving
                // confirmation also uses this id, so its yes button closes the screen too.
                if(button == DialogInterface.BUTTON_POSITIVE) getActivity().finish();
                break;
            }
            case DID_DELETE: {
                if(button == DialogInterface.BUTTON_POSITIVE) deleteRating();
                break;
            }
            // A failed initial lookup leaves the mode unknown, so OK closes the screen rather than
            // letting the user edit.
            case DID_QUERY_ERROR: {
                if(button == DialogInterface.BUTTON_POSITIVE) getActivity().finish();
                break;
            }
        }
    }

    @Override
    public void onDialogCancelled(int i, Bundle bundle, DialogInterface dialogInterface) {

    }

    @Override
    public void onDialogDismissed(int i, Bundle bundle, DialogInterface dialogInterface) {

    }

    /**
     * Fetches the user's existing rating in the background and uses the result code to choose the
     * mode. With 200 the loaded values are shown in edit mode, and with 404 (no rating yet) create
     * mode is kept. Any other code, including 0 from a network IOException, shows DID_QUERY_ERROR.
     * Both success paths store the baseline hash only after the widgets are filled.
     */
    private void queryRating() {
        // Weak references let the background task run without holding the activity or fragment
        // alive; a cleared activity makes doInBackground return null.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new DialogAsyncTask<Void, Void, Pair<Integer, RatingValue>>(getActivity(), this) {
            @Override
            protected Pair<Integer, RatingValue> doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;
                int resultCode = 0;
                RatingValue result = null;
                String accountName = QuatefenApplication.getInstance().getAccountName();
                SearchClient searchClient = null;
                try {
                    // A new credential store, token context and client are built for each request
                    // and released in the finally block.
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext storeContext = new TokenStoreContext(activity, credentialStore);
                    searchClient = new SearchClient(storeContext, accountName);
                    result = searchClient.getMyRating(productId);
                    resultCode = HttpURLConnection.HTTP_OK;
                } catch (HttpResponseException httpe) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (rating mine)", httpe);
                    // The HTTP status from the server is passed through, so a 404 here is what
                    // switches the screen to create mode.
                    resultCode = httpe.getStatusCode();
                } catch (AuthException ae) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (rating mine)", ae);
                    // Authentication failures are reported as 401, which onPostExecute treats as a
                    // general error.
                    resultCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } catch (IOException ie) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (rating mine)", ie);
                } finally {
                    try {
                        if (searchClient != null) searchClient.releaseResources();
                    } catch (IOException e) {
                    }
                }
                return Pair.create(resultCode, result);
            }

            @Override
            protected void onPostExecute(Pair<Integer, RatingValue> pair) {
                super.onPostExecute(pair);
                // A null pair means the activity was already gone when the task started, so no UI
                // is touched.
                if(pair == null) return;
                int resultCode = pair.first;
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    MarketRatingFragment.this.isNew = false;
                    RatingValue result = pair.second;
                    // A null rating from the server leaves both the field and the bar unchanged,
                    // while the comment is always copied, even when null.
                    if(result.rating != null) {
                        MarketRatingFragment.this.rating = result.rating;
                        MarketRatingFragment.this.ratingBar.setRating(MarketRatingFragment.this.rating);
                    }
                    MarketRatingFragment.this.comment = result.comment;
                    MarketRatingFragment.this.commentView.setText(MarketRatingFragment.this.comment);
                    MarketRatingFragment.this.createButton.setVisibility(View.GONE);
                    MarketRatingFragment.this.editButton.setVisibility(View.VISIBLE);
                    MarketRatingFragment.this.deleteButton.setVisibility(View.VISIBLE);
                    // The hash is taken from the widgets after they are filled, so loading the
                    // server values does not itself count as a change.
                    saveInitialHash();
                } else if (HttpURLConnection.HTTP_NOT_FOUND == resultCode) {
                    MarketRatingFragment.this.isNew = true;
                    MarketRatingFragment.this.createButton.setVisibility(View.VISIBLE);
                    MarketRatingFragment.this.editButton.setVisibility(View.GONE);
                    MarketRatingFragment.this.deleteButton.setVisibility(View.GONE);
                    // In create mode the baseline is the empty input, e.g. 0 stars and no text
                    // hash as "0". Touching the bar or typing then counts as a change.
                    saveInitialHash();
                } else {
                    // エラー表示
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DID_QUERY_ERROR,
                            new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(R.string.markets__failed_get_rating).setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * Reads the input on the UI thread before starting the task. The background thread only reads
     * the rating and comment fields captured here and never touches the widgets.
     */
    private void submitRating() {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        // The cast drops any fraction, e.g. a bar value of 3.5 is sent as 3.
        this.rating = (int) this.ratingBar.getRating();
        this.comment = this.commentView.getText().toString();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;
                int resultCode = 0;
                String accountName = QuatefenApplication.getInstance().getAccountName();
                SearchClient searchClient = null;
                try {
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext storeContext = new TokenStoreContext(activity, credentialStore);
                    searchClient = new SearchClient(storeContext, accountName);
                    // The same put call serves both the create and the edit button.
                    searchClient.putRating(productId, rating, comment);
                    resultCode = HttpURLConnection.HTTP_OK;
                } catch (HttpResponseException httpe) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (put rating)", httpe);
                    resultCode = httpe.getStatusCode();
                } catch (AuthException ae) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (put rating)", ae);
                    resultCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } catch (IOException ie) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (put rating)", ie);
                } finally {
                    try {
                        if (searchClient != null) searchClient.releaseResources();
                    } catch (IOException e) {
                    }
                }
                // Stays 0 when an IOException was caught, which onPostExecute treats as a failure.
                return resultCode;
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);
                // Null comes only from an activity that was gone before the request, so nothing is
                // shown.
                if(resultCode == null) return;
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    // On success the activity is closed; the weak reference may already be
                    // cleared, so it is checked first.
                    Activity activity = activityRef.get();
                    if(activity != null) activity.finish();
                } else {
                    // エラー表示
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DID_ERROR,
                            new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(R.string.markets__failed_put_rating).setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * Sends the delete request for productId after the user confirmed it. It follows the same
     * result-code handling as submitRating: success finishes the activity and failure shows a
     * DID_ERROR dialog.
     */
    private void deleteRating() {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;
                int resultCode = 0;
                String accountName = QuatefenApplication.getInstance().getAccountName();
                SearchClient searchClient = null;
                try {
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext storeContext = new TokenStoreContext(activity, credentialStore);
                    searchClient = new SearchClient(storeContext, accountName);
                    searchClient.deleteRating(productId);
                    resultCode = HttpURLConnection.HTTP_OK;
                } catch (HttpResponseException httpe) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (delete rating)", httpe);
                    resultCode = httpe.getStatusCode();
                } catch (AuthException ae) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (delete rating)", ae);
                    resultCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } catch (IOException ie) {
                    if (BuildConfigReader.debug)
                        Log.e(TAG, "Failed to query market. (delete rating)", ie);
                } finally {
                    try {
                        if (searchClient != null) searchClient.releaseResources();
                    } catch (IOException e) {
                    }
                }
                return resultCode;
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);
                // Null means the activity was gone before the request was made.
                if(resultCode == null) return;
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    Activity activity = activityRef.get();
                    if(activity != null) activity.finish();
                } else {
                    // エラー表示
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DID_ERROR,
                            new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(R.string.error_delete_explanation).setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(MarketRatingFragment.this.getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * Returns an error message when fewer than one star is set, otherwise null. onClick treats
     * null or empty as valid, e.g. a rating of 0.5 is rejected and 1.0 passes.
     */
    private String validateRating() {
        String error = null;
        if(this.ratingBar.getRating() < 1f) {
            error = getString(R.string.markets__rating_require);
        }
        return error;
    }

    /**
     * Asks whether to discard the unsaved input. The dialog reuses DID_ERROR, so its positive
     * button reaches the branch in onDialogClick that finishes the activity.
     */
    private void confirmDelete() {
        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DID_ERROR,
                new JAlertDialogFragment.Builder().setTitle(R.string.confirm_destruction).setMessage(R.string.confirm_destruction_explanation)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no));
        DialogHelper.showDialog(getActivity(), dialog);
    }

    /**
     * Records the current input as the unchanged state. The debug log prints the hash as Base64 so
     * two baselines can be compared by eye.
     */
    private void saveInitialHash() {
        this.dataHash = computeDataHash();
        if(BuildConfigReader.debug) Log.d(getClass().getSimpleName(), String.format("init data hash %s", Base64.encodeToString(this.dataHash, 0)));
    }

    // Hash of the current input, used to detect unsaved changes
    private byte[] computeDataHash() {
        // The whole-star count is joined with the comment text before hashing, e.g. 4 stars and
        // "nice" hash the string "4nice". Fractional stars therefore do not affect the result.
        return AppUtils.md5(((int) this.ratingBar.getRating() + this.commentView.getText().toString()).getBytes());
    }

    /**
     * Compares the live input against the stored baseline with a byte-by-byte equality check.
     */
    private boolean isDataChanged() {
        byte[] originalHash = this.dataHash;
        // When no baseline was stored, for example because the initial lookup failed, an empty
        // array is compared instead. Unless computeDataHash returns an empty array, the input then
        // counts as changed.
        if(originalHash == null) originalHash = new byte[0];
        byte[] newHash = computeDataHash();
        return !MessageDigest.isEqual(originalHash, newHash);
    }
}
