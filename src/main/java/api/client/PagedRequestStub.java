package api.client;

import com.google.api.client.http.HttpRequest;

class PagedRequestStub extends BillingClient.PageRequest<Object> {
    /**
     * HTTPリクエストを新規作成して返す。
     */
    @Override
    protected HttpRequest buildRequest(String nextToken, String initialToken) {
        // Always throws, so fetching a page through this class never builds a request.
        throw new AbstractMethodError();
    }

    protected PagedRequestStub() {
        super(null, null);
    }
}
