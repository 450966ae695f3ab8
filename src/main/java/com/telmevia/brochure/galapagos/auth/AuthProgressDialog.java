/*
 * Shows an indeterminate, cancelable sign-in spinner. Cancelling it calls back into the owning
 * AuthenticationFragment, which detaches its handler and clears its progress flag.
 */
package com.telmevia.brochure.galapagos.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.R;

/**
 * A simple progress dialog that can be used to inform the user that something is in progress.
 */
public class AuthProgressDialog extends DialogFragment
{
   private AuthenticationFragment _fragment = null;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      final ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getResources().getString(R.string.authenticationWaitIndeterminate));
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      return dialog;
   }

   @Override
   public void onCancel(DialogInterface dialog)
   {
      // The fragment reference is not saved with this dialog, so AuthenticationFragment sets it
      // again in onResume after recreation.
      _fragment.cleanupAfterDialog();
   }
   
   public void setAuthFragment(AuthenticationFragment fragment)
   {
      _fragment = fragment;
   }
}
