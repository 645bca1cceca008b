package base;

import app.base.BaseActivity;

/**
 * Base of activities that start the app's services (ServiceStartActivity); an app.base.BaseActivity.
 */
public abstract class BaseActivity2 extends BaseActivity {
}
