/*
 * Base activity that passes every activity result to the current purchasing service. This is how
 * GooglePurchasingService.purchase learns that its buy flow has finished.
 */
package com.telmevia.brochure.galapagos.purchasing;

import android.content.Intent;

import com.telmevia.brochure.galapagos.utils.DpsFragmentActivity;

import javax.inject.Inject;

public abstract class PurchasingActivity extends DpsFragmentActivity {
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the factory has no service, the result is dropped, and handleActivityResult's
        // return value is not used.
        if (_purchasingServiceFactory.getPurchasingService() != null) {
            _purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
