/*
 * Loads the third-party account rows whose service_id equals the given service's value, sorted by
 * service_id, then priority, then _id, and returns them as a list.
 */
package app.calendar.query;

import android.content.Context;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.ThirdpartyAccountDao;

import java.util.List;

import json.JsonConverter;
import plugin.PluginConfig;

public class ThirdpartyAccountSync {
    private static final JsonConverter lock = new JsonConverter();

    public static List<QuatefenContract.ThirdpartyAccount> getThirdpartyAccountsByService(Context context, PluginConfig service) {
        ThirdpartyAccountDao dao = (ThirdpartyAccountDao)DaoManager.getDao(QuatefenContract.ThirdpartyAccount.class);
        TypedCursor<QuatefenContract.ThirdpartyAccount> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                "service_id=?", SqlUtils.toStringArgs(service.value()), "service_id,priority,_id");
        try {
            // The cursor is closed in finally both after toList returns and when it throws.
            return cursor.toList();
        } finally {
            cursor.close();
        }
    }
}
