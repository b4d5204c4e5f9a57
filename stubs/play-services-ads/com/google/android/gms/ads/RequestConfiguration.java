// Stand-in for Google Mobile Ads' RequestConfiguration: a plain holder of the values set.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    private final String maxAdContentRating;
    private final List<String> testDeviceIds;

    private RequestConfiguration(String maxAdContentRating, List<String> testDeviceIds) {
        this.maxAdContentRating = maxAdContentRating;
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private String maxAdContentRating;
        private final List<String> testDeviceIds = new ArrayList<>();

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds.clear();
            if (ids != null) testDeviceIds.addAll(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating, testDeviceIds);
        }
    }
}
