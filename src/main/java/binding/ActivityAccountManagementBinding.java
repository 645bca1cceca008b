package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatefen.agenda.R;

/**
 * The views of layout activity_account_management, looked up once (what view binding would
 * generate for it).
 */
public final class ActivityAccountManagementBinding {
    private final View root;
    public final WebView webView;
    public final View progressView;
    public final TextView titleView;

    private ActivityAccountManagementBinding(View root) {
        this.root = root;
        this.webView = (WebView) root.findViewById(R.id.web_view);
        this.progressView = root.findViewById(R.id.progress_view);
        this.titleView = (TextView) root.findViewById(R.id.title_view);
    }

    public static ActivityAccountManagementBinding inflate(LayoutInflater inflater) {
        return new ActivityAccountManagementBinding(inflater.inflate(R.layout.activity_account_management, null, false));
    }

    public View getRoot() {
        return root;
    }
}
