/*
 * Defines one constant per carrier billing service. Each bundles a carrier identifier, OAuth2
 * parameters, billing and cancellation page URLs with their redirect URIs, and the name of the
 * flow class that handles it. The page URLs are built once, at class load, from the scheme, host
 * and path prefix in BuildConfigReader plus a fixed path per constant. The constructor derives a
 * domain string from the identifier, and serviceIdOf maps an identifier back to its constant.
 */
package billing3;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.BuildConfigReader;
import oauth2.OAuth2Params;
import com.google.api.client.http.GenericUrl;

/**
 * ブラウザ型認証サービスID定義
 */
public enum BillingService {
    /**
     * The first argument is a CarrierType identifier, which becomes serviceId and the source of
     * serviceDomain. The billing and cancel URLs of a constant differ only in their last path
     * segment.
     */
    AU (
            CarrierType.AU.value(),
            OAuth2Params.AU,
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/auone/billing"),
            "jopen-au://cb-billing",
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/auone/cancellation"),
            "jopen-au://cb-cancel",
            BillingOAuthFlow.class.getName()),
    DOCOMO (
            CarrierType.DOCOMO.value(),
            OAuth2Params.DOCOMO,
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/docomo/billing"),
            "jopen-dcm://cb-billing",
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/docomo/cancellation"),
            "jopen-dcm://cb-cancel",
            BillingOAuthFlow.class.getName()),
    SOFTBANK (
            CarrierType.SOFTBANK.value(),
            OAuth2Params.SOFTBANK,
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/softbank/billing"),
            "jopen-sb://cb-billing",
            buildUrl(BuildConfigReader.billingWebScheme, BuildConfigReader.billingWebHost, BuildConfigReader.billingWebPathPrefix, "/v1/softbank/cancellation"),
            "jopen-sb://cb-cancel",
            BillingOAuthFlow.class.getName()),
    ;

    private String serviceId;
    private OAuth2Params oauth2Params;
    private String billingUrl;
    private String billingRedirectUri;
    private String cancelUrl;
    private String cancelRedirectUri;
    /**
     * Not passed in; the constructor derives it from serviceId.
     */
    private String serviceDomain;
    /**
     * Every constant names BillingOAuthFlow here.
     */
    private String helperClassName;

    private BillingService(String serviceId, OAuth2Params oauth2Params,
                           String billingUrl, String billingRedirectUri,
                           String cancelUrl, String cancelRedirectUri,
                           String helperClassName) {
        this.serviceId = serviceId;
        this.oauth2Params = oauth2Params;
        this.billingUrl = billingUrl;
        this.billingRedirectUri = billingRedirectUri;
        this.cancelUrl = cancelUrl;
        this.cancelRedirectUri = cancelRedirectUri;
        this.helperClassName = helperClassName;

        // ドメイン名を導出
        final List<String> data = Arrays.asList(serviceId.split("\\."));
        // Reversing the dot-separated parts turns an identifier such as a.b.c into c.b.a; an
        // identifier with no dot comes back unchanged.
        Collections.reverse(data);
        this.serviceDomain = TextUtils.join(".", data);
        // Logs once per constant, when the enum class is initialised.
        Log.d("BillingParams", "service domain: " + this.serviceDomain);
    }

    /**
     * appendRawPath adds both parts without encoding them, so basePath and path must already be
     * URL-safe. For example, prefix /api with path /v1/x gives the URL path /api/v1/x.
     */
    private static String buildUrl(String scheme, String host, String basePath, String path) {
        GenericUrl req = new GenericUrl();
        req.setScheme(scheme);
        req.setHost(host);
        req.appendRawPath(basePath);
        req.appendRawPath(path);
        return req.build();
    }

    /**
     * Matches serviceId exactly and case-sensitively; returns null for an unknown or null
     * identifier.
     */
    public static BillingService serviceIdOf(String serviceId) {
        for( BillingService service : BillingService.values() ) {
            if( service.getServiceId().equals(serviceId) )
                return service;
        }
        return null;
    }

    public String getBillingRedirectUri() {
        return billingRedirectUri;
    }

    public String getBillingUrl() {
        return billingUrl;
    }

    public String getCancelRedirectUri() {
        return cancelRedirectUri;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public String getHelperClassName() {
        return helperClassName;
    }

    public OAuth2Params getOauth2Params() {
        return oauth2Params;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    public String getServiceId() {
        return serviceId;
    }
}
