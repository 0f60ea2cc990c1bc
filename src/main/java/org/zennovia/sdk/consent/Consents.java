/*
 * Holds a user's consent per numeric data category and named boolean agreements, and converts both
 * to and from JSON. The JSON form is an object with "categories", a list of {"id", "allow"}
 * objects, and "agreements", a map of keys to booleans; fromJson reads the same shape that toJson
 * writes.
 */
package org.zennovia.sdk.consent;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.zennovia.sdk.internal.Functional;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.JsonMappable;

public class Consents implements JsonMappable {

    public SparseBooleanArray consentsByCategory;
    public Map<String, Boolean> agreements;

    // Container that holds boolean values of
    // (consent-category-id, consent-allow/reject) pairs.
    public Consents() {

        // write consents to map, indexed by category id
        this.consentsByCategory = new SparseBooleanArray();
        this.agreements = new HashMap<>();
    }

    /**
     * Duplicate category ids resolve to the last occurrence, since consent overwrites the earlier
     * entry.
     */
    public static Consents fromJson(JsonData json) {
        Consents consents = new Consents();
        StreamSupport.stream((List<JsonData>) json.get("categories"))
                .map(consent -> new Consent(consent.getInt("id"), consent.get("allow")))
                .forEach(consent -> {
                    consents.consent(consent.categoryId, consent.consented);
                });

        JsonData jsonAgreements = json.get("agreements");
        jsonAgreements.copyToMap(consents.agreements);

        return consents;
    }

    public Consents consent(int categoryId, boolean allow) {
        consentsByCategory.put(categoryId, allow);
        return this;
    }

    /**
     * A category never set reads as false, SparseBooleanArray's default.
     */
    public boolean isConsented(int categoryId) {
        return consentsByCategory.get(categoryId);
    }

    public Consents setAgreement(String key, boolean allow) {
        agreements.put(key, allow);
        return this;
    }

    /**
     * A missing key reads as false.
     */
    public boolean isAgreed(String key) {
        return Optional.ofNullable(agreements.get(key)).orElse(false);
    }


    @Override
    public JsonData toJson() {
        return new JsonData()
                .put("categories", Functional.map(asList(), Consent::toJson))
                .put("agreements", new JsonData(agreements));
    }

    /**
     * Detached value pair used for iteration and JSON; it has no link back to the owning Consents.
     */
    public static class Consent implements JsonMappable {

        public int categoryId;
        public boolean consented;

        public Consent(int categoryId, boolean consented) {
            this.categoryId = categoryId;
            this.consented = consented;
        }

        @Override
        public JsonData toJson() {
            return new JsonData()
                    .put("id", categoryId)
                    .put("allow", consented);
        }
    }

    /**
     * Builds fresh Consent objects in ascending category-id order, the order SparseBooleanArray
     * keeps its keys; changing them does not alter this set.
     */
    public List<Consent> asList() {
        List<Consent> consents = new ArrayList<>(consentsByCategory.size());
        for (int i = 0; i < consentsByCategory.size(); i++) {
            consents.add(new Consent(
                    consentsByCategory.keyAt(i),
                    consentsByCategory.valueAt(i)));
        }
        return consents;
    }

}
