// Stand-in for Google Play's billing service, which cannot be had here. It keeps in memory a
// catalogue that its caller fills and the purchases owned, and answers the billing calls from them.
// It answers unpaid: its purchase screen comes back cancelled, and only a test's own call to pay()
// buys a product.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	private final Map<String, String> m_Catalogue = new LinkedHashMap<String, String>();     // product id -> details
	private final Map<String, String> m_PurchaseData = new LinkedHashMap<String, String>();  // product id -> purchase
	private final Map<String, String> m_PurchaseTokens = new LinkedHashMap<String, String>(); // token -> product id

	public InAppBillingService(Context context)
	{
		m_Context = context;
	}

	public synchronized void addProduct(String productId, String title, String price)
	{
		Map<String, Object> details = Map.of("productId", productId, "type", "inapp", "title", title, "price", price);
		m_Catalogue.put(productId, new JSONObject(details).toString());
	}

	// Pays for the product on its purchase screen and returns the result data that the screen gives back.
	public synchronized Intent pay(String productId)
	{
		if (!m_Catalogue.containsKey(productId) || m_PurchaseData.containsKey(productId))
		{
			throw new IllegalStateException(productId + " is not for sale.");
		}

		String purchaseToken = UUID.randomUUID().toString();
		// Google Play's purchase data also carries fields this leaves out, such as orderId,
		// packageName and developerPayload.
		Map<String, Object> purchase = Map.of("productId", productId, "purchaseTime", System.currentTimeMillis(),
				"purchaseToken", purchaseToken, "purchaseState", 0);
		String purchaseData = new JSONObject(purchase).toString();

		m_PurchaseData.put(productId, purchaseData);
		m_PurchaseTokens.put(purchaseToken, productId);

		// Google Play's purchase screen returns this result itself with an INAPP_DATA_SIGNATURE;
		// here only a call to pay() produces it, unsigned.
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchaseData);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
	{
		return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();

		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_Catalogue.containsKey(productId))
			{
				details.add(m_Catalogue.get(productId));
			}
		}

		Bundle response = response(RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload)
	{
		if (!m_Catalogue.containsKey(sku))
		{
			return response(RESULT_ITEM_UNAVAILABLE);
		}

		if (m_PurchaseData.containsKey(sku))
		{
			return response(RESULT_ITEM_ALREADY_OWNED);
		}

		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle response = response(RESULT_OK);
		response.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(m_Context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(m_PurchaseData.keySet()));
		// No INAPP_DATA_SIGNATURE_LIST is returned and continuationToken is ignored, unlike Google
		// Play, which signs each purchase and can page a long list.
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(m_PurchaseData.values()));
		return response;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		String productId = m_PurchaseTokens.remove(purchaseToken);

		if (productId == null)
		{
			return RESULT_ITEM_NOT_OWNED;
		}

		m_PurchaseData.remove(productId);
		return RESULT_OK;
	}

	private static Bundle response(int resultCode)
	{
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", resultCode);
		return response;
	}
}
