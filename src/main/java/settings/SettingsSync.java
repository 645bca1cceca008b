package settings;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import json.JsonConverter;

/**
 * Fetches the settings that the app receives from its servers (the remote configuration: the
 * event calendar list and banner, the modes) and stores them through SettingsStore, where
 * ModeManager and EventCalendarUtil read them. The server answers {"entries": {key: value}};
 * a value that is not text is kept as its JSON text.
 */
public final class SettingsSync {

    private static final String TAG = "SettingsSync";

    private static final SettingsSync INSTANCE = new SettingsSync();

    private SettingsSync() {
    }

    public static SettingsSync getInstance() {
        return INSTANCE;
    }

    /** Starts fetching the remote settings in the background; the settings stored before stay until it answers. */
    public void init(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, TAG).start();
    }

    /**
     * Reads a JSON document of the remote configuration (the settings, the event actions), waiting
     * for the server: call it off the UI thread.
     */
    public static JsonNode fetch(String url) throws IOException {
        HttpRequest request = HttpTransportFactory.create().createRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setConnectTimeout(BuildConfigReader.cloudServiceDefaultConnTimeout);
        request.setReadTimeout(BuildConfigReader.cloudServiceDefaultReadTimeout);
        HttpResponse response = request.execute();
        try {
            return new JsonConverter().readTree(response.getContent());
        } finally {
            response.disconnect();
        }
    }

    /** Fetches the remote settings and stores them; when the server can't be read, nothing changes. */
    private void fetch() {
        try {
            JsonNode entries = fetch(BuildConfigReader.remoteSettingsUrl).path("entries");
            Map<String, String> values = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = entries.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode value = field.getValue();
                values.put(field.getKey(), value.isTextual() ? value.asText() : value.toString());
            }
            SettingsStore.getInstance().putAll(values);
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, "remote settings not fetched", e);
            }
        }
    }
}
