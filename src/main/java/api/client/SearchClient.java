/*
 * Market API client whose request builders always take scheme and host from the market settings in
 * BuildConfigReader, using only the path from the endpoint.
 */
package api.client;

import android.text.TextUtils;

import app.files.MarketApiClient;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;

public class SearchClient extends MarketApiClient {

    private static final String logTag = SearchClient.class.getSimpleName();

    public SearchClient(TokenStoreContext context) {
        super(context);
    }

    public SearchClient(TokenStoreContext context, String clientId) {
        super(context, clientId);
    }

    public class SearchRequestBuilder extends RequestBuilder {
        protected SearchRequestBuilder(String scheme, String host, String pathPattern) {
            super(scheme, host, pathPattern);
        }

        @Override
        public SearchRequestBuilder nextPage(String pageParm) {
            if(!TextUtils.isEmpty(pageParm)) {
                put("nextPageParm", pageParm);
            }
            return this;
        }

    }

    @Override
    public SearchRequestBuilder newRequest(ApiEndpoint endpoint) {
        // Overrides the base factory, so every request built here gets SearchRequestBuilder's
        // nextPage handling.
        return new SearchRequestBuilder(BuildConfigReader.marketApiScheme, BuildConfigReader.marketApiHost, endpoint.pathPattern);
    }

}
