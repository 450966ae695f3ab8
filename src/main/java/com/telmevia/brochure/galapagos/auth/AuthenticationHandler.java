package com.telmevia.brochure.galapagos.auth;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.SignIn;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.List;

/**
 * Connects the fragment's sign-in UI to LibraryModel; each instance is tied to one fragment for
 * its whole life.
 */
public class AuthenticationHandler
{
   private final LibraryModel _libraryModel;
   private final AuthenticationFragment _authFragment;

   /**
    * Set up a handler for the SignIn process.
    * 
    * @param authFragment
    *           The fragment to which this handler is attached.
    */
   protected AuthenticationHandler(AuthenticationFragment authFragment, LibraryModel libraryModel)
   {
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
      if( authFragment == null )
         throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
      _authFragment = authFragment;
      _libraryModel = libraryModel;
   }

   /**
    * This handler receives UI signals from the authentication fragment and dispatches them onward
    * to the in-memory data models.
    */
   public void handleAuthentication()
   {
      _authFragment.clearError();
      // Short-circuits, so only the first failing check shows its error.
      boolean attemptAuth = _authFragment.validateNetwork()
            && _authFragment.validateAuthIdInput()
            && _authFragment.validatePasswordInput();

      if( attemptAuth )
      {
         _authFragment.showProgressDialog();

         // attach *after* the progress dialog has done any initialization.
         attach();
         _libraryModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
      }
   }
   
   /**
    * Listener on the in-memory model that hooks the sign in completion handler onto the current
    * SignIn operation when it changes.
    */
   private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<LibraryModel>> changedProperties)
      {
         for( PropertyChange<LibraryModel> change : changedProperties )
         {
            if( change.getPropertyName().equals("currentStateChangingOperation") )
            {
               Operation op = _libraryModel.getCurrentStateChangingOperation();
               // addOnce, so the done handler fires once per SignIn even if the property changes
               // again.
               if( op instanceof SignIn )
                  ((SignIn) op).getWorkDoneSignal().addOnce(_signInDoneHandler);
            }
         }
      }
   };
   
   public void attach()
   {
      _libraryModel.getChangedSignal().add(_changeHandler);
      // A SignIn that already runs announced itself before this attach, so its end is hooked here.
      Operation op = _libraryModel.getCurrentStateChangingOperation();
      if( op instanceof SignIn )
         ((SignIn) op).getWorkDoneSignal().addOnce(_signInDoneHandler);
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
   }
   
   public void detach()
   {
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
      _libraryModel.getChangedSignal().remove(_changeHandler);

      // Also removes the one-shot done handler in case the SignIn has not finished yet.
      Operation op = _libraryModel.getCurrentStateChangingOperation();
      if( op instanceof SignIn )
         ((SignIn)op).getWorkDoneSignal().remove(_signInDoneHandler);
   }

   /**
    * One-shot listener on the work done signal from signIn.
    */
   private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
   {
      @Override
      public void onDispatch(Operation<Void> op)
      {
         final Throwable e = op.getThrowable();
         
         // respond on the UI thread
         _authFragment.getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               respondToAuthentication(e);
            }
            
         });
      }
   };

   /**
    * Called when the signIn operation is complete. Looks for errors and displays them in the UI
    * or dismisses the dialog, depending on the circumstances.
    * 
    * @param exception
    *           The exception from the signIn operation, or null.
    */
   public void respondToAuthentication(Throwable exception)
   {
      // Dismisses the progress dialog first; this also detaches and clears the progress flag in
      // the fragment.
      _authFragment.dismissDialog();

      AuthenticationFragment authFragment = _authFragment;
      // Success is judged by the model's signed-in state, not by whether an exception was passed;
      // a null exception does not mean success.
      if( _libraryModel.isSignedIn() )
      {
         // sign in succeeded - we're signed in automatically.
         authFragment.dismiss();
      }
      else if( (exception instanceof ViewerException) && (((ViewerException) exception).temporary) )
      {
         // Not signed in. Show a temporary error
         authFragment.showTransientError(authFragment.getResources().getString(R.string.authenticationFailedTemporary));
      }
      else
      {
         // Other kind of failure, show a non-temporary error
         authFragment.showTransientError(authFragment.getResources().getString(R.string.authenticationFailedNotTemporary));
      }

      // Detaches again after handling, so a later SignIn only reports through a fresh attach.
      detach();
   }
}
