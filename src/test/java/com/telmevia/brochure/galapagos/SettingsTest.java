package com.telmevia.brochure.galapagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telmevia.brochure.galapagos.configuration.SettingsService;

/** The shipped res/raw/application_settings, read through SettingsService at the application's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void shippedSettingsNameTheStandInEndpointsMarketplaceAndRenditions() {
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		assertEquals("http://localhost:8089/ddp/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));
		assertEquals("http://localhost:8089/api/entitlement", settings.getString(SettingsService.ENTITLEMENT_ORIGIN));
		assertEquals(com.telmevia.brochure.galapagos.library.model.Marketplace.GOOGLE, settings.getMarketplace());
		assertEquals("1024x768,1280x800", settings.getSupportedRenditionsAsServerString());
		assertFalse(settings.isAdobeContentViewer());
		assertTrue(settings.getString(SettingsService.AMAZON_DEFAULTSUB).length() > 0);
	}
}
