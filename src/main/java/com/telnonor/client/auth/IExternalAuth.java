/*
 * Contract for a third-party login: onAuth starts it, and the hosting activity forwards
 * onActivityResult so the provider can finish it.
 */
package com.telnonor.client.auth;

import android.content.Intent;

public interface IExternalAuth {

	/** 供activity调用 */	
	public void onActivityResult(int requestCode,int resultCode, Intent data);
	
	public void onAuth();
}
