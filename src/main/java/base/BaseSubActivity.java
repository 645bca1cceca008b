package base;

import app.base.BaseActivity;

/**
 * Base of sub-screen activities (market history, product detail); an app.base.BaseActivity.
 */
public abstract class BaseSubActivity extends BaseActivity {
}
