package org.zennovia.sdk.event;

import android.support.annotation.NonNull;

import org.zennovia.sdk.internal.JsonData;

/**
 * PurchaseEvent mainly targets to logging event "user desires to purchase non-optional product"
 *
 * @see JsonData
 */
public class PurchaseEvent extends Event {

    public String productId;
    public String transactionId;
    /**
     * Boxed so an unset value is left out of the payload rather than sent as 0.
     */
    public Integer value;
    public String currency;

    /**
     * Creates a new purchase event.
     * @param productId an unique identifier for the product
     */
    public PurchaseEvent(@NonNull String productId) {
        this.productId = productId;
    }

    /**
     * Creates a new purchase event by specifying product details.
     * @param productId production's id
     * @param value production's value
     */
    public PurchaseEvent(@NonNull String productId, int value) {
        // The int is autoboxed, so a value set here is always included in the payload.
        this.productId = productId;
        this.value = value;
    }

    public PurchaseEvent setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    /**
     * Passing null clears the value, including one given to the constructor, and drops it from the
     * payload.
     */
    public PurchaseEvent setTotalValue(Integer value) {
        this.value = value;
        return this;
    }

    public PurchaseEvent setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    @Override
    public String dataType() {
        // Type tag that marks this payload as a purchase; keep it stable.
        return "purchase-data-0";
    }

    @Override
    public JsonData toPayload() {
        // productId is always put; value, transactionId and currency appear only when non-null.
        return new JsonData()
                .put("productId", productId)
                .maybePut("value", value)
                .maybePut("transactionId", transactionId)
                .maybePut("currency", currency);
    }
}
