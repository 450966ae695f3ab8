/*
 * Turns a URL string into an HttpURLConnection that is not yet connected. When the URL is
 * malformed or opening fails, it logs the exception and returns null instead of throwing.
 */
package com.telmevia.brochure.galapagos.net;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {
    @Inject
    public HttpUrlConnectionFactory(){
        super();
    }
    public HttpURLConnection createConnection(String urlStr){
        URL url;
        HttpURLConnection retVal = null;
        try{
            url = new URL(urlStr);
            // A non-HTTP scheme yields another URLConnection type, and this cast then throws
            // ClassCastException, which neither catch block handles.
            retVal = (HttpURLConnection) url.openConnection();
        }
        catch(MalformedURLException mue){
            DpsLog.e(DpsLogCategory.NETWORK, mue);
        }
        catch(IOException ioe){
            DpsLog.e(DpsLogCategory.NETWORK, ioe);
        }
        return retVal;
    }
}
