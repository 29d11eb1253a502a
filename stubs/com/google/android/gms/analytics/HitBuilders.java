// Stand-in for Google Analytics' HitBuilders (play-services-analytics): each builder makes the hit's
// parameter map (Measurement Protocol keys).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();
        private int products;
        private int impressions;

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            hit.putAll(product.toHit("&pr" + (++products)));
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.putAll(action.toHit());
            return this;
        }

        public ScreenViewBuilder addImpression(Product product, String impressionList) {
            impressions++;
            hit.put("&il" + impressions + "nm", impressionList);
            hit.putAll(product.toHit("&il" + impressions + "pi1"));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
