// Stand-in for the image loader's per-request info (not rebuilt here): the image's uri, the
// target that shows it, and the engine that loads it.
package app.imageloader.task;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

final class ImageLoadingInfo {

    final String uri;
    final ImageAware imageAware;
    final ImageLoaderEngine engine;

    ImageLoadingInfo(String uri, ImageAware imageAware, ImageLoaderEngine engine) {
        this.uri = uri;
        this.imageAware = imageAware;
        this.engine = engine;
    }
}
