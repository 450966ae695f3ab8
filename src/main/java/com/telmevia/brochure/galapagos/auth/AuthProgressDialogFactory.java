package com.telmevia.brochure.galapagos.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides the creation of a {@link com.telmevia.brochure.galapagos.auth.AuthProgressDialog} to
 * inject clients; Just calls the simple empty constructor on the dialog.
 */
@Singleton
public class AuthProgressDialogFactory
{
   /**
    * Empty constructor used by the Dagger adapter for the singleton binding.
    */
   @Inject
   public AuthProgressDialogFactory() {};
   
   public AuthProgressDialog createAuthProgressDialog()
   {
      return new AuthProgressDialog();
   }
}
