package app.net;

import m3.a_2;
import m3.c_2;
import m3.g_2;
import p3.e_2;
import p3.i_2;
import p3.t_2;
import s3.d_2;

public class RequestFactory extends a_2 {
    public RequestFactory(Builder builder) {
        super(builder);
    }

    @Override
    public c_2 h(String url) {
        // Each call builds a new ConfiguredRequest for url. It then applies a(), c() and d()
        // through v, A and B, in that order.
        return new ConfiguredRequest(f(), b(), new e_2(e()), url)
                .v(a())
                .A(c())
                .B(d());
    }

    public static class Builder extends a_2.a_3 {
        public Builder(g_2 atm, t_2 transport, d_2 formatter, e_2 request, i_2 converter, String clientId, String clientSecret) {
            super(atm, transport, formatter, request, converter, clientId, clientSecret);
        }

        /**
         * Returns a RequestFactory so that h creates ConfiguredRequest objects.
         */
        public a_2 h() {
            return new RequestFactory(this);
        }
    }
}
