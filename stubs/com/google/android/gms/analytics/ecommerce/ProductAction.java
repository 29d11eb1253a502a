// Stand-in for Google Analytics' ecommerce.ProductAction (play-services-analytics).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> hit = new HashMap<>();

    public ProductAction(String action) {
        hit.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        hit.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        hit.put("&ta", affiliation);
        return this;
    }

    public ProductAction setProductActionList(String productActionList) {
        hit.put("&pal", productActionList);
        return this;
    }

    /** The action's hit parameters (for HitBuilders). */
    public Map<String, String> toHit() {
        return new HashMap<>(hit);
    }
}
