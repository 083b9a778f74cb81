/*
 * Runs one store session as the engine would (connect, product details, a purchase left unpaid,
 * restore, consume and close) and prints each step's heading before the notifications that the
 * step produces. Nothing is asserted; the output is for reading.
 */
package com.dravaren.sparkpromo.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

// The example: it does the engine's part, under Robolectric, and no more. The stand-in of the engine's
// native side prints every result. Started by the README's command; the plain test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class StoreExample
{
	@Test
	public void run() throws InterruptedException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InAppBillingService billingService = new InAppBillingService(activity);
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName serviceName = new ComponentName("com.android.vending", "InAppBillingService");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bindIntent, serviceName, billingService);

		System.out.println("-- connect");
		GooglePlayStore store = new GooglePlayStore(activity);
		ShadowGooglePlayStore engine = Shadow.extract(store);
		// next() drains background and main-thread work, so the step's notifications print under
		// its heading; the text it returns is not used.
		engine.next();

		// Added after connecting; the catalogue is only read when details are queried.
		billingService.addProduct("coins", "A bag of coins", "0.99 EUR");
		billingService.addProduct("gems", "A box of gems", "1.99 EUR");

		System.out.println("-- product details");
		store.getProductDetails(new String[] { "coins", "gems" });
		engine.next();

		System.out.println("-- purchase coins; the purchase screen comes back unpaid");
		store.purchase("coins");
		engine.next();
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// No pay() precedes this result, so coins stays unowned and the consume below is expected
		// to fail as in consumeFailsForProductNotOwned.
		store.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);

		System.out.println("-- restore");
		store.restoreProducts();
		engine.next();

		System.out.println("-- consume coins");
		store.consume("coins");
		engine.next();

		System.out.println("-- close");
		store.destroy();
	}
}
