/*
 * Base activity for purchase flows that passes every activity result to the current purchasing
 * service; this is how a waiting GooglePurchasingService.purchase gets woken.
 */
package com.syvatro.staug.purchasing;

import android.content.Intent;

import com.syvatro.staug.utils.DpsFragmentActivity;

import javax.inject.Inject;

public abstract class PurchasingActivity extends DpsFragmentActivity {
	@Inject PurchasingServiceFactory _purchasingServiceFactory;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_purchasingServiceFactory.getPurchasingService() != null) {
			_purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
		}
	}
	
}
