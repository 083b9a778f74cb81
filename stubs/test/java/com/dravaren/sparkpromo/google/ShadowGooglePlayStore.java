// Stand-in for the game engine's native side: GooglePlayStore hands every result to the engine through
// its native notify… methods, and this Robolectric shadow implements them. It prints each notification
// with its arguments on one line and keeps them in order for the example and the tests to read.
package com.dravaren.sparkpromo.google;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayStore.class)
public class ShadowGooglePlayStore
{
	private final List<String> m_Notifications = new ArrayList<String>();
	private int m_Read = 0;

	// Lets the store's background work finish and the main thread run what was posted to it, then
	// returns the next notification not read yet, or null when there is none.
	public String next() throws InterruptedException
	{
		CountDownLatch backgroundDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
		backgroundDone.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		synchronized (this)
		{
			return m_Read < m_Notifications.size() ? m_Notifications.get(m_Read++) : null;
		}
	}

	private synchronized void record(String name, Object... arguments)
	{
		String text = Arrays.deepToString(arguments);
		String notification = name + "(" + text.substring(1, text.length() - 1) + ")";

		System.out.println(notification);
		m_Notifications.add(notification);
	}

	@Implementation
	protected void notifyConsumeFailed(Object token, String sku, int errorCode, String errorMessage)
	{
		record("notifyConsumeFailed", token, sku, errorCode, errorMessage);
	}

	@Implementation
	protected void notifyConsumeSucceeded(Object token, String sku)
	{
		record("notifyConsumeSucceeded", token, sku);
	}

	@Implementation
	protected void notifyPurchaseCancelled(Object token, String sku)
	{
		record("notifyPurchaseCancelled", token, sku);
	}

	@Implementation
	protected void notifyPurchaseFailed(Object token, String sku, int errorCode, String errorMessage)
	{
		record("notifyPurchaseFailed", token, sku, errorCode, errorMessage);
	}

	@Implementation
	protected void notifyPurchaseRestored(Object token, String sku)
	{
		record("notifyPurchaseRestored", token, sku);
	}

	@Implementation
	protected void notifyPurchaseSucceeded(Object token, String sku)
	{
		record("notifyPurchaseSucceeded", token, sku);
	}

	@Implementation
	protected void notifyQueryFailed(Object token, int errorCode, String errorMessage)
	{
		record("notifyQueryFailed", token, errorCode, errorMessage);
	}

	@Implementation
	protected void notifyQuerySucceeded(Object token, String[] skuDetails)
	{
		record("notifyQuerySucceeded", token, skuDetails);
	}

	@Implementation
	protected void notifyRestoreFailed(Object token, int errorCode, String errorMessage)
	{
		record("notifyRestoreFailed", token, errorCode, errorMessage);
	}

	@Implementation
	protected void notifyRestoreProduct(Object token, String sku)
	{
		record("notifyRestoreProduct", token, sku);
	}

	@Implementation
	protected void notifyRestoreSucceeded(Object token)
	{
		record("notifyRestoreSucceeded", token);
	}

	@Implementation
	protected void notifyServiceNotSupported(int errorCode, String errorMessage)
	{
		record("notifyServiceNotSupported", errorCode, errorMessage);
	}

	@Implementation
	protected void notifyServiceNotReady()
	{
		record("notifyServiceNotReady");
	}

	@Implementation
	protected void notifyServiceReady()
	{
		record("notifyServiceReady");
	}
}
