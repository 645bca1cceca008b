/*
 * Describes one image to load: its kind (online, app resource or local), its Uri wrapped in a
 * UriWithAuth, and either a target width and height or an explicit scale. The static factories
 * build Uris in fixed layouts: a file scheme with an empty authority and the absolute path, or a
 * resource scheme with the package name as authority and the numeric id as the first path segment.
 * kindOf and resourceIdOf read those layouts back from the scheme and first segment. equals
 * compares all five fields. hashCode is taken from the string that toString builds, which is the
 * source Uri with kind, w, h and s query parameters appended.
 */
package app.cache;

import android.net.Uri;

import app.util.CompareUtils;

import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;
import java.util.List;

/**
 * 画像ソース
 */
public class ImageSource2 {
    /**
     * ImageSource種別
     */
    public final SourceKind kind;
    /**
     * ImageSource識別子
     */
    public final UriWithAuth source;
    /**
     * ImageSource幅
     */
    public final int width;
    /**
     * ImageSource高さ
     */
    public final int height;
    /**
     * ImageSource倍率
     */
    public final Float scale;

    /**
     * ImageSource2を作成する
     * @param kind ImageSource種別
     * @param source ImageSource識別子
     * @param width ImageSource幅
     * @param height ImageSource高さ
     */
    public ImageSource2(SourceKind kind, UriWithAuth source, int width, int height) {
        this.kind = kind;
        this.source = source;
        this.width = width;
        this.height = height;
        // A null scale marks size mode, and hasScale reports false for objects made by this
        // constructor.
        this.scale = null;
    }

    /**
     * ImageSource2を作成する
     * @param kind ImageSource種別
     * @param source ImageSource識別子
     * @param scale ImageSource倍率
     */
    public ImageSource2(SourceKind kind, UriWithAuth source, float scale) {
        this.kind = kind;
        this.source = source;
        // In scale mode width and height are 0, and toString leaves out w and h when they are not
        // positive, so a scaled source prints only kind and s.
        this.width = 0;
        this.height = 0;
        this.scale = scale;
    }

    /**
     * ImageSource2を作成する
     * @param kind ImageSource種別
     * @param source ImageSource識別子
     * @param width ImageSource幅
     * @param height ImageSource高さ
     */
    public ImageSource2(SourceKind kind, Uri source, int width, int height) {
        // Wraps the plain Uri and delegates, keeping the kind exactly as passed instead of
        // deriving it from the scheme.
        this(kind, new UriWithAuth(source), width, height);
    }

    /**
     * UriのURL規定のスキーム名からImageSource種別を取得する
     * @param source UriのURL規定
     * @return ImageSource種別
     */
    public static SourceKind kindOfSource(UriWithAuth source) {
        // Reads the wrapped Uri, so the kind depends only on the scheme and never on any
        // authentication data.
        return kindOf(source.uri);
    }

    /**
     * UriのURL規定のスキーム名からImageSource種別を取得する
     * @param source UriのURL規定
     * @return ImageSource種別
     */
    public static SourceKind kindOf(Uri source) {
        String scheme = source.getScheme();
        // The test is case-sensitive, and a Uri without a scheme gives null here, which matches
        // neither test.
        if("http".equals(scheme) || "https".equals(scheme)) {
            return SourceKind.ONLINE;
        } else if("resource".equals(scheme)) {
            return SourceKind.APP_RES;
        }
        // Every other scheme, including file, content or none, counts as local.
        return SourceKind.LOCAL;
    }

    /**
     * UriのURL規定のスキーム名が"resource"のときリソースIDを取得する
     * @param source UriのURL規定
     * @return リソースID(取得できないときは-1)
     */
    public static int resourceIdOfSource(UriWithAuth source) {
        return resourceIdOf(source.uri);
    }

    /**
     * UriのURL規定のスキーム名が"resource"のときリソースIDを取得する
     * @param source UriのURL規定
     * @return リソースID(取得できないときは-1)
     */
    public static int resourceIdOf(Uri source) {
        int resourceId = -1;
        // Any non-resource Uri yields -1 without looking at its path.
        if(!SourceKind.APP_RES.equals(kindOf(source))) {
            return resourceId;
        }
        List<String> segments = source.getPathSegments();
        if(segments != null && segments.size()> 0) {
            try {
                String value = segments.get(0);
                resourceId = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                resourceId = -1;
            }
        }
        return resourceId;
    }

    /**
     * ファイルからローカル画像ファイルのImageSourceを作成する
     * @param file ローカル画像ファイル
     * @param width 表示幅(画像拡大縮小に使用)
     * @param height 表示高さ(画像拡大縮小に使用)
     */
    public static ImageSource2 ofFile(File file, int width, int height) {
        // The whole absolute path is appended as a single path segment after the empty authority.
        Uri.Builder builder = new Uri.Builder().scheme("file").authority("");
        Uri uri = builder.appendPath(file.getAbsolutePath()).build();
        return new ImageSource2(SourceKind.LOCAL, uri, width, height);
    }

    /**
     * アプリケーション内のリソースからImageSourceを作成する
     * @param packageName リソース所属のパッケージ名
     * @param resourceId アプリケーション内のリソースID
     */
    public static ImageSource2 ofResource(String packageName, int resourceId) {
        // Builds the same layout that resourceIdOf parses: package as authority and the id as the
        // only segment. Width and height of 0 mean no size hint.
        Uri.Builder builder = new Uri.Builder().scheme("resource").authority(packageName);
        Uri uri = builder.appendPath(String.valueOf(resourceId)).build();
        return new ImageSource2(SourceKind.APP_RES, uri, 0, 0);
    }

    /**
     * アプリケーション内のリソースからImageSourceを作成する
     * @param packageName リソース所属のパッケージ名
     * @param resourceId アプリケーション内のリソースID
     * @param width 表示幅(画像拡大縮小に使用)
     * @param height 表示高さ(画像拡大縮小に使用)
     */
    public static ImageSource2 ofResourceSized(String packageName, int resourceId, int width, int height) {
        // Builds the same Uri as ofResource, but carries a display size for scaling.
        Uri.Builder builder = new Uri.Builder().scheme("resource").authority(packageName);
        Uri uri = builder.appendPath(String.valueOf(resourceId)).build();
        return new ImageSource2(SourceKind.APP_RES, uri, width, height);
    }

    public static ImageSource2 ofUriScaled(Uri uri, float scale) {
        // Unlike the constructors, this path derives the kind from the scheme.
        return ofSourceScaled(new UriWithAuth(uri), scale);
    }

    public static ImageSource2 ofUriSized(Uri uri, int width, int height) {
        // Wraps the Uri and derives the kind from its scheme, as ofUriScaled does.
        return ofSourceSized(new UriWithAuth(uri), width, height);
    }

    /**
     * UriとscaleからImageSourceを取得する
     * @param source UriのURL規定
     * @param scale 画像拡大縮小率
     */
    public static ImageSource2 ofSourceScaled(UriWithAuth source, float scale) {
        // The kind comes from kindOfSource, so an http or https Uri becomes ONLINE whatever the
        // caller intends.
        return new ImageSource2(kindOfSource(source), source, scale);
    }

    /**
     * UriとsizeからImageSourceを取得する
     * @param source UriのURL規定
     * @param width 表示幅(画像拡大縮小に使用)
     * @param height 表示高さ(画像拡大縮小に使用)
     */
    public static ImageSource2 ofSourceSized(UriWithAuth source, int width, int height) {
        // Sized counterpart of ofSourceScaled, with the same scheme-based kind.
        return new ImageSource2(kindOfSource(source), source, width, height);
    }

    /**
     * ImageSource種別が"resource"のときリソースIDを取得する
     * @return リソースID
     */
    public int getResourceId() {
        // Re-parses the Uri rather than checking this.kind, so it returns -1 whenever the scheme
        // is not resource, even if kind says APP_RES.
        return resourceIdOfSource(source);
    }

    /**
     * ImageSource識別子をUri形式で取得する
     * @return Uri
     */
    public Uri getUri() {
        return source.uri;
    }

    /**
     * 明示的な表示倍率の有無を取得する
     */
    public boolean hasScale() {
        // Only the scale constructor sets a value, so this separates scaled from sized sources.
        return scale != null;
    }

    /* (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof ImageSource2) {
            ImageSource2 s = (ImageSource2)o;
            // All five fields must match, including a null scale on both sides for sized sources.
            result = (CompareUtils.objectsEqual(this.kind, s.kind)
                    && CompareUtils.objectsEqual(this.source, s.source)
                    && CompareUtils.intsEqual(this.width, s.width)
                    && CompareUtils.intsEqual(this.height, s.height)
                    && CompareUtils.objectsEqual(this.scale, s.scale));
        }
        return result || super.equals(o);
    }

    /* (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Two sources whose toString output is the same hash alike. For example, the same Uri with
        // the same kind and a size of 100x50 gives identical strings.
        return toString().hashCode();
    }

    /* (非 Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        Uri.Builder builder = this.source.uri.buildUpon();
        if(this.kind != null) {
            builder.appendQueryParameter("kind", this.kind.value());
        }
        if(this.width > 0) {
            builder.appendQueryParameter("w", String.valueOf(this.width));
        }
        if(this.height > 0) {
            builder.appendQueryParameter("h", String.valueOf(this.height));
        }
        if(this.scale != null) {
            // A scale of 1.5f is written as s=1.5.
            builder.appendQueryParameter("s", String.valueOf(this.scale));
        }
        return builder.build().toString();
    }
}
