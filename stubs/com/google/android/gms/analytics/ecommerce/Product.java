// Stand-in for Google Analytics' ecommerce.Product (play-services-analytics).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private String id;
    private String name;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    /** The product's hit parameters under the given prefix (for HitBuilders). */
    public Map<String, String> toHit(String prefix) {
        Map<String, String> hit = new HashMap<>();
        if (id != null)
            hit.put(prefix + "id", id);
        if (name != null)
            hit.put(prefix + "nm", name);
        return hit;
    }
}
