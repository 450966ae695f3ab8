/*
 * Runs SettingsService against a real local HTTP server that plays the configuration service. The
 * server fails its first request with a 500 and answers the second with endpoints XML. The test
 * builds its own ConfigService and SettingsService from the application graph's HttpUtils,
 * BackgroundExecutor and NetworkUtils. Its reader adds the service origin to the local settings.
 * The test then checks three stages in order: offline it makes no request, going online makes one
 * background request that fails, and the next read fetches again and gets every endpoint from the
 * answer.
 */
package com.telmevia.brochure.galapagos.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

/**
 * With Endpoints/ConfigurationServiceOrigin set, SettingsService takes the endpoints that the
 * configuration service names; a locally set endpoint keeps its own path under the service's root.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

	/**
	 * answer runs on the HttpServer's thread, not the test's, so the count is atomic.
	 */
	private final AtomicInteger _requests = new AtomicInteger();
	/**
	 * volatile for the same reason: the handler writes it, and the test reads it after runUntil.
	 */
	private volatile String _query;
	private HttpServer _server;

	@After
	public void stopServer() {
		// stop(0) closes the server without waiting for open exchanges, which frees the socket
		// before the next test.
		_server.stop(0);
	}

	@Test
	public void endpointsComeFromTheServiceOnceOnlineAndAFailedFetchIsRetriedOnTheNextRead() throws Exception {
		// The configuration service: 500 the first time, then its endpoints.
		_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Port 0 lets the OS pick a free port, so every expected url is built from the port read
		// back here.
		final String root = "http://localhost:" + _server.getAddress().getPort();
		// Only requests under this path reach answer and are counted. A wrong origin or account
		// path therefore shows up as a count that never rises.
		_server.createContext("/config/1/accounts/galapagos-test-account", exchange -> answer(exchange, root));
		_server.start();

		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		// The override adds the origin on top of the local settings, so the other local values,
		// such as the 8089 endpoints, stay as they are.
		LocalSettingsReader reader = new LocalSettingsReader(MainApplication.getAppContext()) {
			@Override
			public Map<String, Object> getSettings() {
				Map<String, Object> settings = super.getSettings();
				settings.put(SettingsService.CONFIG_ORIGIN, root + "/config");
				return settings;
			}
		};
		// The service is built from its parts so that it uses the overridden reader. The
		// application's own SettingsService is not used here.
		ConfigService configService = new ConfigService(new ConfigXmlParser(), graph.get(HttpUtils.class));
		NetworkUtils network = graph.get(NetworkUtils.class);
		SettingsService settings = new SettingsService(configService, reader, graph.get(BackgroundExecutor.class), network);

		// Offline (no activity has resumed yet): the local endpoints, nothing fetched.
		assertEquals("http://localhost:8089/ddp/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));
		assertEquals(0, _requests.get());

		// Going online fetches in the background; the service fails this first time.
		network.updateNetworkInfo();
		// updateNetworkInfo starts the fetch on the BackgroundExecutor. The looper is pumped until
		// that first request has been answered.
		assertTrue(StandInHost.runUntil(() -> _requests.get() == 1, 30000));
		assertEquals("role=viewer&integratorId=galapagos-test-integrator", _query);
		assertFalse(configService.hasRetrievedEndpoints());

		// The next endpoint read fetches again and takes the service's endpoints.
		assertEquals(root + "/edge-root/ddp/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));
		assertEquals(root + "/origin-root/ddp/origin", settings.getString(SettingsService.FULFILLMENT_ORIGIN));
		assertEquals(root + "/ent-root/api/entitlement", settings.getString(SettingsService.ENTITLEMENT_ORIGIN));
		assertEquals(root + "/signin/auth", settings.getString(SettingsService.DIRECT_ENTITLEMENT_ENDPOINT));
		assertEquals(root + "/exploded", settings.getString(SettingsService.EXPLODED_CONTENT_SERVICE));
		assertEquals("galapagos-test-account", settings.getString(SettingsService.ACCOUNT_ID));
		// Exactly one more request was made. The first read above fetched once, and the reads
		// after it used the stored endpoints.
		assertEquals(2, _requests.get());
	}

	private void answer(HttpExchange exchange, String root) throws IOException {
		_query = exchange.getRequestURI().getQuery();
		// incrementAndGet returns 1 only for the first request. That request gets a 500 with no
		// body, since a length of -1 means none.
		if (_requests.incrementAndGet() == 1) {
			exchange.sendResponseHeaders(500, -1);
		} else {
			// The version 1 api is below the lowest accepted; version 2 joins host and path.
			byte[] body = ("<result><endpoints><edge>" + root + "/edge-root</edge><origin>" + root
					+ "/origin-root</origin><entitlement>" + root + "/ent-root</entitlement><exploded_content>" + root
					+ "/exploded</exploded_content></endpoints><apis><api version=\"1\"><serviceAuthURL>" + root
					+ "/old</serviceAuthURL></api><api version=\"2\"><serviceHost>" + root
					+ "/</serviceHost><servicePath>/signin</servicePath></api></apis></result>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		// Both branches end here, so every exchange is closed whether it failed or was answered.
		exchange.close();
	}
}
