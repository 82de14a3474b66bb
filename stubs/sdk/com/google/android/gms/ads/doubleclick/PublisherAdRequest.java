// Stand-in for Google Mobile Ads: an ad request (it carries nothing, as no ad is served).
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    /**
     * build() returns an empty request, as this builder takes no targeting or other settings.
     */
    public static final class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
