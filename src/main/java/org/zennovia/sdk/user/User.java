/*
 * Holds a user's external id, account id and an attribute map, and converts to and from JSON under
 * the keys external_id, account_id and attributes.
 */
package org.zennovia.sdk.user;

import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.JsonMappable;

public class User implements JsonMappable {

    public String externalId;
    public String accountId;
    public JsonData attributes;

    public User(String externalId) {
        this.attributes = new JsonData();
        // The external id is mirrored as the id attribute, so it travels with the attributes.
        this.attributes.put("id", externalId);

        this.externalId = externalId;
    }

    public static User fromJson(JsonData data) {
        User user = new User(data.get("external_id"));
        user.accountId = data.get("account_id");
        // This replaces the map built by the constructor, so the id attribute survives only if the
        // stored attributes contain it.
        user.attributes = data.get("attributes");
        return user;
    }

    public <T> void setAttribute(String key, T value) {
        attributes.put(key, value);
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getExternalId() {
        return externalId;
    }

    @Override
    public JsonData toJson() {
        return new JsonData().put("external_id", externalId)
                .put("account_id", accountId)
                .put("attributes", attributes);
    }

}
