package org.zennovia.sdk.appinfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zennovia.sdk.internal.JsonData;

/** The app's info on the Zennovia server: its data-type categories, in the server's order, and its incentive rates. */
public class AppInfo {

    public Map<Integer, DataTypeCategory> categories;
    public JsonData incentiveRates;

    public static AppInfo fromJson(JsonData json) {
        AppInfo appInfo = new AppInfo();
        appInfo.categories = new LinkedHashMap<>();
        for (JsonData categoryJson : json.<List<JsonData>>get("categories")) {
            DataTypeCategory category = DataTypeCategory.fromJson(categoryJson);
            appInfo.categories.put(category.id, category);
        }
        appInfo.incentiveRates = json.get("incentive_rates");
        return appInfo;
    }

    /** The incentive rate of the given key, in percent; 0 if the app has none. */
    public double getIncentiveRate(String key) {
        Number rate = incentiveRates.get(key);
        return rate != null ? rate.doubleValue() : 0;
    }
}
