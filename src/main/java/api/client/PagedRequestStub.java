package api.client;

import p3.m_2;

class PagedRequestStub extends BillingClient.PageRequest<Object> {
    /**
     * HTTPリクエストを新規作成して返す。
     */
    @Override
    protected m_2 buildRequest(String nextToken, String initialToken) {
        // Always throws, so fetching a page through this class never builds a request.
        throw new AbstractMethodError();
    }

    protected PagedRequestStub() {
        super(null, null);
    }
}
