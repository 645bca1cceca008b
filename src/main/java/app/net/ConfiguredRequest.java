package app.net;

import m3.c_2;
import p3.e_2;
import p3.i_2;
import p3.t_2;
import s3.d_2;

public class ConfiguredRequest extends c_2 {
    public ConfiguredRequest(t_2 transport, d_2 formatter, e_2 request, String baseUrl) {
        super(transport, formatter, request, baseUrl);
    }

    /**
     * Delegates unchanged, so behaviour matches the superclass.
     */
    @Override
    public c_2 v(i_2 converter) {
        return super.v(converter);
    }
}
