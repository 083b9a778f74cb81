package com.dravaren.sparkpromo;

import android.content.Intent;

// The engine's Activity forwards its activity results and its end to the store through these calls.
public interface IStoreEventListener
{
	void destroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
