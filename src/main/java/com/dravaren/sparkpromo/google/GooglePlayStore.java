/*
 * Wraps Google Play's in-app billing service, the API version 3 binder interface, so that product
 * queries, purchases, consumptions and restores can be driven from native code. The constructor
 * binds to the store service, and the connection callback reports through native notify methods
 * whether billing is usable. Each public operation returns a token at once, rejects overlapping
 * work of the same kind, and runs the service calls on an AsyncTask. Its outcome arrives later
 * through a synchronized handle method that clears the in-progress token before calling the
 * matching native notify method. A shared map caches owned purchases so that consumption and
 * detail queries can find purchase tokens.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.kernel.Security;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks reach the native side on two kinds of thread. Early rejections go through
 * runOnUiThread, while results come from AsyncTask background threads or from onActivityResult.
 */
public class GooglePlayStore implements IStoreEventListener
{
    private final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private final String TAG = "GooglePlayStore";
    
	/**
	 * Billing API version passed as the first argument to every service call, including the
	 * isBillingSupported check.
	 */
	private final int IAP_API = 3;
	private final String IAP_TYPE = "inapp";
	/**
	 * Request code for the buy flow; onActivityResult forwards only results carrying this code to
	 * handlePurchaseResult.
	 */
	private final int IAP_PURCHASE_REQUEST_CODE = 4201;
	
	// IAP response codes.
	private final int RESULT_OK                    = 0;
    private final int RESULT_USER_CANCELED         = 1;
    private final int RESULT_BILLING_UNAVAILABLE   = 3;
    private final int RESULT_ITEM_UNAVAILABLE      = 4;
    private final int RESULT_DEVELOPER_ERROR       = 5;
    private final int RESULT_ERROR                 = 6;
    private final int RESULT_ITEM_ALREADY_OWNED   = 7;
    private final int RESULT_ITEM_NOT_OWNED       = 8;

	/**
	 * Null until onServiceConnected runs and null again after a disconnect. Every public operation
	 * checks it first and fails at once when it is null.
	 */
	private IInAppBillingService m_Service = null;
	private ServiceConnection m_ServiceConnection = null;
	/**
	 * Lets handleServiceReady log the first connection differently from later reconnections.
	 */
	private boolean m_IsFirstRun = true;
	
	// Consume, restore and query token member variables.
	private String m_ConsumeToken = null;
	/**
	 * Identity object of the running restore, or null when none is running; while it is set, a
	 * second restoreProducts call is rejected.
	 */
	private Object m_RestoreToken = null;
	/**
	 * Identity object of the running details query, or null when none is running; while it is set,
	 * a second getProductDetails call is rejected.
	 */
	private Object m_QueryToken = null;
	
	// Purchase ID member variables.
	private String m_PurchaseToken = null;
	
	// User component references.
	private final Activity m_Activity;
	
	/**
	 * One owned purchase, parsed from the store's purchase JSON by addPurchaseInfo.
	 */
	private class PurchaseInfo
	{
		public String productId;
		public String purchaseToken;
		public long purchaseTime;
	}
	
	/**
	 * Cache of owned purchases keyed by product id, holding at most one entry per product. It is
	 * read and written from background tasks, so every access locks on the map itself rather than
	 * on this object.
	 */
	private Map<String, PurchaseInfo> m_PurchaseInfo;

	// Lifecycle methods.
	
    public GooglePlayStore(Activity activity)
    {
    	// Passed with the activity to Security.getUniqueDeviceId, whose result becomes CRYPT_KEY.
    	String uniqueId = "{BAC0DEB9-4FAF-49E1-BDC6-FB99B9361EF4}";
    	
        m_PurchaseInfo = new HashMap<String, PurchaseInfo>();
    	
    	m_Activity = activity;
    	CRYPT_KEY = Security.getUniqueDeviceId(activity, uniqueId);
    	m_ServiceConnection = new ServiceConnection()
    	{
    		@Override
			public void onServiceConnected(ComponentName name, IBinder service)
    		{
    			// Converts the raw binder into the typed billing interface; m_Service is non-null
    			// from here on, even if the support check below fails.
    			m_Service = IInAppBillingService.Stub.asInterface(service);
    			
    			try
    			{
					// Asks whether API version 3 purchases of type "inapp" are supported for this
					// package; only RESULT_OK reports the service as ready.
					final int result = m_Service.isBillingSupported(IAP_API, m_Activity.getPackageName(), IAP_TYPE);
					
					if (result == RESULT_OK)
					{
						handleServiceReady();
					}
					else
					{
						handleServiceNotSupported(result, "Billing verion or type is not supported.");
					}
				}
    			catch (RemoteException re)
    			{
    				// A failed remote call during the check is reported as not supported, with
    				// RESULT_ERROR.
    				handleServiceNotSupported(RESULT_ERROR, "Failed to invoke 'isBillingSupported'.");
				}
    		}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Listeners are told first and the service reference is dropped after, so later
				// calls take the "not ready" path.
				handleServiceNotReady();
				m_Service = null;
			}
    	};
    	
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package means only that package's service can
		// answer the bind.
		serviceIntent.setPackage("com.android.vending");
		
		// bindService returning false means no connection callback will ever come, so the failure
		// is reported right away as RESULT_BILLING_UNAVAILABLE.
		if (!m_Activity.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE))
		{
			handleServiceNotSupported(RESULT_BILLING_UNAVAILABLE, "Failed to bind to IAP service.");
		}
    }

    // Public methods.
    
	@Override
	public void destroy()
	{
		// Unbinds only while a service is connected; after onServiceDisconnected has nulled
		// m_Service, no unbind is made.
		if (m_Service != null)
		{
			m_Activity.unbindService(m_ServiceConnection);
		}
	}

	/**
	 * Consumes an owned product and returns the product id string, which doubles as the token
	 * passed to every consume callback. Only one consumption may run at a time, and not while the
	 * same product is being purchased.
	 */
	public synchronized Object consume(String product)
	{
		if (m_Service == null)
		{
			final String productId = product;
			
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Billing service is not ready.";
					// The product id serves as both token and sku, matching the value this method
					// returns.
					handleConsumeFailed(productId, productId, RESULT_ERROR, message);
				}
			});
		}
		else
		{
			// Any running consumption blocks a new one, but a running purchase blocks only a
			// consumption of that same product.
			final boolean isConsumptionInProgress = (m_ConsumeToken != null);
			final boolean isPurchaseInProgress = (m_PurchaseToken != null && m_PurchaseToken.equals(product));
		
			if (isConsumptionInProgress || isPurchaseInProgress)
			{
				final String productId = product;
				
				m_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isConsumptionInProgress)
						{
							final String message = "Consumption already in progress.";
							// This calls notifyConsumeFailed directly rather than
							// handleConsumeFailed, so the running consumption's m_ConsumeToken is
							// not cleared by the rejected call.
							notifyConsumeFailed(productId, productId, RESULT_ERROR, message);
						}
						else
						{
							final String message = "Purchase of this product is already in progress.";
							handleConsumeFailed(productId, productId, RESULT_ERROR, message);
						}
					}
				});
			}
			else
			{
				// Marks the consumption as running; every handleConsume* path resets it to null.
				m_ConsumeToken = product;
				
				final String productId = product;
				
		        new AsyncTask<Void, Void, Void>()
		        {
		            @Override
		            protected Void doInBackground(Void... params)
		            {
						try
						{
							// The cache is tried first; a missing entry triggers one refresh from
							// the store before the consumption gives up.
							PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
							
							if (purchaseInfo == null)
							{
								updatePurchaseInfo();
								purchaseInfo = getPurchaseInfo(productId);
							}
							
							if (purchaseInfo != null && purchaseInfo.purchaseToken != null)
							{
								// Consuming requires the purchase token, not the product id.
								int result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), purchaseInfo.purchaseToken);
								
								// The cached token may be stale; refresh and retry with the current one.
								if (result == RESULT_ITEM_NOT_OWNED)
								{
									// The retry happens only when the refreshed token differs from
									// the one just rejected. If the refresh dropped the entry, the
									// result stays RESULT_ITEM_NOT_OWNED and falls through to the
									// failure branch.
									updatePurchaseInfo();
									PurchaseInfo otherPurchaseInfo = getPurchaseInfo(productId);

									if (otherPurchaseInfo != null && otherPurchaseInfo.purchaseToken != null && 
										!otherPurchaseInfo.purchaseToken.equals(purchaseInfo.purchaseToken))
									{
										result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), otherPurchaseInfo.purchaseToken);
									}
								}
								
								if (result == RESULT_OK)
								{
									// A successful consumption also removes the product from the
									// cache, so a later consume of it must find a fresh purchase
									// first.
									handleConsumeSucceeded(m_ConsumeToken, productId);
								}
								else if (result == RESULT_ITEM_NOT_OWNED)
								{
									final String message = "Product was not purchased therefore cannot be consumed.";
									handleConsumeFailed(m_ConsumeToken, productId, result, message);
								}
								else
								{
									final String message = "Unexpected consume result.";
									handleConsumeFailed(m_ConsumeToken, productId, result, message);
								}
							}
							else if (purchaseInfo != null && purchaseInfo.purchaseToken == null)
							{
								// The store listed the product but the JSON gave no token.
								final String message = "Product information does not contain purchase token.";
								handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, message);
							}
							else
							{
								final String message = "Product information is not available.";
								handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, message);
							}
						}
						catch (RemoteException re)
						{
							final String message = re.getMessage();
							handleConsumeFailed(m_ConsumeToken, productId, RESULT_ERROR, message);
						}
		            	
		                return null;
		            }
		        }.execute();
		        
		        // m_ConsumeToken still equals product here, because the handlers that clear it are
		        // synchronized on this object and cannot run until this method returns.
		        product = m_ConsumeToken;
			}
		}
		
		return product;
	}

	/**
	 * Starts an asynchronous details query for the given product ids and returns a fresh token
	 * object identifying it in the callbacks.
	 */
	public synchronized Object getProductDetails(final String[] productIds)
	{
		final Object queryToken = new Object();
		
		if (m_Service == null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Billing service is not ready.";
					handleQueryFailed(queryToken, RESULT_ERROR, message);
				}
			});
		}
		else if (m_QueryToken != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Query already in progress.";
					// A direct notify leaves m_QueryToken pointing at the query that is still
					// running.
					notifyQueryFailed(queryToken, RESULT_ERROR, message);
				}
			});
		}
		else
		{
			// Every exit of the background task goes through handleQuerySucceeded or
			// handleQueryFailed, which reset this field.
			m_QueryToken = queryToken;
			
	        new AsyncTask<Void, Void, Void>()
	        {
	            @Override
	            protected Void doInBackground(Void... params)
	            {
					try
					{
						List<String> skuList = new ArrayList<String>();
						
				        Bundle querySkus = new Bundle();
			            // Product ids are sent to the service under the key "ITEM_ID_LIST".
			            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIds)));

				        final Bundle skuDetails = m_Service.getSkuDetails(IAP_API, m_Activity.getPackageName(), IAP_TYPE, querySkus);
				        
						final int resultCode = skuDetails.getInt("RESPONSE_CODE");
						
						if (resultCode == RESULT_OK)
						{
				        	// The cache is refreshed before the loop so that ownership reflects
				        	// the store's current purchases.
				        	updatePurchaseInfo();
				        	
				        	ArrayList<String> localSkuDetails = skuDetails.getStringArrayList("DETAILS_LIST");
				        	Map<String, JSONObject> modified = new HashMap<String, JSONObject>(); 
				        	
				            // Owned products get their purchase time and token attached.
				            for (String thisResponse : localSkuDetails)
				            {
				                try
				                {
				                	JSONObject object = new JSONObject(thisResponse);
				                	String productId = object.getString("productId");
				                	PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
				                	
				                	if (purchaseInfo != null)
				                	{
				                		// Owned products get their purchase time and token added
				                		// into their details JSON.
				                		object.put("purchaseTime", purchaseInfo.purchaseTime);
				                		object.put("purchaseToken", purchaseInfo.purchaseToken);
				                		
				                		modified.put(productId, object);
				                	}
				                	else
				                	{
				                		// Unowned products, and entries whose JSON fails to parse,
				                		// pass through unchanged.
				                		skuList.add(thisResponse);
				                	}
				                }
				                catch (JSONException e)
				                {
				                	skuList.add(thisResponse);
				                }
				            }
				            
				            // Owned entries are appended after all unowned ones. For example, with
				            // details for A and B where only B is owned, the result is A's
				            // original string followed by B's rewritten JSON. Among owned entries,
				            // the order follows HashMap iteration.
				            for (String productId : modified.keySet())
				            {
				               	JSONObject object = modified.get(productId);
				               	skuList.add(object.toString());
				            }
				            
				            String[] skuArray = skuList.toArray(new String[skuList.size()]);
				        	handleQuerySucceeded(m_QueryToken, skuArray);
				        }
						else
						{
							final String message = "Failed to query product details.";
							handleQueryFailed(m_QueryToken, resultCode, message);
						}
					}
					catch (RemoteException re)
					{
						final String message = re.getMessage();
						handleQueryFailed(m_QueryToken, RESULT_ERROR, message);
					}
	            	
	                return null;
	            }
	        }.execute();
		}
		
		return queryToken;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with any other request code are ignored here.
		if (requestCode == IAP_PURCHASE_REQUEST_CODE)
		{
			handlePurchaseResult(resultCode, data);
		}
	}

	/**
	 * Starts the Play purchase flow and returns the product id as the token. Only one purchase may
	 * run at a time, and not while the same product is being consumed.
	 */
	public synchronized Object purchase(String product)
	{
		if (m_Service == null)
		{
			final String productId = product;
			
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Billing service is not ready.";
					handlePurchaseFailed(productId, productId, RESULT_ERROR, message);
				}
			});
		}
		else
		{
			final boolean isPurchaseInProgress = (m_PurchaseToken != null);
			final boolean isConsumptionInProgress = (m_ConsumeToken != null && m_ConsumeToken.equals(product));
		
			if (isPurchaseInProgress || isConsumptionInProgress)
			{
				final String productId = product;
				
				m_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isPurchaseInProgress)
						{
							final String message = "Purchase already in progress.";
							// A direct notify keeps m_PurchaseToken set for the purchase that is
							// still running.
							notifyPurchaseFailed(productId, productId, RESULT_ERROR, message);
						}
						else
						{
							final String message = "Consumption of this product is already in progress.";
							handlePurchaseFailed(productId, productId, RESULT_ERROR, message);
						}
					}
				});
			}
			else
			{
				// The field stays set until handlePurchaseResult, or one of the failure or restore
				// handlers below, clears it.
				m_PurchaseToken = product;
				
				final String productId = product;
				
		        new AsyncTask<Void, Void, Void>()
		        {
		            @Override
		            protected Void doInBackground(Void... params)
		            {
						try
						{
							// The final null is the developer payload argument, so no payload is
							// attached to the purchase.
							Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_API, m_Activity.getPackageName(), 
									productId, IAP_TYPE, null);
							
							final int resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
							
							if (resultCode == RESULT_OK)
							{
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

								// Launches the store's buy screen. The outcome comes back through
								// onActivityResult with request code 4201, so m_PurchaseToken
								// remains set until then.
								m_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					                                                IAP_PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
							}
							else if (resultCode == RESULT_ITEM_ALREADY_OWNED)
							{
								// An already owned product is reported as restored rather than
								// failed, and the purchase token is cleared.
								handlePurchaseRestored(m_PurchaseToken, productId);
							}
							else
							{
								final String message = "Failed to get buy intent.";
								handlePurchaseFailed(m_PurchaseToken, productId, resultCode, message);
							}
						}
				        catch (IntentSender.SendIntentException e)
				        {
							final String message = e.getMessage();
							handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, message);
				        }
						catch (RemoteException re)
						{
							final String message = re.getMessage();
							handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, message);
						}
		            	
		                return null;
		            }
		        }.execute();
		        
				// Same reasoning as in consume: the synchronized handlers cannot clear
				// m_PurchaseToken before this method returns.
				product = m_PurchaseToken;
			}
		}
		
		return product;
	}
	
	/**
	 * Lists all owned purchases, page by page, reporting each product and then completion; it
	 * returns a fresh token object for this restore.
	 */
	public synchronized Object restoreProducts()
	{
		final Object restoreToken = new Object();
		Object result = restoreToken;
		
		if (m_Service == null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Billing service is not ready.";
					handleRestoreFailed(restoreToken, RESULT_ERROR, message);
				}
			});
		}
		else if (m_RestoreToken != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final String message = "Restore already in progress.";
					notifyRestoreFailed(restoreToken, RESULT_ERROR, message);
				}
			});
		}
		else
		{
			m_RestoreToken = restoreToken;
			
	        new AsyncTask<Void, Void, Void>()
	        {
	            @Override
	            protected Void doInBackground(Void... params)
	            {
					try
					{
						String continuationToken = null;
						
						// Pages are fetched until the store returns a null or empty continuation
						// token.
						do
						{
							Bundle ownedItems = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), IAP_TYPE, continuationToken);
						
							final int resultCode = ownedItems.getInt("RESPONSE_CODE");
							
							if (resultCode == RESULT_OK)
							{
								ArrayList<String> purchasedProductIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								ArrayList<String> purchasedProductData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								
								// The id list is indexed with positions from the data list, so the
								// two lists are taken to be of equal length.
								for (int i = 0; i < purchasedProductData.size(); ++i)
								{
									String productId = purchasedProductIds.get(i);
									addPurchaseInfo(purchasedProductData.get(i));
									// Each product is cached and reported as it is seen, before
									// the restore as a whole completes.
									handleRestoreProduct(m_RestoreToken, productId);
								}
								
								continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
							}
							else
							{
								final String message = "Failed to get purchases.";
								handleRestoreFailed(m_RestoreToken, resultCode, message);
								// An error on any page ends the restore without
								// handleRestoreSucceeded; products reported on earlier pages stay
								// cached.
								return null;
							}
							
						} while (continuationToken != null && !continuationToken.isEmpty());
					
						// Reached only after the last page came back with RESULT_OK.
						handleRestoreSucceeded(m_RestoreToken);
					}
					catch (RemoteException re)
					{
						final String message = re.getMessage();
						handleRestoreFailed(m_RestoreToken, RESULT_ERROR, message);
					}
	            	
	                return null;
	            }
	        }.execute();
	        
	        result = m_RestoreToken;
		}
		
		return result;
	}

	
	// Private helper methods.
	
	private String addPurchaseInfo(String purchaseData)
	{
		// Returns the parsed product id, or null when parsing fails. Any exception leaves the
		// cache untouched, because the map is only changed after all three fields have been read.
		String productId = null;
		
        try
		{
			PurchaseInfo purchaseInfo = new PurchaseInfo();
			JSONObject object = new JSONObject(purchaseData);
			purchaseInfo.productId = object.getString("productId");
			purchaseInfo.purchaseTime = object.getLong("purchaseTime");
			purchaseInfo.purchaseToken = object.getString("purchaseToken");
			
			synchronized (m_PurchaseInfo)
			{
				// Removing before putting makes this a plain replacement, so a product keeps only
				// its newest purchase data.
				if (m_PurchaseInfo.containsKey(purchaseInfo.productId))
				{
					m_PurchaseInfo.remove(purchaseInfo.productId);
				}
				
				m_PurchaseInfo.put(purchaseInfo.productId, purchaseInfo);
			}
			
			productId = purchaseInfo.productId;
		}
        catch (Exception e)
        {
        }
        
        return productId;
	}
	
	/**
	 * Assigned once in the constructor; its string bytes form the Blowfish key for both
	 * encryptText and decryptText.
	 */
	private final String CRYPT_KEY;
	private final String CRYPT_ALGORITHM = "Blowfish";

	/**
	 * Inverse of encryptText: it Base64-decodes without line wrapping, then decrypts with the same
	 * key.
	 */
	private String decryptText(String input) throws GeneralSecurityException
	{
		SecretKeySpec s = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITHM); 
		Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, s);	

		return new String(cipher.doFinal(Base64.decode(input, Base64.NO_WRAP)));
	}
	
	/**
	 * Encrypts the string's bytes with Blowfish and returns them Base64-encoded without line
	 * breaks.
	 */
	private String encryptText(String input) throws GeneralSecurityException
	{
		SecretKeySpec s = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITHM); 
		Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);  
		cipher.init(Cipher.ENCRYPT_MODE, s);

		return Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.NO_WRAP);
	}
	
	/**
	 * Returns the cached entry or null; it never contacts the store.
	 */
	private PurchaseInfo getPurchaseInfo(String productId)
	{
		synchronized (m_PurchaseInfo)
		{
			PurchaseInfo purchaseInfo = null;
			
			if (m_PurchaseInfo.containsKey(productId))
			{
				purchaseInfo = m_PurchaseInfo.get(productId);
			}
			
			return purchaseInfo;
		}
	}

	private void handleServiceNotReady()
	{
		Log.d(TAG, "Service connection lost.");
		// Runs on every disconnect, unlike handleServiceReady, which also tracks first-run state.
		notifyServiceNotReady();
	}
	
	private void handleServiceReady()
	{
		// The flag only changes the log text; listeners get the same notifyServiceReady call on
		// the first connection and on reconnections.
		if (m_IsFirstRun)
		{
			Log.d(TAG, "Service ready.");
		}
		else
		{
			Log.d(TAG, "Service connected restored.");
		}

		m_IsFirstRun = false;
		notifyServiceReady();
	}
	
	/**
	 * Every consume handler clears m_ConsumeToken before notifying, so a listener may start a new
	 * consumption from inside its callback.
	 */
	private synchronized void handleConsumeFailed(Object consumeToken, String productId, int errorCode, String message)
	{
		String consumeFailed = "%s: Consume failed with code '%s'. Reason: %s";
		Log.e(TAG, String.format(consumeFailed, productId, resultToString(errorCode), message));
		
		m_ConsumeToken = null;
		notifyConsumeFailed(consumeToken, productId, errorCode, message);
	}
	
	private synchronized void handleConsumeSucceeded(Object consumeToken, String productId)
	{
		Log.i(TAG, String.format("Consume succeeded: %s", productId));

		m_ConsumeToken = null;
		
		// Dropping the cache entry stops a later consume from reusing a token the store has
		// already consumed.
		removePurchaseInfo(productId);
		
		notifyConsumeSucceeded(consumeToken, productId);
	}

	private synchronized void handlePurchaseCancelled(Object purchaseToken, String productId)
	{
		final String purchaseCancelled = "%s: Purchase cancelled.";
		Log.i(TAG, String.format(purchaseCancelled, productId));

		m_PurchaseToken = null;
		notifyPurchaseCancelled(purchaseToken, productId);
	}
	
	private synchronized void handlePurchaseFailed(Object purchaseToken, String productId, int errorCode, String message)
	{
		String purchaseFailed = "%s: Purchase failed with code '%s'. Reason: %s";
		Log.e(TAG, String.format(purchaseFailed, productId, resultToString(errorCode), message));
		
		m_PurchaseToken = null;
		notifyPurchaseFailed(purchaseToken, productId, errorCode, message);
	}
	
	private synchronized void handlePurchaseRestored(Object purchaseToken, String productId)
	{
		final String purchaseRestored = "%s: Purchase restored.";
		Log.i(TAG, String.format(purchaseRestored, productId));
		
		m_PurchaseToken = null;
		notifyPurchaseRestored(purchaseToken, productId);
	}
	
	/**
	 * Interprets the buy-screen result for the purchase recorded in m_PurchaseToken. Every branch
	 * ends in exactly one handler that clears that field.
	 */
	private synchronized void handlePurchaseResult(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// When the extra is missing, the default is the activity result itself,
			// Activity.RESULT_OK, which is -1. Because -1 is not RESULT_OK, the purchase fails
			// with "Failed to purchase product.", logged as "Unknown result code -1.".
			int purchaseResultCode = data.getIntExtra("RESPONSE_CODE", resultCode);
			
			if (purchaseResultCode == RESULT_OK)
			{
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                
                try
                {
	                JSONObject jsonObj = new JSONObject(purchaseData);
	                
	                String purchasedProductId = jsonObj.getString("productId");
	                int purchaseState = jsonObj.getInt("purchaseState");
	                
	                // A result for a different product than the one requested is treated as a
	                // failure, keyed by the requested id.
	                if (!m_PurchaseToken.equals(purchasedProductId))
	                {
	                	String message = "Store response does not match to the request made.";
		    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
	                }
	                else if (purchaseState == 0)
	                {
		    			// purchaseState 0 is the only success; states 1 and 2 fail with the
		    			// cancelled and refunded messages, and any other value counts as unknown.
		    			handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken);
	                }
	                else if (purchaseState == 1)
	                {
	                	String message = "Purchase was cancelled";
		    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
	                }
	                else if (purchaseState == 2)
	                {
	                	String message = "Purchase was refunded.";
		    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
	                }
	                else
	                {
	                	String message = "Unknown product state.";
		    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
	                }
                }
                catch (JSONException e)
                {
                	String message = "Failed to parse purchase data.";
	    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
                }
		    	catch (Exception e)
		    	{
                	// Any other exception is turned into a failure; if it has no message, the
                	// exception's class name stands in as the reason.
                	String content = e.getMessage();
                	
                	if (content == null)
                	{
                		content = e.getClass().getName() + " exception was thrown.";
                	}

	    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, content);
		    	}
			}
			else
			{
            	String message = "Failed to purchase product.";
    			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, purchaseResultCode, message);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// The user backing out of the store screen gives the cancelled callback, not the
			// failure callback.
			handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
		}
		else
		{
			String message = "Unknown activity response.";
			handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
		}
	}

	private synchronized void handlePurchaseSucceeded(Object purchaseToken, String productId)
	{
		Log.i(TAG, String.format("%s: Purchase succeded.", productId));
		m_PurchaseToken = null;
		notifyPurchaseSucceeded(purchaseToken, productId);
	}
	
	private synchronized void handleQueryFailed(Object queryToken, int errorCode, String message)
	{
		String queryFailed = "Query failed with code '%s'. Reason: %s";
		Log.e(TAG, String.format(queryFailed, resultToString(errorCode), message));
		
		m_QueryToken = null;
		notifyQueryFailed(queryToken, errorCode, message);
	}
	
	private synchronized void handleQuerySucceeded(Object queryToken, String[] productDetails)
	{
		Log.i(TAG, "Query succeded.");
		m_QueryToken = null;
		notifyQuerySucceeded(queryToken, productDetails);
	}
	
	private synchronized void handleRestoreFailed(Object restoreToken, int errorCode, String message)
	{
		String restoreFailed = "Restore failed with code '%s'. Reason: %s";
		Log.e(TAG, String.format(restoreFailed, resultToString(errorCode), message));
		
		m_RestoreToken = null;
		notifyRestoreFailed(restoreToken, errorCode, message);
	}

	/**
	 * This does not clear m_RestoreToken, because it runs once per product while the restore
	 * continues.
	 */
	private synchronized void handleRestoreProduct(Object restoreToken, String productId)
	{
		Log.i(TAG, String.format("Product restored: %s", productId));
		notifyRestoreProduct(restoreToken, productId);
	}
	
	private synchronized void handleRestoreSucceeded(Object restoreToken)
	{
		Log.i(TAG, "Restore succeded.");
		m_RestoreToken = null;
		notifyRestoreSucceeded(restoreToken);
	}
	
	private void handleServiceNotSupported(int errorCode, String message)
	{
		Log.d(TAG, "Service not ready.");
		notifyServiceNotSupported(errorCode, message);
	}

	/**
	 * These are implemented in native code through JNI; the handlers above are their only callers
	 * in this class.
	 */
	private native void notifyConsumeFailed(Object token, String sku, int errorCode, String errorMessage);
	private native void notifyConsumeSucceeded(Object token, String sku);
	private native void notifyPurchaseCancelled(Object token, String sku);
	private native void notifyPurchaseFailed(Object token, String sku, int errorCode, String errorMessage);
	private native void notifyPurchaseRestored(Object token, String sku);
	private native void notifyPurchaseSucceeded(Object token, String sku);
	private native void notifyQueryFailed(Object token, int errorCode, String errorMessage);
	private native void notifyQuerySucceeded(Object token, String[] skuDetails);
	private native void notifyRestoreFailed(Object token, int errorCode, String errorMessage);
	private native void notifyRestoreProduct(Object token, String sku);
	private native void notifyRestoreSucceeded(Object token);
	private native void notifyServiceNotSupported(int errorCode, String errorMessage);
	private native void notifyServiceNotReady();
	private native void notifyServiceReady();
	
	private void removePurchaseInfo(String productId)
	{
		synchronized (m_PurchaseInfo)
		{
			if (m_PurchaseInfo.containsKey(productId))
			{
				m_PurchaseInfo.remove(productId);
			}
		}
	}
	
	/**
	 * Maps a billing response code to its constant name for logging. Codes without a constant fall
	 * to the default; for example, 2 gives "Unknown result code 2.".
	 */
	private String resultToString(int resultCode)
	{
		String resultCodeString = null;
		
		switch (resultCode)
		{
			case RESULT_OK:
				resultCodeString = "RESULT_OK";
			break;
	
			case RESULT_USER_CANCELED:
				resultCodeString = "RESULT_USER_CANCELED";
			break;
	
			case RESULT_BILLING_UNAVAILABLE:
				resultCodeString = "RESULT_BILLING_UNAVAILABLE";
			break;
	
			case RESULT_ITEM_UNAVAILABLE:
				resultCodeString = "RESULT_ITEM_UNAVAILABLE";
			break;
	
			case RESULT_DEVELOPER_ERROR:
				resultCodeString = "RESULT_DEVELOPER_ERROR";
			break;
	
			case RESULT_ERROR:
				resultCodeString = "RESULT_ERROR";
			break;
	
			case RESULT_ITEM_ALREADY_OWNED:
				resultCodeString = "RESULT_ITEM_ALREADY_OWNED";
			break;
	
			case RESULT_ITEM_NOT_OWNED:
				resultCodeString = "RESULT_ITEM_NOT_OWNED";
			break;
			
			default:
				resultCodeString = String.format("Unknown result code %d.", resultCode);
			break;
		}
		
		return resultCodeString;
	}
	
	// Refreshes the cached purchases and drops entries the store no longer reports.
	private void updatePurchaseInfo()
	{
		// Called from background tasks by consume and getProductDetails; it blocks on store calls
		// and changes the shared cache.
		String continuationToken = null;
		final Set<String> purchasedProducts = new HashSet<String>();
		
		// Snapshot of cached ids; any id the store confirms is struck off, and whatever remains is
		// removed at the end.
		synchronized (m_PurchaseInfo)
		{
			for (String productId : m_PurchaseInfo.keySet())
			{
				purchasedProducts.add(productId);
			}
		}
		
		do
		{
			Bundle ownedItems;
			
			try
			{
				ownedItems = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), IAP_TYPE, continuationToken);
			}
			catch (RemoteException e)
			{
				// A failed remote call returns before pruning, so the cache keeps every entry,
				// including ones re-added from earlier pages.
				return;
			}
		
			int resultCode = ownedItems.getInt("RESPONSE_CODE");
			
			if (resultCode == RESULT_OK)
			{
				ArrayList<String> purchasedProductData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				for (String purchaseData : purchasedProductData)
				{
					String productId = addPurchaseInfo(purchaseData);
					
					if (productId != null)
					{
						purchasedProducts.remove(productId);
					}
				}
				
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			}
			else
			{
				// A non-OK page ends paging, but pruning below still runs, so cached products not
				// confirmed on earlier pages are dropped.
				break;
			}
			
		} while (continuationToken != null && !continuationToken.isEmpty());

		// Example: the cache holds A and B and the store reports only A; A's entry is refreshed,
		// and B is removed here.
		for (String productId : purchasedProducts)
		{
			removePurchaseInfo(productId);
		}
	}
}
