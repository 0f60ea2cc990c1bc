package org.zennovia.sdk.event;

import org.zennovia.sdk.internal.JsonData;

/**
 * ContentViewEvent mainly targets to logging event "user has looked @content.contentId"
 *
 * @see JsonData
 */
public class ContentViewEvent extends Event {
    public String contentId;
    public String title;
    public String categoryId;

    /**
     * Creates a new instance of ContentViewEvent
     * @param contentId a content id.
     */
    public ContentViewEvent(String contentId) {
        this.contentId = contentId;
    }

    public ContentViewEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public ContentViewEvent setCategoryId(String categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    @Override
    public String dataType() {
        // Type tag that marks this payload as a content view; keep it stable across releases.
        return "view-data-0";
    }

    @Override
    public JsonData toPayload() {
        // contentId is always put; title and categoryId appear only when non-null.
        return new JsonData()
                .put("contentId", contentId)
                .maybePut("title", title)
                .maybePut("categoryId", categoryId);
    }
}
