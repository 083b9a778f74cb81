/*
 * Drives GooglePlayStore as the engine would, under Robolectric: each test binds an in-memory
 * InAppBillingService to the billing bind intent through a connect overload, calls the store, and
 * reads the store's notifications one at a time from the shadow's next(). A purchase is completed
 * only through buyAndPay(), which hands the result of billing.pay() back through onActivityResult.
 * Each assertion compares the exact text the shadow records (the name, then the arguments
 * separated by commas), so any change to a store message, code or argument order fails these
 * tests.
 */
package com.dravaren.sparkpromo.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

// The store as the engine joins it: created with an Activity, the stand-in billing service served for
// the bind intent, and its results read from the stand-in of the engine's native side.
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
	/**
	 * connect registers the service for this action in the com.android.vending package, and
	 * declaring the action unbindable makes the store's bind fail.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private Activity activity;
	private ShadowApplication application;
	/**
	 * The service connect() binds by default; only it gets the coins and gems catalogue from
	 * setUp, so tests that pass their own subclass start with an empty catalogue.
	 */
	private InAppBillingService billing;
	private GooglePlayStore store;
	/**
	 * Replaced on every connect call; its next() drains background and main-thread work before it
	 * reads.
	 */
	private ShadowGooglePlayStore engine;

	@Before
	public void setUp()
	{
		// setup() takes the Activity through create, start and resume, so the store is built with
		// a running Activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		application = shadowOf(activity.getApplication());
		billing = new InAppBillingService(activity);
		billing.addProduct("coins", "A bag of coins", "0.99 EUR");
		billing.addProduct("gems", "A box of gems", "1.99 EUR");
	}

	/**
	 * Registers the service for the bind intent, then builds a fresh store, whose first
	 * notification is the outcome of its bind; one test may call this several times, each call
	 * replacing store and engine.
	 */
	private String connect(InAppBillingService service) throws InterruptedException
	{
		Intent bindIntent = new Intent(BIND_ACTION).setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", "InAppBillingService");
		application.setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, service);
		store = new GooglePlayStore(activity);
		engine = Shadow.extract(store);
		return engine.next();
	}

	private void connect() throws InterruptedException
	{
		// The default connection must succeed; any other first notification fails the calling test
		// here.
		assertEquals("notifyServiceReady()", connect(billing));
	}

	/**
	 * Completes a purchase as the user would: purchase() must leave no notification while its
	 * screen is pending, and success is expected with the product id as both token and sku.
	 */
	private void buyAndPay(String productId) throws InterruptedException
	{
		store.purchase(productId);
		assertNull(engine.next());
		// pay() throws IllegalStateException for a product that is not in billing's catalogue or
		// is already owned, so a product can go through buyAndPay once until it is consumed.
		store.onActivityResult(4201, Activity.RESULT_OK, billing.pay(productId));
		assertEquals("notifyPurchaseSucceeded(" + productId + ", " + productId + ")", engine.next());
	}

	@Test
	public void connectReportsReadyAndLostConnection() throws InterruptedException
	{
		connect();

		// The component name is passed as null; only the notification that follows is checked.
		application.getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals("notifyServiceNotReady()", engine.next());
	}

	@Test
	public void connectReportsServiceNotSupported() throws InterruptedException
	{
		// Three refusals, each through a fresh store: a support check answering 3, a support check
		// throwing RemoteException (expected as 6), and a bind that is refused.
		assertEquals("notifyServiceNotSupported(3, Billing verion or type is not supported.)",
				connect(new InAppBillingService(activity)
				{
					@Override
					public int isBillingSupported(int apiVersion, String packageName, String type)
					{
						return 3;
					}
				}));

		assertEquals("notifyServiceNotSupported(6, Failed to invoke 'isBillingSupported'.)",
				connect(new InAppBillingService(activity)
				{
					@Override
					public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
					{
						throw new RemoteException("gone");
					}
				}));

		// From here the failure comes from binding itself, and the declaration holds for the rest
		// of this test.
		application.declareActionUnbindable(BIND_ACTION);
		assertEquals("notifyServiceNotSupported(3, Failed to bind to IAP service.)", connect(billing));
	}

	@Test
	public void callsBeforeServiceIsReadyFail() throws InterruptedException
	{
		application.declareActionUnbindable(BIND_ACTION);
		connect(billing);

		// getProductDetails and restoreProducts return a token whose string form the expected
		// notification contains, so it is kept before the assertion.
		Object query = store.getProductDetails(new String[] { "coins" });
		assertEquals("notifyQueryFailed(" + query + ", 6, Billing service is not ready.)", engine.next());
		store.purchase("coins");
		assertEquals("notifyPurchaseFailed(coins, coins, 6, Billing service is not ready.)", engine.next());
		store.consume("coins");
		assertEquals("notifyConsumeFailed(coins, coins, 6, Billing service is not ready.)", engine.next());
		Object restore = store.restoreProducts();
		assertEquals("notifyRestoreFailed(" + restore + ", 6, Billing service is not ready.)", engine.next());
	}

	@Test
	public void productDetailsAddPurchaseTimeAndTokenToOwnedProducts() throws InterruptedException, JSONException
	{
		connect();
		buyAndPay("coins");

		Object token = store.getProductDetails(new String[] { "coins", "gems" });
		String result = engine.next();
		assertTrue(result, result.startsWith("notifyQuerySucceeded(" + token + ", ["));

		Map<String, JSONObject> details = new HashMap<String, JSONObject>();
		// Each brace-delimited object is parsed on its own and keyed by productId, so the order of
		// the details does not matter; this works only while the JSON holds no nested objects.
		Matcher object = Pattern.compile("\\{[^}]*\\}").matcher(result);
		while (object.find())
		{
			JSONObject product = new JSONObject(object.group());
			details.put(product.getString("productId"), product);
		}
		assertEquals(2, details.size());
		assertTrue(details.get("coins").getLong("purchaseTime") > 0);
		// 36 is the length of a UUID string, 32 hex digits and 4 hyphens, such as pay() generates
		// as the token.
		assertEquals(36, details.get("coins").getString("purchaseToken").length());
		assertFalse(details.get("gems").has("purchaseToken"));
	}

	@Test
	public void failedResponsesReachTheEngine() throws InterruptedException
	{
		// Product details answer 5 and purchases 6, with no data lists; each must become the
		// failure of the store call that asked.
		connect(new InAppBillingService(activity)
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 5);
				return response;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 6);
				return response;
			}
		});

		Object query = store.getProductDetails(new String[] { "coins" });
		assertEquals("notifyQueryFailed(" + query + ", 5, Failed to query product details.)", engine.next());
		Object restore = store.restoreProducts();
		assertEquals("notifyRestoreFailed(" + restore + ", 6, Failed to get purchases.)", engine.next());
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws InterruptedException
	{
		connect();

		assertEquals("coins", store.purchase("coins"));
		assertNull(engine.next());
		// The request code is read from the last IntentSender the Activity started, so the result
		// goes back with whatever code the store chose.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		store.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("notifyPurchaseCancelled(coins, coins)", engine.next());
	}

	@Test
	public void paidPurchaseSucceedsAndIsRestoredWhenBoughtAgain() throws InterruptedException
	{
		connect();
		buyAndPay("coins");

		// coins is still owned, so billing's getBuyIntent answers 7 (already owned), which the
		// store is expected to report as restored, not failed.
		store.purchase("coins");
		assertEquals("notifyPurchaseRestored(coins, coins)", engine.next());
	}

	@Test
	public void purchaseRefusals() throws InterruptedException
	{
		connect();

		// unknown is not in the catalogue, so getBuyIntent answers 4 and the store must pass that
		// code on.
		store.purchase("unknown");
		assertEquals("notifyPurchaseFailed(unknown, unknown, 4, Failed to get buy intent.)", engine.next());

		store.purchase("coins");
		assertNull(engine.next());
		// While the coins screen is pending, a second purchase is refused with 6, and the coins
		// request stays pending.
		store.purchase("gems");
		assertEquals("notifyPurchaseFailed(gems, gems, 6, Purchase already in progress.)", engine.next());

		// The paid result for gems arrives for the pending coins request, so the store must fail
		// coins; gems is now owned in billing.
		store.onActivityResult(4201, Activity.RESULT_OK, billing.pay("gems"));
		assertEquals("notifyPurchaseFailed(coins, coins, 6, Store response does not match to the request made.)",
				engine.next());
	}

	@Test
	public void consumedProductIsGoneFromRestore() throws InterruptedException
	{
		connect();
		buyAndPay("coins");

		// consume returns the sku as its token; once it succeeds billing holds no purchase, so
		// restore reports no product before its success.
		assertEquals("coins", store.consume("coins"));
		assertEquals("notifyConsumeSucceeded(coins, coins)", engine.next());
		Object restore = store.restoreProducts();
		assertEquals("notifyRestoreSucceeded(" + restore + ")", engine.next());
	}

	@Test
	public void consumeFailsForProductNotOwned() throws InterruptedException
	{
		connect();

		store.consume("coins");
		// coins was never bought; the expected code is 6, not billing's 8 for a product not owned.
		assertEquals("notifyConsumeFailed(coins, coins, 6, Product information is not available.)", engine.next());
	}

	@Test
	public void consumeRetriesWithTheCurrentTokenWhenTheCachedOneIsStale() throws InterruptedException, JSONException
	{
		connect();
		buyAndPay("coins");
		store.getProductDetails(new String[] { "coins" });
		// The query's notification is read and dropped; the query runs only so that the store has
		// seen the first purchase's details.
		engine.next();

		// Consumed and bought again elsewhere: the token that the store cached is stale.
		String purchase = billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
		// After this consume and the new pay(), billing knows only the new token, so a consume
		// with the first token would answer 8; the store must still succeed.
		billing.consumePurchase(3, "", new JSONObject(purchase).getString("purchaseToken"));
		billing.pay("coins");

		store.consume("coins");
		assertEquals("notifyConsumeSucceeded(coins, coins)", engine.next());
	}

	@Test
	public void restoreReportsEachOwnedProduct() throws InterruptedException
	{
		connect();
		buyAndPay("coins");
		buyAndPay("gems");

		// billing lists purchases in the order they were paid, coins then gems, and restore is
		// expected to end with one success after them.
		Object restore = store.restoreProducts();
		assertEquals("notifyRestoreProduct(" + restore + ", coins)", engine.next());
		assertEquals("notifyRestoreProduct(" + restore + ", gems)", engine.next());
		assertEquals("notifyRestoreSucceeded(" + restore + ")", engine.next());
	}

	@Test
	public void destroyUnbindsTheService() throws InterruptedException
	{
		connect();

		// The connection is taken before destroy; idling the main looper lets Robolectric record
		// the unbind, which must be that connection alone.
		ServiceConnection connection = application.getBoundServiceConnections().get(0);
		store.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(connection), application.getUnboundServiceConnections());
	}
}
