/*
 * Builds HttpURLConnections and classifies HTTP status codes. Each createConnection overload feeds
 * into the seven-argument version. That version appends the encoded URL parameters as a query
 * string, then sets the timeouts, the method, a Range header and any extra headers, and writes a
 * body if one is given. Request parameters become the body for POST, or when they are null or
 * empty. Otherwise they are moved into the query string. Connections come from the injected
 * HttpUrlConnectionFactory, so this field must be injected before any call.
 */
package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {

	public static final String QUERY_DELIMITER = "?";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HEADER_LAST_MODIFIED = "Last-Modified";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";
	public static final String CONTENT_TYPE_XML = "application/xml";
	private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE_URL_ENCODED = DEFAULT_CONTENT_TYPE;
	/**
	 * Both timeouts are in milliseconds, giving 10 s to connect and 60 s to read.
	 */
	protected static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	protected static final int DEFAULT_READ_TIMEOUT = 60000;

	@Inject HttpUrlConnectionFactory _httpFactory;

	@Inject
	public HttpUtils() {
	}

	public static boolean isHttpSuccessful( int httpResponseStatusCode ) {
		boolean success = false;

		// Only 2xx codes count: 204 gives true, 304 gives false.
		if( httpResponseStatusCode >= 200 && httpResponseStatusCode < 300 ) {
			success = true;
		}

		return success;
	}

	public static boolean isHttpError( int httpResponseStatusCode ) {
		boolean error = false;

		// Covers 400 to 599 inclusive, so 1xx and 3xx codes are neither success nor error.
		if( httpResponseStatusCode >= 400 && httpResponseStatusCode <= 599 ) {
			error = true;
		}

		return error;
	}

	public static boolean canSupportRange( int httpResponseStatusCode ) {
		boolean rangeSupported = false;

		// Only 206 Partial Content counts, meaning the server honoured the Range header that
		// createConnection always sends.
		if( httpResponseStatusCode == 206 ) {
			rangeSupported = true;
		}

		return rangeSupported;
	}

	public HttpURLConnection createConnection( String url, List<NameValuePair> params ) {
		// Uses GET with no URL parameters. If params is non-empty, the next overload moves it into
		// the query string.
		return createConnection(url, null, params, GET_METHOD);
	}

	public HttpURLConnection createConnection( String url, List<NameValuePair> urlParams, List<NameValuePair> requestParams, String method ) {
		return createConnection(url, urlParams, requestParams, method, 0 );
	}

	public HttpURLConnection createConnection( String url, List<NameValuePair> urlParams, List<NameValuePair> requestParams, String method, long startRange ) {
		HttpURLConnection urlConnection = null;

		// For POST, or for null or empty request parameters, the parameters are encoded as the
		// body. A null list encodes to "", so no body is written. Otherwise, a GET with [a=1] and
		// URL params [b=2] is sent with query a=1&b=2 and an empty body.
		if( method.equals( POST_METHOD ) || requestParams == null || requestParams.isEmpty() ) {
			urlConnection = createConnection(url, urlParams, encodeUrlParameters( requestParams ), method, startRange );
		} else {

			/*
				send parameters as url parameters rather than in the request body
			 */
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Request parameters are added before URL parameters, so they come first in the query.
			parameters.addAll( requestParams );
			if( urlParams != null ) {
				parameters.addAll( urlParams );
			}

			urlConnection = createConnection( url, parameters, "", method, startRange );
		}

		return urlConnection;
	}

	public HttpURLConnection createConnection( String url, List<NameValuePair> urlParams, String body, String method, long startRange ) {
		return createConnection( url, urlParams, body, null, CONTENT_TYPE_URL_ENCODED, method, startRange );
	}

	public HttpURLConnection createConnection( String url, List<NameValuePair> urlParams, String body, List<Header> headers, String contentType, String method, long startRange ) {

		DpsLog.v( DpsLogCategory.NETWORK, "URL connect: %s", url );

		String params = encodeUrlParameters( urlParams );
		url = url + ( params == null || params.isEmpty() ? "" : QUERY_DELIMITER + params );
		HttpURLConnection urlConnection = _httpFactory.createConnection( url );
		OutputStream out = null;

		// If the factory returns null, that null is passed straight back to the caller.
		if( urlConnection != null ) {
			try {
				urlConnection.setConnectTimeout( DEFAULT_CONNECT_TIMEOUT );
				urlConnection.setReadTimeout( DEFAULT_READ_TIMEOUT );
				urlConnection.setRequestMethod( method );

				// A Range header is sent on every request. With startRange 0 it is "bytes=0-",
				// which asks for the whole resource. A value of 500 asks for everything from byte
				// 500 onward.
				urlConnection.addRequestProperty( "Range", "bytes=" + startRange + "-" );

				if( headers != null ) {
					for( Header header:headers ) {
						urlConnection.addRequestProperty( header.getName(), header.getValue() );
					}
				}

				// check to see if there is anything to write
				if( !Strings.isNullOrEmpty( body) ) {

					urlConnection.setDoOutput( true );
					urlConnection.setRequestProperty( HEADER_CONTENT_TYPE, Strings.isNullOrEmpty( contentType ) ? DEFAULT_CONTENT_TYPE : contentType );
					// Content-Length is the byte length of the body in the platform default
					// charset, the same bytes that are written below.
					urlConnection.setRequestProperty( HEADER_CONTENT_LENGTH, "" + Integer.toString( body.getBytes().length ) );

					out = urlConnection.getOutputStream();
					out.write( body.getBytes() );
					out.flush();
				}
			} catch( IOException iOException ) {
				// An IOException is logged rather than thrown, and the connection is still
				// returned to the caller.
				DpsLog.e( DpsLogCategory.DISTRIBUTION, iOException );
				if( out != null ) {
					try {
						out.close();
					} catch( IOException e ) {
						DpsLog.e( DpsLogCategory.DISTRIBUTION, iOException );
					}
				}

			}
		}
		return urlConnection;
	}

	public String encodeUrlParameters( List<NameValuePair> parameters ) {
		// A null list gives "". Otherwise the pairs are UTF-8 form-encoded and joined with "&".
		return parameters != null ? URLEncodedUtils.format( parameters, "utf-8" ) : "";
	}

}
