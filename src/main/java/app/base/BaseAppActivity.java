package app.base;

/**
 * Base of app screens hosting one fragment (premium); a BaseActivity.
 */
public abstract class BaseAppActivity extends BaseActivity {
}
