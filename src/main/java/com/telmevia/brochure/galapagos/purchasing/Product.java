/*
 * Describes a purchasable item, built either from a billing JSON string or from an Amazon in-app
 * purchasing Item. Type maps each kind of item to the "inapp" or "subs" string that the billing
 * calls expect. toString returns the product as JSON. It returns the original string when there is
 * one; for Item-built products it builds the JSON once and caches it.
 */
package com.telmevia.brochure.galapagos.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        /**
         * Compares each type's string with the input. A null or unmatched input throws
         * IllegalArgumentException.
         */
        public static Type fromString(CharSequence str) {
            if (str != null) {
                for (Type type: Type.values()) {
                    if (type.toString().contentEquals(str)) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }

    public final String id;
    public final Type type;
    public final String price;
    public final String title;
    public final String description;
    private String _json;

    // Load product from json
    public Product(String responseJson) throws JSONException {
        _json = responseJson;
        JSONObject json = new JSONObject(_json);

        id = json.optString("productId");
        type = Type.fromString(json.optString("type"));
        price = json.optString("price");
        title = json.optString("title");
        description = json.optString("description");
    }

    /**
     * Only the ENTITLED and SUBSCRIPTION item types are accepted. _json stays null here, so
     * toString builds the JSON later.
     */
    public Product(Item item) throws IllegalArgumentException {
        id = item.getSku();

        price = item.getPrice();
        title = item.getTitle();
        description = item.getDescription();

        if (item.getItemType() == Item.ItemType.ENTITLED) {
            type = Type.SINGLE;
        } else if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Type.SUBSCRIPTION;
        } else {
            throw new IllegalArgumentException("We don't support such item type: " + item.getItemType());
        }
    }

    @Override
    public String toString() {
        // If put throws, _json stays null, so this call returns null and the next call tries
        // again.
        if (_json == null) {
            JSONObject json = new JSONObject();
            try {
                String[] names  = { "productId", "type",  "price", "title", "description" };
                String[] values = {  id,          type.toString(), price, title, description };

                for (int i = 0; i < names.length; i++) {
                    json.put(names[i], values[i]);
                }

                _json = json.toString();
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
            }
        }
        return _json;
    }
}
