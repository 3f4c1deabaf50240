/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String m_OriginalJson;
    private final String m_Signature;
    private final JSONObject m_Purchase;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        m_OriginalJson = jsonPurchaseInfo;
        m_Signature = signature;
        m_Purchase = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return m_OriginalJson;
    }

    public String getSignature() {
        return m_Signature;
    }

    public String getPurchaseToken() {
        return m_Purchase.optString("purchaseToken");
    }

    /**
     * Reads only productId, giving one empty string when absent; Play Billing also reads
     * productIds.
     */
    public List<String> getProducts() {
        return Collections.singletonList(m_Purchase.optString("productId"));
    }
}
