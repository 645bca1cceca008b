package app.files;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import o3.a_2;
import p3.f_2;
import p3.i_2;
import p3.k_2;
import p3.l_2;
import p3.m_2;
import p3.n_2;
import p3.o_2;
import p3.p_2;
import p3.t_2;
import p3.u_2;

import app.util.BuildConfigReader;

/**
 * HTTPアクセスインターセプター
 */
public class HttpLogInterceptor implements o_2, i_2, u_2, k_2 {
    /** ログ出力用タグ */
    protected final String tag = getClass().getSimpleName();
    /**
     * One transport per instance, chosen by a_2.a(); shutdown() ends it.
     */
    protected final t_2 transport;
    protected final Context context;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;

    public HttpLogInterceptor(final AppContextWrapper context) {
        this.transport = a_2.a();
        if(BuildConfigReader.debug) {
            Log.d(tag, String.format("selected http transport : %s", transport.getClass().getName()));
        }

        this.context = context;
        this.connectTimeout = BuildConfigReader.cloudServiceDefaultConnTimeout;
        this.readTimeout = BuildConfigReader.cloudServiceDefaultReadTimeout;
        this.writeTimeout = BuildConfigReader.cloudServiceDefaultRetry;
    }

    /**
     * リクエストファクトリを生成する
     * @return
     */
    public n_2 newCall() {
        return transport.d(this);
    }

    /**
     * リクエストの初期設定
     */
    @Override
    public void a(final m_2 call) {
        // Registers this instance for the call's hooks, then applies the timeouts. Changing the
        // public fields affects only calls set up later.
        call.p(this);
        call.v(this);
        call.o(this);
        call.m(connectTimeout);
        call.s(readTimeout);
        call.q(writeTimeout);
    }

    /**
     * リクエスト送信前処理 (デバッグ時は内容をログ出力)
     */
    @Override
    public void b(final m_2 call) throws UnsupportedEncodingException {
        if (BuildConfigReader.debug) {
            v3.l_2 headers = call.e();
            Log.d(tag, String.format("%s %s", call.h(), call.j().o()));
            for (Map.Entry entry : headers.entrySet()) {
                // 認証情報はログに出さない
                Object value = "Authorization".equalsIgnoreCase(String.valueOf(entry.getKey())) ? "********" : entry.getValue();
                Log.d(tag, String.format("%s: %s", entry.getKey(), value));
            }
            Log.d(tag, "");

            f_2 requestBody = call.b();
            if (requestBody != null) {
                Log.d(tag, String.format("Content-Type: %s", requestBody.a()));
                if (requestBody.a() != null
                    && (requestBody.a().startsWith("application/json") || requestBody.a().startsWith("text/"))) {
                    Charset charset = new l_2(requestBody.a()).e();
                    if (charset == null) {
                        charset = Charset.forName("utf-8");
                    }
                    ByteArrayOutputStream requestBodyBuffer = new ByteArrayOutputStream();
                    requestBody.writeTo(requestBodyBuffer);
                    Log.d(tag, new String(requestBodyBuffer.toByteArray(), charset.name()));
                }
            }
        }
    }

    /**
     * I/O例外発生時のリトライ判定
     */
    @Override
    public boolean c(final m_2 call, final boolean remain) {
        // Returns remain unchanged; the log labels true as RETRY and false as BREAK.
        if(BuildConfigReader.debug) {
            Log.d(tag, String.format("<<<<< I/O ERROR DETECTED. %s. >>>>>", remain ? "RETRY" : "BREAK"));
        }
        return remain;
    }

    /**
     * エラーレスポンス受信時の処理
     */
    @Override
    public boolean d(final m_2 call, final p_2 response, final boolean cancelled) throws IOException {
        // Always false here; TokenAuthHttp overrides this to act on a 401.
        if(BuildConfigReader.debug) {
            Log.e(tag, String.format(" > %d %s", response.h(), response.i()));
        }
        return false;
    }

    public void shutdown() {
        transport.e();
    }
}
