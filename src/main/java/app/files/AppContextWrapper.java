/*
 * Wraps an Android Context so the API clients and HTTP interceptors share one context type.
 */
package app.files;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * アプリケーションコンテキスト
 */
public class AppContextWrapper extends ContextWrapper {
    public AppContextWrapper(Context base) {
        super(base);
    }
}
