// Stand-in for Google Mobile Ads' AdRequest: a plain holder of keywords and network extras.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    private final List<String> keywords;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
        networkExtras = builder.networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
