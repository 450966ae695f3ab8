package com.telmevia.brochure.galapagos.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.SignIn;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Sign-in dialog; init must be called before it is shown, because onCreateDialog uses the injected
 * services.
 */
public class AuthenticationFragment extends DialogFragment
{
   public static final String AUTH_PROGRESS_DIALOG_TAG = "AuthProgressDialog";
   
   LibraryModel _libraryModel;
   AuthenticationHandlerFactory _authenticationHandlerFactory;
   AuthProgressDialogFactory _authProgressDialogFactory;
   NetworkUtils _networkUtils;
   SettingsService _settingsService;
   ExternalIntentHandler _externalIntentHandler;

   private View _view = null;

   /**
    * Maps an edit-text view id to the watcher that clears that view's transient error; holds at
    * most one watcher per id.
    */
   private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

   private static final String PROGRESS_DIALOG_SHOWING = "progressDialogShowing";
   /**
    * Survives recreation through PROGRESS_DIALOG_SHOWING so onResume can reattach to a sign-in
    * still running.
    */
   private boolean progressDialogShowing = false;
   private AuthenticationHandler _handler = null;

   /**
    * Clicking the forgot password link opens the configured forgot password URL
    */
   private View.OnClickListener _forgotPasswordListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         String uri = _settingsService.getString("SignInUi/ForgotPasswordUrl");
         Uri forgotPwUri = Uri.parse(uri);
         _externalIntentHandler.handleUriWithAnalytics(forgotPwUri, null, OverlayType.APPLICATION);
      }
   };


   private View.OnClickListener _createAccountListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         String uri = _settingsService.getString("SignInUi/CreateAccountUrl");
         Uri createAccountUri = Uri.parse(uri);
         _externalIntentHandler.handleUriWithAnalytics(createAccountUri, null, OverlayType.APPLICATION);
      }
   };

   private View.OnClickListener _signInButtonClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View view)
      {
         _handler.handleAuthentication();         
      }
   };

   private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener()
   {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
      {
         // Handle both the keyboard done action and the hardware enter key.
         if( (actionId == EditorInfo.IME_ACTION_DONE) || ( keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
            _handler.handleAuthentication();
         // Returning false lets the default editor action, such as hiding the keyboard, still run.
         return false;
      }
      
   };

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getResources().getString(R.string.authenticationDialogTitle));
      builder.setIcon(R.drawable.ic_auth);

      // A new handler per dialog creation, so each recreated fragment listens through its own
      // handler.
      _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

      _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

      ((Button) _view.findViewById(R.id.auth_button_positive)).setOnClickListener(_signInButtonClickListener);

      ((EditText) _view.findViewById(R.id.auth_edit_password)).setOnEditorActionListener(_doneButtonHandler);

      // Hides the link when the configured URL is missing or has no scheme.
      connectWebLink(R.id.auth_forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
      connectWebLink(R.id.auth_create_account, "SignInUi/CreateAccountUrl", _createAccountListener);

      if( savedInstanceState != null )
      {
         // Brings back error-clearing watchers for errors saved in onSaveInstanceState.
         restoreTextWatchers(savedInstanceState);
         boolean showingDialog = savedInstanceState.getBoolean(PROGRESS_DIALOG_SHOWING);
         if( showingDialog )
         {
            progressDialogShowing = true;
         }
      }

      builder.setView(_view);
      Dialog dialog = builder.create();

      //This allows the dialog to be dismissed by tapping outside about the dialog window.
      dialog.setCanceledOnTouchOutside(true);
      return dialog;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      validateNetwork();
      
      EditText authIdEditText = (EditText) _view.findViewById(R.id.auth_edit_id);
      authIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            if( !hasFocus )
            {
               validateAuthIdInput();
            }
         }
      });

      EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_edit_password);
      passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            if( !hasFocus )
            {
               validatePasswordInput();
            }
         }
      });
      
      // After recreation the progress dialog is a new instance with no fragment reference, so it
      // is relinked here.
      if (progressDialogShowing)
      {
         ((AuthProgressDialog)getFragmentManager().findFragmentByTag(AUTH_PROGRESS_DIALOG_TAG)).setAuthFragment(this);
         Operation op = _libraryModel.getCurrentStateChangingOperation();
         // A SignIn that is still running is rejoined; a done one, or none, means it ended while
         // paused, so the result is handled now.
         if(op instanceof SignIn && !op.isDone())
         {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
            _handler.attach();
         }
         else
         {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
            dismissDialog();
            _handler.respondToAuthentication(null);
         }
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // about to move away from this view, so stash the shown error strings
      for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
      {
         int id = _viewsWithTextWatchers.keyAt(i);
         ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(id);
         String errText = tw.getErrorText();
         outState.putString(Integer.toString(id), errText);
      }
      
      if (progressDialogShowing)
      {
         outState.putBoolean(PROGRESS_DIALOG_SHOWING, true);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Paired with attach in onResume or handleAuthentication so model signals do not reach a
      // paused fragment.
      _handler.detach();
   }
  
   // access methods used by AuthenticationHandler

   public String getAuthId()
   {
      EditText idEditText = (EditText) _view.findViewById(R.id.auth_edit_id);
      return idEditText.getText().toString();
   }

   public String getPassword()
   {
      EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_edit_password);
      return passwordEditText.getText().toString();
   }

   /**
    * Displays an error in the Authentication fragment. This will not overwrite an existing error
    * message in the UI, and no other operations will be performed.
    * 
    * @param error
    *           The error string to display.
    * @return {@code true} if the error was displayed, {@code false} if there was another error
    *         message/already being displayed.
    */
   public boolean showError(String error)
   {
      boolean result = false;
      TextView errorText = (TextView) _view.findViewById(R.id.auth_error_text);

      // An existing message is never overwritten; the first error shown stays until cleared.
      if( errorText.getText() == null || errorText.getText().length() < 1 )
      {
         errorText.setText(error);
         result = true;
      }
      return result;
   }

   /**
    * Clears an error message in the UI, if any, only if the error message currently in the UI is the
    * same error message we were passed.
    * 
    * @param error
    *           The error message to clear.
    * @return {@code true} if an error was cleared, {@code false} otherwise.
    */
   public boolean clearError(String error)
   {
      boolean result = false;
      TextView errorText = (TextView) _view.findViewById(R.id.auth_error_text);

      // Only clears if the text is exactly this message, so an unrelated error stays shown.
      if( errorText.getText() != null && errorText.getText().equals(error) )
      {
         errorText.setText("");
         result = true;
      }
      return result;
   }
   
   /**
    * Clears any error message in the UI, if any.
    * @return {@code true} if an error was cleared, {@code false} otherwise.
    */
   public boolean clearError()
   {
      boolean ret = false;
      TextView errorText = (TextView) _view.findViewById(R.id.auth_error_text);
      if( errorText.getText() != null && errorText.getText().length() > 0 )
      {
         errorText.setText("");
         
         // now clean up text watchers
         for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
         {
            int key = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(key);
            this.removeTextWatcher(key, tw);
         }
         ret = true;
      }
      return ret;
   }
   
   /**
    * Displays an error in the authentication fragment until any of the fields contents
    *    are changed.
    * @param error - error message to display
    */
   public void showTransientError(String error)
   {
      // Watchers are only added if this error was actually displayed.
      if (showError(error))
      {
         addClearingTextWatcher(R.id.auth_edit_id, error);
         addClearingTextWatcher(R.id.auth_edit_password, error);
      }
   }
   
   /**
    * Displays an error in the authentication fragment until the field contents 
    *    specified by id is changed
    * @param error - error text to display
    * @param id - resource id of view to set error text for; cleared when this view's
    *     text is changed
    */
   public void showTransientError(String error, int id)
   {
      if (showError(error))
      {
         addClearingTextWatcher(id, error);
      }
   }
   
   /**
    * Clears any pending error (text watchers) associated with id
    * @param id - view id whose text watcher is to be removed
    * @param txtWatcher - text watcher associated with id
    * @param error - error message that caused this text watcher to be invoked
    */
   public void clearTransientError(int id, ErrorClearingTextWatcher txtWatcher, String error)
   {
      // Nothing is removed if a different error is now showing.
      if (clearError(error))
      {
         _viewsWithTextWatchers.delete(id);
         removeTextWatcher(id, txtWatcher);
      }
   }
   
   // perform some input validation (well really, input VERIFICATION)
   
   public boolean validateAuthIdInput()
   {
      boolean result = false;
      EditText authIdEditText = (EditText) _view.findViewById(R.id.auth_edit_id);

      // Only an empty id fails; the content is not checked further.
      if( !Strings.isNullOrEmpty(authIdEditText.getText().toString()) )
      {
         result = true;
      }

      if( !result )
      {
         this.showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
      }
      return result;
   }
   
   public boolean validatePasswordInput()
   {
      boolean result = false;
      
      String password = getPassword();
      if( password != null && password.length() > 0 )
         result = true;
      
      if( !result )
      {
         this.showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
      }
      
      return result;
   }

   public boolean validateNetwork()
   {
      final String noNetwork = getResources().getString(R.string.authenticationNoNetwork);
      boolean result = true;
      if( !_networkUtils.isOnline() )
      {
         // showError will not replace an error already showing, so the offline message may stay
         // hidden.
         showError(noNetwork);
         result = false;
      }
      else
      {
         clearError(noNetwork);
      }
      
      return result;
   }

   public void showProgressDialog()
   {
      AuthProgressDialog progDialog = _authProgressDialogFactory.createAuthProgressDialog();
      progDialog.setAuthFragment(this); // to support cancelation resume
      progDialog.show(getFragmentManager(), AUTH_PROGRESS_DIALOG_TAG);
      // Set after show so that onSaveInstanceState records it.
      progressDialogShowing = true;
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progDialog.toString());
   }
   
   public void dismissDialog()
   {
      AuthProgressDialog progressDialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(AuthenticationFragment.AUTH_PROGRESS_DIALOG_TAG);
      if( progressDialog != null )
         progressDialog.dismiss();
      else
         DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
      
      // Runs even when no dialog was found, so the handler is always detached and the flag reset.
      cleanupAfterDialog();      
   }
   
   public void cleanupAfterDialog()
   {
      _handler.detach();// clear all the listeners
      progressDialogShowing = false;
   }
   
   // restore the error text watchers from the bundle, keyed by view id
   private void restoreTextWatchers(Bundle savedInstanceState)
   {
      this.restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
      this.restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
   }
   
   private void restoreTextWatcher(Bundle bundle, int id)
   {
      String error = bundle.getString(Integer.toString(id));
      if (error != null)
      {
         this.addClearingTextWatcher(id, error);
      }
   }
   
   // add text watcher override watcher associated with id (if any)
   private void addClearingTextWatcher(int id, String errMsg)
   {
      EditText editText = (EditText) _view.findViewById(id);
      addClearingTextWatcherToView(editText, errMsg);
   }
   
   // add a text watcher to editText & remove any specific watcher for editText's id
   private void addClearingTextWatcherToView(EditText editText, String errMsg)
   {
      // The new watcher is attached before the old one is removed, so the view is never left
      // without one.
      ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, editText.getId(), errMsg);
      editText.addTextChangedListener(tw);
      ErrorClearingTextWatcher oldWatcher = _viewsWithTextWatchers.get(editText.getId()); // nuke the old watcher
      if (oldWatcher != null)
      {
         removeTextWatcher(editText.getId(), oldWatcher);
         DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), errMsg);

      }
      // Replaces any previous entry for this id.
      _viewsWithTextWatchers.put(editText.getId(), tw);
   }
   
   // remove the watcher in a runnable posted to the view
   private void removeTextWatcher(int viewId, final ErrorClearingTextWatcher txtWatcher)
   {
      final EditText view = (EditText) _view.findViewById(viewId);
      final int editTextId = viewId;
      
      // Removal is posted to the view rather than done at once, so it can be requested from inside
      // a watcher callback.
      view.post(new Runnable()
      {
         @Override
         public void run()
         {
            view.removeTextChangedListener(txtWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, txtWatcher.getErrorText());
         }
      });
   }

   // if there's a valid URL, connect the click handler to the link text
   private void connectWebLink(int textId, String configName, View.OnClickListener listener)
   {
      TextView tv = (TextView) _view.findViewById(textId);
      String urlString = _settingsService.getString(configName);
      URI pwUri = null;
      if(urlString != null)
      {
         try
         {
            pwUri = UriUtils.stringToJavaUri(urlString);
         }
         catch(URISyntaxException e)
         {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlString);
         }
      }
      if( pwUri == null || pwUri.getScheme() == null )
      {
         // don't display the web link if we dont have a valid URL
         tv.setVisibility(View.GONE);
      }
      else
      {
         tv.setOnClickListener(listener);
      }
   }
   
   public void init(LibraryModel libraryModel,
         AuthenticationHandlerFactory authenticationHandlerFactory,
         AuthProgressDialogFactory authProgressDialogFactory,
         NetworkUtils networkUtils,
         SettingsService settingsService,
         ExternalIntentHandler externalIntentHandler)
   {
      _libraryModel = libraryModel;
      _authenticationHandlerFactory = authenticationHandlerFactory;
      _authProgressDialogFactory = authProgressDialogFactory;
      _networkUtils = networkUtils;
      _settingsService = settingsService;
      _externalIntentHandler = externalIntentHandler;
   }
}
