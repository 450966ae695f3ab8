package com.telmevia.brochure.galapagos.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.telmevia.brochure.galapagos.MainApplication;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only logger; each call is filtered by its DpsLogCategory before anything is formatted or
 * written.
 */
public final class DpsLog {
	
    /**
     * Debug message; debug output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param message the message
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void d(DpsLogCategory category, String message, Object... args)
    {
        // Whether or not the category is enabled, no output results; the message and args are
        // never formatted.
        if (!category.isEnabled())
        {
            return;
        }
    }
    
    /**
     * Debug throwable; debug output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param cause the {@link Throwable}
     */
    public static void d(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
    }

    
    /**
     * Debug message with a {@link Throwable}; debug output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param cause the {@link Throwable}
     * @param message the message
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void d(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
    }
    
    /**
     * Write an error message to the log
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void e(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.e(category.getTag(), createFormattedString(message, args));
    }
    
    /**
     * Write a {@link Throwable} to the log as an error message
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     */
    public static void e(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
        // The empty message leaves the throwable's stack trace as the whole entry.
        Log.e(category.getTag(), "", cause);
    }
    
    /**
     * Write an error message to the log, including a {@link Throwable}'s stack trace
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void e(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.e(category.getTag(), createFormattedString(message, args), cause);
    }
    
    /**
     * Write an info message to the log
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void i(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.i(category.getTag(), createFormattedString(message, args));
    }
    
    /**
     * Write a {@link Throwable} to the log as an info message
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     */
    public static void i(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.i(category.getTag(), "", cause);
    }
    
    /**
     * Write an info message to the log, including a {@link Throwable}'s stack trace
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void i(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.i(category.getTag(), createFormattedString(message, args), cause);
    }
    
    
    /**
     * Verbose message; verbose output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param message the message
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void v(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
    }
    
    /**
     * Verbose throwable; verbose output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param cause the {@link Throwable}
     */
    public static void v(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
    }
    
    /**
     * Verbose message with a {@link Throwable}; verbose output is not written to the log
     * @param category the {@link DpsLogCategory} for this message
     * @param cause the {@link Throwable}
     * @param message the message
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void v(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
    }
    
    /**
     * Write a warning message to the log
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void w(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.w(category.getTag(), createFormattedString(message, args));
    }
    
    /**
     * Write a {@link Throwable} to the log as a warning message
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     */
    public static void w(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
        // This overload logs the throwable with no message text.
        Log.w(category.getTag(), cause);
    }
    
    /**
     * Write a warning message to the log, including a {@link Throwable}'s stack trace
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void w(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.w(category.getTag(), createFormattedString(message, args), cause);
    }
    
    
    
    /**
     * Write a "what a terrible failure" message to the log
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void wtf(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.wtf(category.getTag(), createFormattedString(message, args));
    }
    
    /**
     * Write a {@link Throwable} to the log as a "what a terrible failure" message
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     */
    public static void wtf(DpsLogCategory category, Throwable cause)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.wtf(category.getTag(), cause);
    }
    
    /**
     * Write a "what a terrible failure" message to the log, including a {@link Throwable}'s stack trace
     * @param category the {@link DpsLogCategory} for this message, determines whether or not the message is logged
     * @param cause the {@link Throwable} to log
     * @param message the message to log
     * @param args optional list of arguments to substitute into the message like String.format(String, Object...)
     */
    public static void wtf(DpsLogCategory category, Throwable cause, String message, Object... args)
    {
        if (!category.isEnabled())
        {
            return;
        }
        Log.wtf(category.getTag(), createFormattedString(message, args), cause);
    }
    
    
    /**
     * Unlike the other methods, a null category is tolerated here and simply skips the call.
     */
    public static void toast(DpsLogCategory category, String message, Object... args) {
        if (category != null && category.isEnabled()) {
            String tmpMessage = null;
            if (message != null) {
                tmpMessage = DpsLog.createFormattedString(message, args);
            }
            // The warning is logged and the toast shown only when a message was given: Log.w
            // rejects a null message.
            if (tmpMessage != null) {
                Log.w(category.getTag(), tmpMessage);
                // The application context is used, so the toast does not depend on any activity
                // being alive.
                Toast.makeText(MainApplication.getAppContext(), tmpMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public static void toast(DpsLogCategory category, Throwable cause) {
        if (category != null && category.isEnabled()) {
            Log.w(category.getTag(), cause);
            if (cause != null) { 
                Toast.makeText(MainApplication.getAppContext(), cause.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public static void toast(DpsLogCategory category, Throwable cause,  String message, Object... args) {
        if (category != null && category.isEnabled()) {            
            String tmpMessage = null;            
            if (message != null) {            
                tmpMessage = DpsLog.createFormattedString(message, args);
            }
            Log.w(category.getTag(), tmpMessage, cause);
            // A null cause is shown as "null", so this variant always shows a toast.
            String tmpCauseMessage = (cause != null) ? cause.toString() : "null";
            // A null message becomes the text "null" through concatenation, e.g. "null:
            // java.io.IOException".
            Toast.makeText(MainApplication.getAppContext(), tmpMessage + ": " + tmpCauseMessage, Toast.LENGTH_LONG).show();
        }
    }
    
  
    
    /**
     * Formatting never throws to the caller; a failure is logged in place of the message.
     */
    private static String createFormattedString(String formatString, Object... args)
    {
        String msg;
        try
        {
            // Locale.US fixes number formatting regardless of device settings, e.g. 1.5 stays
            // "1.5" rather than "1,5".
            msg = String.format(Locale.US, formatString, args);
        }
        catch (Exception e)
        {
            // A bad pattern, mismatched args or a null format string yields the exception's text
            // instead of the message.
            msg = e.toString();
        }
        return msg;
    }
    
    private DpsLog()
    {
        // Don't allow instances
    }    
    
    
    
    /**
     * Dumps every live thread's stack to standard output, bypassing android.util.Log and all
     * category checks.
     */
    public static void logStackTrace() {
        // The map is a snapshot; threads started after this call are not listed.
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();        
        Iterator<Thread> iterator = stackTraces.keySet().iterator();
        while(iterator.hasNext()) {
            Thread thread = (Thread)iterator.next();
            System.out.println("\n THREAD ID: " + thread.getId() + " NAME: " + thread.getName());
            StackTraceElement[] stackTraceElements = (StackTraceElement[])stackTraces.get(thread);
            for(int counter = 0; counter < stackTraceElements.length; counter++) {
                StackTraceElement stackTraceElement = stackTraceElements[counter];
                System.out.println("\t" + stackTraceElement.toString());
            }
        }        
    }
}
