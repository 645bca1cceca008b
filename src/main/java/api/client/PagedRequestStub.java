/*
 * Concrete PageRequest with a null element class and a null initial token. Creating it needs a
 * BillingClient because PageRequest is an inner class.
 */
package api.client;

import com.google.api.client.http.HttpRequest;

import api.ApiResponse;

class PagedRequestStub extends BillingClient.PageRequest<ApiResponse> {
    /**
     * HTTPリクエストを新規作成して返す。
     */
    @Override
    protected HttpRequest buildRequest(String nextToken, String initialToken) {
        throw new AbstractMethodError();
    }

    protected PagedRequestStub(BillingClient client) {
        client.super(null, null);
    }
}
