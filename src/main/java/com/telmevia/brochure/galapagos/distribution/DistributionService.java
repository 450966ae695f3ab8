/*
 * Acts as the client for the distribution server. It builds request URLs from endpoint settings,
 * adds query or POST parameters, opens connections through HttpUtils and passes each successful
 * body to DistributionXmlParser. Library, preview, metadata, manifest and part requests use the
 * FulfillmentEdge endpoint. Entitlement, purchase checks, download-complete reports, renewal and
 * sign-in use FulfillmentOrigin. Parameter lists are extended with a cached set of device and
 * version values. When the viewer check on the settings service is true, a sign-in ticket is kept
 * in memory and shared preferences, renewed once it is older than the renew interval, and added to
 * requests; sign-in changes go out through a Boolean signal.
 */
package com.telmevia.brochure.galapagos.distribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementException;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.library.operation.exceptions.ManifestRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.MetadataRetrievalFailedException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.TimeUtils;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DistributionService implements AuthenticationProvider {
	/**
	 * Result of a library fetch. descriptors is set only when HttpUtils accepts the response code.
	 * lastModified carries the Last-Modified header for the next conditional request.
	 * ticketIsExpired is set only when both renewal and re-sign-in failed; the other fields then
	 * keep their defaults.
	 */
	public static class GetFoliosResponse {
		public List<FolioDescriptor> descriptors;
		public String lastModified;
		public int responseCode;
		public boolean ticketIsExpired = false;
	}
	
	protected static final String ACCOUNT_ID_PARAM = "accountId";
	protected static final String INCLUDE_DISABLED_PARAM = "includeDisabled";
	protected static final String INCLUDE_TEST_PARAM = "includeTest";
	protected static final String BROKER_PARAM = "broker";
	protected static final String TICKET_PARAM = "ticket";
	protected static final String ENTITLEMENT_TICKET_PARAM = "entitlementTicket";
	protected static final String NONCE_PARAM = "nonce";
	protected static final String TARGET_DIMENSION_PARAM = "targetDimension";
	protected static final String MAGAZINE_TITLE_PARAM = "magazineTitle";
	
	/**
	 * Broker value sent by verifyEntitlement for free folios.
	 */
	private static final String BROKER_VALUE_NO_CHARGE_STORE = "noChargeStore";
	/**
	 * Sent as targetDimension when the caller passes null.
	 */
	private static final String TARGET_DIMENSION_VALUE_ALL = "all";
	
	/**
	 * Read timeout for the library request: 120000 ms is 120 seconds.
	 */
	private static final int GET_FOLIOS_READ_TIMEOUT = 120000;
	/**
	 * Connect timeout only, for preview images: 5000 ms is 5 seconds; the read phase is not
	 * limited.
	 */
	private static final int GET_PREVIEW_TIMEOUT = 5000;
	
	/**
	 * Credential parameters for sign-in, then the device and version parameters that
	 * getDebugParams builds.
	 */
	protected static final String EMAIL_PARAM = "emailAddress";
	protected static final String PASSWORD_PARAM = "password";
	private static final String SESSION_ID_PARAM = "sessionId";
	private static final String CLIENT_VERSION_PARAM = "clientVersion";
	private static final String VIEWER_VERSION_PARAM = "viewerVersion";
	private static final String CLIENT_ID_PARAM = "clientId";
	private static final String CLIENT_OS_PARAM = "clientOs";
	
	/**
	 * Shared-preferences file name and the keys for the stored ticket, username and password.
	 */
	protected static final String DISTRIBUTION_PREFS = "DistributionPrefs";
	protected static final String DISTRIBUTION_TICKET = "distributionTicket";
	protected static final String DISTRIBUTION_USERNAME = "distributionUsername";
	protected static final String DISTRIBUTION_PASSWORD = "distributionPassword";
	
	// The ticket is renewed if (current_time - time_when_ticket_was_set) > (this interval)
	protected static final long TICKET_RENEW_INTERVAL = 5 * 60 * 1000; // 5 minutes in milliseconds
	
	@Inject SettingsService _settingsService;
	@Inject BitmapFactory _bitmapFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject EntitlementService _entitlementService;
	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject TimeUtils _timeUtils;
	
	/**
	 * Built once by getDebugParams and then reused by every request; null until first use.
	 */
	private List<NameValuePair> _debugParams = null;
	/**
	 * In-memory ticket; null means not loaded yet, so getTicket falls back to shared preferences.
	 */
	private String _ticket = null;

	/**
	 * In-memory credentials, reused by the no-argument authenticate() to sign in again.
	 */
	private String _username;
	private String _password;
	/**
	 * Dispatches true after a successful sign-in and false on logout.
	 */
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	
	// Time when the current ticket was set. The ticket is renewed if (current_time - this) > TICKET_RENEW_INTERVAL
	protected long _ticketTimestamp = 0;

	@Inject
	public DistributionService(SignalFactory signalFactory)
	{
		_authenticationChangedSignal = signalFactory.createSignal();
	}

	/**
	 * The argument is sent as If-Modified-Since, with no title, all dimensions, and disabled and
	 * test issues excluded.
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince) {
		// get the Library (folio manifest)
		return getFolios(ifModifiedSince, null, null, false, false);
	}
	
	public GetFoliosResponse getFolios(String nonce, String targetDimension) {
		// get the Library (folio manifest)
		return getFolios(nonce, null, targetDimension, false, false);
	}

	public GetFoliosResponse getFolios(String nonce, String magazineTitle, String targetDimension) {
		// get the Library (folio manifest)
		return getFolios(nonce, magazineTitle, targetDimension, false, false);
	}

	/**
	 * Returns null when no connection could be made or an error came before the response was read,
	 * a response with only ticketIsExpired set when sign-in is lost, or a response carrying the
	 * server's code.
	 */
	public GetFoliosResponse getFolios(String nonce, String magazineTitle, String targetDimension, boolean includeDisabled, boolean includeTest) {
		GetFoliosResponse result = null;
		HttpURLConnection connection = null;
		
		try {
			// create connection using the HttpUtils
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
			// Outside the viewer mode, the account id from settings identifies the library; in the
			// viewer mode the ticket is sent in its place.
			if(!_settingsService.isAdobeContentViewer()) {
				queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _settingsService.getString("AccountId")));
			} else {
				// authenticate() runs only when renewal reports failure, and it signs in again
				// with the remembered username and password. If it also fails, no request is made.
				if(!renewTicketIfNecessary() && !authenticate()) {
					// this is the only time that we could re-authenticate, if renewTicket failed,
					// which means our ticket has expired and we need to log the user back in.
					result = new GetFoliosResponse();
					result.ticketIsExpired = true;
					return result;
				}
				// When renewTicketIfNecessary returned true because no ticket exists, this adds
				// nothing and the request goes out without a ticket.
				addTicketParameter(queryParams);
			}
			queryParams.add(new BasicNameValuePair(INCLUDE_DISABLED_PARAM, String.valueOf(includeDisabled)));
			queryParams.add(new BasicNameValuePair(INCLUDE_TEST_PARAM, String.valueOf(includeTest)));
			
			if(magazineTitle != null) {
				queryParams.add(new BasicNameValuePair(MAGAZINE_TITLE_PARAM, magazineTitle));
			}
			
			// A null dimension becomes "all".
			if(targetDimension != null) {
				queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, targetDimension));
			} else {
				queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_VALUE_ALL));
			}
			
			// createQueryParams appends the device parameters to queryParams in place before the
			// URL is built.
			connection = _httpUtils.createConnection(getDomainPath(false) + "/issues", createQueryParams(queryParams));
			// A null connection leaves result null, the same outcome as an early IOException.
			if (connection != null) {
				connection.setReadTimeout(GET_FOLIOS_READ_TIMEOUT);
				// The nonce is sent as the Last-Modified value for a conditional request. When
				// isHttpSuccessful rejects the answer, descriptors stays null, but responseCode
				// and lastModified are still filled.
				if (nonce != null) {
					connection.setRequestProperty("If-Modified-Since", nonce);
				}
	
				connection.connect();
				
				result = new GetFoliosResponse();
				result.responseCode = connection.getResponseCode();
				result.lastModified = connection.getHeaderField("Last-Modified");
				if (HttpUtils.isHttpSuccessful(result.responseCode)) {
					result.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
				}
			}
		} catch (IOException e) {
			// Errors are only logged. A failure after the response object exists returns it with
			// responseCode set and no descriptors; an earlier failure returns null.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list.");
		} catch (DistributionParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the URL from the edge endpoint, the folio path, the orientation and the preview
	 * version. For example, a landscape version of 3 ends the path in "/3". A version of 0, or an
	 * orientation other than the two checked, leaves an empty segment, so the path ends in a slash
	 * before the query.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
		String version = "";
		if(orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0) {
			version = Integer.toString(folio.getLandscapePreviewVersion());
		} else if(orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0) {
			version = Integer.toString(folio.getPortraitPreviewVersion());
		}
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);
		// The return value is not needed, because createQueryParams adds the device parameters to
		// this same list.
		createQueryParams(queryParams);
		String queryParamsStr = _httpUtils.encodeUrlParameters(queryParams);
		// The question mark is added only when the encoded string is non-empty.
		queryParamsStr = Strings.isNullOrEmpty(queryParamsStr) ? queryParamsStr : "?" + queryParamsStr;
		
		return getDomainPath(false) + getFolioPathPart(folio) + "/libraryPreview/" + orientation.toString() + "/" + version + queryParamsStr;
	}
	
	/**
	 * Reads the whole preview into memory and decodes it with the injected BitmapFactory. Returns
	 * null for a missing connection, a rejected code or an IOException, and throws
	 * InterruptedException when the thread is interrupted while reading.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {
		RefCountedBitmap bitmap = null;
		HttpURLConnection connection = null;
		
		try {
			String urlString = getLibraryPreviewURL(folio, orientation);
			
			// The URL already holds its query string, so no parameters are passed here.
			connection = _httpUtils.createConnection(urlString, null);
			if(connection == null) { return null; }
			connection.setConnectTimeout(GET_PREVIEW_TIMEOUT);
			
			connection.connect();
			if(!HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
				return null;
			}
			
			byte[] buffer = new byte[8192];
			// the content length is -1 when the server does not send it
			ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
			int current = 0;
			InputStream inputStream = null;
			
			try {
				inputStream = connection.getInputStream();
				while((current = inputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, current);
					// Thread.interrupted clears the flag as it checks it. The check runs after
					// each chunk of up to 8192 bytes so a cancelled load stops early, and both
					// finally blocks still close the stream and disconnect.
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}
				}
				baos.flush();
				
				bitmap = _bitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
			} finally {
				if(inputStream != null) {
					// A close failure is ignored so it cannot replace the bitmap or an exception
					// already in flight.
					try { inputStream.close(); } catch(IOException e) { }
				}
			}
		} catch (IOException e) {
			// Logged only at verbose level, then null is returned; the outer finally still
			// disconnects.
			DpsLog.v(DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image.");
			return null;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return bitmap;
	}

	// Asks the server whether downloads are allowed for the configured account.
	// Always allowed for the Adobe Content Viewer.
	public boolean verifyDownloadAllowed() {
		boolean allowed = false;
		
		if(_settingsService.isAdobeContentViewer()) {
			allowed = true; // bypass check
		} else {
			HttpURLConnection connection = null;
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
			queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _settingsService.getString("AccountId")));
			// Uses the origin endpoint with only the account id and device parameters.
			String url = getDomainPath(true) + "/verifyPurchaseAllowed";

			try {
				// create connection using the HttpUtils
				connection = _httpUtils.createConnection(url, createQueryParams(queryParams));
				if (connection != null) {
					connection.connect();
					int responseCode = connection.getResponseCode();
					if(HttpUtils.isHttpSuccessful(responseCode)) {
						allowed = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
					} else {
						// On a rejected code, the error body is read into the log and allowed
						// stays false.
						DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s", url, queryParams, responseCode, getStreamAsString(connection.getErrorStream()));
					}
				}
			} catch (IOException e) {
				// An IOException also leaves allowed false, so a network failure reads as not
				// allowed.
				DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", url, queryParams);
			} finally {
				if(connection != null) {
					connection.disconnect();
				}
			}
		}
		
		return allowed;
	}
	
	/**
	 * Posts to the origin's catalog path for the folio's current server version and returns the
	 * parsed response, or null on any failure. An IllegalArgumentException comes before any
	 * request when the id or version is invalid, or when a paid folio has no entitlement type.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
		folioValidationEntitlement(folio);
		EntitlementVerificationResponse result = null;
		HttpURLConnection connection = null;

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

		// Only outside the viewer mode does the account id go into the query; both branches get
		// the device parameters.
		if(!_settingsService.isAdobeContentViewer()) {
			queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _settingsService.getString("AccountId")));
			queryParams = createQueryParams(queryParams);
		} else {
			queryParams = createQueryParams(new ArrayList<NameValuePair>());
		}
		
		// Free folios send the no-charge broker plus the sign-in ticket when one exists. Paid
		// folios send the ticket held by EntitlementService.
		if(folio.isFree()) {
			postParams.add(new BasicNameValuePair(BROKER_PARAM, BROKER_VALUE_NO_CHARGE_STORE));
			// there will never be an entitlement ticket for free folios
			addTicketParameter(postParams);
		} else {
			postParams.add(new BasicNameValuePair(ENTITLEMENT_TICKET_PARAM, _entitlementService.getTicket()));
		}
		
		// For example, server version 4 gives "<origin><subpath>/issues/<id>/catalog/v2/4".
		String path = getDomainPath(true) + getFolioPathPart(folio) + "/catalog/v2/" + folio.getCurrentServerVersion();
		
		try {
			// create connection using the HttpUtils
			connection = _httpUtils.createConnection(path, queryParams, postParams, "POST", 0);
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if(HttpUtils.isHttpSuccessful(responseCode)) {
					result = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
				} else {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, response code: %d, response body: %s", path, responseCode, getStreamAsString(connection.getErrorStream()));
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
		} catch (DistributionParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}

	/**
	 * Starts at byte 0, so the whole part is requested.
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part) {
		return getConnectionForPartDownload(part, 0);
	}
	
	/**
	 * Validates the part, logs the offset and returns the connection from HttpUtils without
	 * connecting or disconnecting it here. The caller owns it, and startByte is passed through in
	 * the offset position.
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long startByte) {
		partValidationGeneral(part);

		DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", part.getId(), startByte, part.getDownloadSize());
		
		// The path is the edge endpoint, the folio path, "/articles/" and the server id, then the
		// part's server version.
		String url = getDomainPath(false) + getPartPathPart(part) + "/" + part.getCurrentServerVersion();
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);
		return _httpUtils.createConnection(url, createQueryParams(queryParams), "", "GET", startByte);
	}
	
	/**
	 * Fetches article metadata for the folio's current server version. Unlike the null-returning
	 * calls above, it reports failures by throwing MetadataRetrievalFailedException.
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {
		folioValidationGeneral(folio);
		FolioDescriptor result = null;
		HttpURLConnection connection = null;
		String url = getDomainPath(false) + getFolioPathPart(folio) + "/" + folio.getCurrentServerVersion() + "/articles/metadata";
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);
		queryParams = createQueryParams(queryParams);

		try {
			// create connection using the HttpUtils
			connection = _httpUtils.createConnection(url, queryParams);
			connection.connect();
			int responseCode = connection.getResponseCode();
			if(HttpUtils.isHttpSuccessful(responseCode)) {
				result = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
				// The folio's id replaces whatever id the parsed descriptor holds, so the result
				// maps to the local folio.
				result.id = folio.getId();
			}
			// A code that is neither successful nor an error returns null without throwing. Error
			// codes below 500 map to NETWORK_UNAVAILABLE, and the others to INTERNAL_SERVER_ERROR;
			// for example, 404 gives the first and 503 the second.
			if (result == null && HttpUtils.isHttpError(responseCode)) {
				if (responseCode < 500) {
					throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
				}
				else {
					throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			// An IOException becomes NETWORK_UNAVAILABLE and a parser failure becomes PARSE_ERROR,
			// each logged first.
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		} catch (DistributionParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Reports a finished download with the nonce and, when present, the ticket. Returns the parsed
	 * status, or false on any failure; a null or empty nonce throws IllegalArgumentException
	 * before any request.
	 */
	public boolean sendDownloadComplete(Folio folio, String nonce) {
		folioValidationGeneral(folio);
		if(nonce == null || nonce.length() < 1) { throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty."); }
		
		boolean result = false;
		HttpURLConnection connection = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
		postParams.add(new BasicNameValuePair(NONCE_PARAM, nonce));
		addTicketParameter(postParams);
		
		try {
			String path = getDomainPath(true) + getFolioPathPart(folio) + "/issueDownloadComplete";
			
			// create connection using the HttpUtils
			connection = _httpUtils.createConnection(path, createQueryParams(postParams));
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if(HttpUtils.isHttpSuccessful(responseCode)) {
					result = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				} else {
					DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
				}
			}
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		} catch (IOException e2) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e2);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Same flow and code mapping as retrieveMetadata, but for the "/manifest/<version>" path and
	 * throwing ManifestRetrievalFailedException.
	 */
	public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
		folioValidationGeneral(folio);
		FolioDescriptor result = null;
		HttpURLConnection connection = null;
		String url = getDomainPath(false) + getFolioPathPart(folio) + "/manifest/" + folio.getCurrentServerVersion();
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);
		queryParams = createQueryParams(queryParams);

		try {
			// create connection using the HttpUtils
			connection = _httpUtils.createConnection(url, queryParams);
			connection.connect();
			int responseCode = connection.getResponseCode();
			if(HttpUtils.isHttpSuccessful(responseCode)) {
				result = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
				// The folio's id replaces the parsed id, as in retrieveMetadata.
				result.id = folio.getId();
			}
			if (result == null && HttpUtils.isHttpError(responseCode)) {
				if (responseCode < 500) {
					throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
				}
				else {
					throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		} catch (DistributionParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return result;
	}
	
	//Returns true if the ticket is renewed successfully, and false if it is not and needs to be re-authenticated
	//Throws exceptions for all other errors
	protected boolean renewTicket() throws EntitlementException, DistributionParserException {
		HttpURLConnection connection = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
		String ticketToken = getTicket();
		
		postParams.add(new BasicNameValuePair(TICKET_PARAM, ticketToken));
		
		try {
			// Failures while creating the connection are wrapped as EntitlementException.
			// renewTicketIfNecessary only logs those and still returns true.
			connection = _httpUtils.createConnection(getDomainPath(true) + "/renewTicket", createQueryParams(postParams));
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
		}
		
		try {
			if (connection != null) {
				connection.connect();
			}
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			connection.disconnect();
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
		}
		
		String ticket = "";
		
		try {
			// A 401 is let through on purpose: getInputStream throws IOException for a 4xx code,
			// and the catch below turns a 401 into false.
			if(!HttpUtils.isHttpSuccessful(connection.getResponseCode()) && connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
			}
			
			// A DistributionParserException from here propagates, and renewTicketIfNecessary
			// treats it as an expired ticket.
			ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
		} catch (IOException e) {
			// an unauthorized response means the ticket can't be renewed
			try {
				// After an IOException, any code other than 401 becomes an EntitlementException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
				}
			} catch (IOException e2) {
				// no response code available; treat as not renewed
			}
			return false;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		// An empty ticket in a successful answer also counts as not renewed. A new ticket is
		// stored with a fresh timestamp, which restarts the renew interval.
		if(Strings.isNullOrEmpty(ticket)) {
			return false;
		} else {
			setTicket(ticket);
			return true;
		}
	}
	
	/**
	 * Builds the device parameters on first use and caches them. It is synchronized so that two
	 * concurrent first calls produce one list.
	 */
	private synchronized List<NameValuePair> getDebugParams() {
		if(_debugParams == null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(SESSION_ID_PARAM, _deviceUtils.getDeviceId()));

			// an empty client version is sent as 'dev-build' so it
			// is not an empty or nonexistent param.
			String clientVersionValue;
			clientVersionValue = _deviceUtils.getClientVersion();
			if (clientVersionValue.isEmpty()) {
				clientVersionValue = "dev-build";
			}
			
			// For example, version "1.2" is sent as "android-1.2", and an empty version as
			// "android-dev-build".
			clientVersionValue = "android-" + clientVersionValue;
			params.add(new BasicNameValuePair(CLIENT_VERSION_PARAM, clientVersionValue));
			params.add(new BasicNameValuePair(VIEWER_VERSION_PARAM, MainApplication.VIEWER_VERSION.toString()));
			
			// Manufacturer and model are joined by a space. When both are blank the trimmed string
			// is empty, and the fallback name is sent instead.
			String clientId = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
			if (clientId.trim().isEmpty()) {
				clientId = "Unknown Android Device";
			}
			params.add(new BasicNameValuePair(CLIENT_ID_PARAM, clientId));
			
			String clientOs = android.os.Build.VERSION.RELEASE;
			params.add(new BasicNameValuePair(CLIENT_OS_PARAM, clientOs));
			
			_debugParams = params;
		}
		return _debugParams;
	}
	
	/**
	 * Appends the device parameters to the given list in place and returns that same list, or a
	 * new list when given null. Callers that ignore the return value still get the parameters
	 * added.
	 */
	private List<NameValuePair> createQueryParams(final List<NameValuePair> queryParams) {
		List<NameValuePair> params = queryParams;
		if(params == null) {
			params = new ArrayList<NameValuePair>();
		}
		params.addAll(getDebugParams());
		return params;
	}
	
	/**
	 * Builds a fresh list; a null parameter yields only the device parameters.
	 */
	private List<NameValuePair> createQueryParams(final NameValuePair queryParam) {
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		if(queryParam != null) {
			queryParams.add(queryParam);
		}
		queryParams.addAll(getDebugParams());
		return queryParams;
	}
	
	/**
	 * Needs a folio with a non-empty id and a server version of at least 1; version 0, for
	 * example, throws.
	 */
	private void folioValidationGeneral(Folio folio) {
		if(folio == null) { throw new IllegalArgumentException("a non-null Folio is required."); }
		if(Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1) { throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion [" + folio.getCurrentServerVersion() + "] are required and must be valid."); }
	}
	
	/**
	 * Same rule as for folios, applied to the part's server id and server version.
	 */
	private void partValidationGeneral(FolioPart<?> part) {
		if(part == null) { throw new IllegalArgumentException("a non-null FolioPart is required"); }
		if(Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1) { throw new IllegalArgumentException("both serverId [" + part.getServerId() + "] and currentServerVersion [" + part.getCurrentServerVersion() + "] are required and must be valid."); }
	}
	
	/**
	 * Paid folios must also carry an entitlement type; free folios pass without one.
	 */
	private void folioValidationEntitlement(Folio folio) {
		folioValidationGeneral(folio);
		if(Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree()) { throw new IllegalArgumentException("an entitled folio is required"); }
	}
	
	/**
	 * The subpath, if any, comes first; a null subpath and id "abc" give "/issues/abc".
	 */
	private String getFolioPathPart(Folio folio) {
		return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
	}
	
	private String getPartPathPart(FolioPart<?> part) {
		return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
	}
	
	/**
	 * true selects the FulfillmentOrigin setting, false the FulfillmentEdge setting.
	 */
	private String getDomainPath(boolean authorize) {
		return authorize ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
	}
	
	/**
	 * The "\\A" delimiter matches only at the start of input, so next() returns the whole body. A
	 * null or empty stream gives "", and closing the scanner also closes the stream.
	 */
	private String getStreamAsString(InputStream stream) {
		if (stream == null) {
			return "";
		}
		Scanner scanner = new Scanner(stream, "UTF-8");
		scanner.useDelimiter("\\A");
		String result = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return result;
	}
	
	@Override
	public boolean isAuthenticated() {
		return !Strings.isNullOrEmpty(getTicket());
	}

	@Override
	public void logout() {
		setTicket(null);
		setUsername(null);
		setPassword(null);
		_authenticationChangedSignal.dispatch(false);
	}
	
	@Override
	public boolean authenticate(String emailAddress, String password) throws Exception {
		HttpURLConnection connection = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
		postParams.add(new BasicNameValuePair(EMAIL_PARAM, emailAddress));
		postParams.add(new BasicNameValuePair(PASSWORD_PARAM, password));
		
		try {
			connection = _httpUtils.createConnection(getDomainPath(true) + "/signInWithCredentials", getDebugParams(), postParams, "POST");
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
		}
		
		try {
			if (connection != null) {
				connection.connect();
			}
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			connection.disconnect();
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
		}
		
		String ticket = "";
		
		try {
			if(!HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
			}
			
			ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		if(Strings.isNullOrEmpty(ticket)) {
			return false;
		} else {
			setTicket(ticket);
			setUsername(emailAddress);
			setPassword(password);
			_authenticationChangedSignal.dispatch(true);
			return true;
		}
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}
	
	//Throws no exceptions; performs logging if an exception occurs and returns false
	protected boolean authenticate() {
		boolean result = false;
		try {
			// Uses the username and password from memory, or from preferences when the field is
			// null.
			result = authenticate(getUsername(), getPassword());
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		return result;
	}

	/**
	 * Synchronized with getTicket so the ticket and its timestamp change together. Storing null
	 * via putString removes the key from preferences.
	 */
	protected synchronized void setTicket(String ticket) {
		_ticket = ticket;
		// Set the ticketTimestamp to current time.
		_ticketTimestamp = _timeUtils.currentTimeMillis();
		
		// Update ticket in shared preferences
		putDistributionPrefs(DISTRIBUTION_TICKET, _ticket);
	}

	protected synchronized String getTicket() {
		
		// After logout the field and the preference are both null, so this keeps returning null.
		if (_ticket == null) {
			// We don't have ticket in memory, try to get it from shared preferences.
			_ticket = getDistributionPrefs(DISTRIBUTION_TICKET);
		}
		
		return _ticket;
	}
	
	protected void setUsername(String username) {
		_username = username;
		putDistributionPrefs(DISTRIBUTION_USERNAME, _username);
	}
	
	protected String getUsername() {
		if (_username == null) {
			// We don't have username in memory, try to get it from shared preferences.
			_username = getDistributionPrefs(DISTRIBUTION_USERNAME);
		}
		return _username;
	}
	
	protected void setPassword(String password) {
		_password = password;
		// The password is kept in memory only; a null removes one that an earlier version stored.
		putDistributionPrefs(DISTRIBUTION_PASSWORD, null);
	}
	
	protected String getPassword() {
		if (_password == null) {
			// We don't have password in memory; only an earlier version left one in shared preferences.
			_password = getDistributionPrefs(DISTRIBUTION_PASSWORD);
		}
		return _password;
	}
	
	// Writes a key/value pair to shared preferences
	private void putDistributionPrefs(String key, String value) {
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
	
	// Gets a key/value pair from shared preferences
	private String getDistributionPrefs(String key) {
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);
		return preferences.getString(key, null);
	}

	/**
	 * Adds the ticket query param to the specified list, but only if we should be passing the
	 * ticket (Adobe Content Viewer and are authenticated)
	 *
	 * WARNING: This method alters the specified list.
	 *
	 * @param queryParams list to which the ticket query param is added.
	 */
	private void addTicketParameter(List<NameValuePair> queryParams)
	{
		// isAuthenticated loads the ticket first, so the getTicket call below returns the same
		// non-empty value.
		if (_settingsService.isAdobeContentViewer() && isAuthenticated())
		{
			queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
		}
	}
	
	/**********
	 * renewTicketIfNecessary
	 *		Will attempt to renew ticket if we are using Adobe CV and the renew interval has passed. If it fails to renew it,
	 *		this method will just return a result; the calling function must determine what needs to happen in that case.
	 *		(most likely, call authenticate())
	 * @return true if ticket was renewed successfully OR is still valid, false if can't be renewed.
	 **********/
	protected boolean renewTicketIfNecessary()
	{
		if (!_settingsService.isAdobeContentViewer() || !isAuthenticated())	// not Adobe CV, or we are not authenticated. Return as success.
		{
			return true;
		}
	
		// Renew ticket if TICKET_RENEW_INTERVAL has passed since the ticket was set
		if ((_timeUtils.currentTimeMillis() - _ticketTimestamp) > TICKET_RENEW_INTERVAL) {
	    	try {
	    		// Returns renewTicket's answer as it is: false for a 401 or an empty ticket, true
	    		// for a stored new one.
	    		return renewTicket();
	    	}
	    	catch (EntitlementException ex)
	    	{
	    		// Connection or unexpected-code failures are only logged and fall through to true,
	    		// so the caller keeps the old ticket and does not sign in again.
	    		DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", ex.getMessage());
	    	}
	    	catch (DistributionParserException ex)
	    	{
	    		// A parse failure is treated as an expired ticket, so getFolios tries
	    		// authenticate() next.
	    		DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
	    		return false;
	    	}
		}
		return true;
	}
}
