/*
 * Maps one data category between the server's JSON and plain fields. fromJson reads each key into
 * a field, and toJson writes the fields back under the same snake_case keys, with icon going
 * through maybePut instead of put.
 */
package org.zennovia.sdk.appinfo;

import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.JsonMappable;

/** A category of data that the app collects, which the user consents to for a reward in ABL. */
public class DataTypeCategory implements JsonMappable {

    /**
     * Key of the category in AppInfo.categories and in the consent screen's per-category map.
     */
    public int id;
    public String name;
    public String desc;
    public int rewardAmount;
    public String icon;

    public static DataTypeCategory fromJson(JsonData json) {
        DataTypeCategory category = new DataTypeCategory();
        category.id = json.getInt("id");
        category.name = json.getString("name");
        category.desc = json.getString("desc");
        // The server key reward_amount fills rewardAmount, which ConsentViewModel sums into the
        // ABL amount.
        category.rewardAmount = json.getInt("reward_amount");
        category.icon = json.getString("icon");
        return category;
    }

    @Override
    public JsonData toJson() {
        return new JsonData()
                .put("id", id)
                .put("name", name)
                .put("desc", desc)
                .put("reward_amount", rewardAmount)
                .maybePut("icon", icon);
    }
}
