/*
 * Robolectric tests that drive MainActivity through a shadowed TelephonyManager and check what it
 * shows and what it sends to its WebView page. setUp gives every test one GPRS station in the
 * field tel. Tests then change the network type, cell location or signal through tel. They read
 * the result from the last URL the WebView loaded, or from the JSON that GetFirstInfo() returns.
 * Cell changes are expected to load javascript:setSinfo(), and signal changes
 * javascript:setSrsp(n). The last test runs the bundled page itself in HtmlUnit, with a fake
 * valnolin bridge, to check how it renders the same JSON.
 */
package com.valnolin.stationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shadow of the application's TelephonyManager; the tests expect its cell and signal setters
	 * to reach the activity's phone listeners.
	 */
	private ShadowTelephonyManager tel;

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from this device id, GPRS and LAC 4201 with
		// CID 0x1A2B3C unless it changes them.
		tel = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		tel.setDeviceId("860000000000001");
		tel.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		tel.setCellLocation(gsm(4201, 0x1A2B3C));
	}

	/**
	 * The cid is passed whole, so values wider than 16 bits, like 0x1A2B3C, exercise the
	 * activity's trimming.
	 */
	private static GsmCellLocation gsm(int lac, int cid) {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(lac, cid);
		return location;
	}

	private static MainActivity start() {
		// setup() runs create, start, resume and visible, so the listeners and the first page load
		// are in place on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String lastUrl(MainActivity activity) {
		// The last URL passed to loadUrl is the only record of page loads and javascript: calls
		// here, since Robolectric's WebView runs no script.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void launchLoadsThePageWithTheBridge() {
		MainActivity activity = start();
		WebView webview = activity.findViewById(R.id.webview);
		assertNotNull(activity.findViewById(R.id.banner));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.webloader)).getMax());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		// The activity itself must be the object the page sees as valnolin.
		assertSame(activity, shadowOf(webview).getJavascriptInterface("valnolin"));
		assertEquals("file:///android_asset/testjs.html", lastUrl(activity));
	}

	@Test
	public void adIsShownAndLoaderRemovedOnceReady() {
		// Only create() runs, so the view is built but not attached to a window, and the stub
		// AdView has not yet posted its callbacks.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		assertSame(activity.findViewById(R.id.banner), activity.adView.getParent());
		assertEquals(View.GONE, activity.adView.getVisibility());
		assertNotNull(activity.findViewById(R.id.loader));

		controller.start().resume().visible();
		// Runs the Runnable the stub AdView posted on attach, which calls onAdReady and onAdShow;
		// only after that are the loader expected gone and the ad shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.loader));
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void firstInfoGivesTheStationWithTheLow16BitsOfTheCid() throws Exception {
		JSONObject info = new JSONObject(start().GetFirstInfo());
		assertEquals("860000000000001", info.getString("sid"));
		assertEquals(TelephonyManager.NETWORK_TYPE_GPRS, info.getInt("stype"));
		assertEquals(4201, info.getInt("slac"));
		// Only the low 16 bits of the CID are kept: 0x1A2B3C gives 0x2B3C, which is 11068.
		assertEquals(0x2B3C, info.getInt("scid"));
		// No signal has been reported yet, so srsp is 0.
		assertEquals(0, info.getInt("srsp"));
	}

	@Test
	public void cellChangeRereadsTheStationAndCallsSetSinfo() throws Exception {
		MainActivity activity = start();
		// The type is set before the location, so the reread on the cell change already sees LTE.
		tel.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		tel.setCellLocation(gsm(4300, 0x0F0001));
		JSONObject info = new JSONObject(activity.GetFirstInfo());
		assertEquals(TelephonyManager.NETWORK_TYPE_LTE, info.getInt("stype"));
		assertEquals(4300, info.getInt("slac"));
		// 0x0F0001 keeps its low 16 bits, 0x0001, so scid is 1.
		assertEquals(1, info.getInt("scid"));
		assertEquals("javascript:setSinfo()", lastUrl(activity));

		// A CDMA location is not a GSM one, and both fields are then expected to be 0.
		tel.setCellLocation(new CdmaCellLocation());
		info = new JSONObject(activity.GetFirstInfo());
		assertEquals(0, info.getInt("slac"));
		assertEquals(0, info.getInt("scid"));

		// A cell id below 0x1000 has a hex string shorter than 4 characters.
		tel.setCellLocation(gsm(4400, 0xABC));
		info = new JSONObject(activity.GetFirstInfo());
		assertEquals(4400, info.getInt("slac"));
		// 0xABC (2748) fits in 16 bits and comes back unchanged.
		assertEquals(0xABC, info.getInt("scid"));
	}

	/** A SignalStrength whose toString() has the space-separated layout that the app parses. */
	private static class TokenSignal extends SignalStrength {
		@Override
		public int getGsmSignalStrength() {
			// Same value as the first numeric token of toString(), so a GSM reading is 14
			// whichever source the activity uses.
			return 14;
		}

		@Override
		public String toString() {
			// Split on spaces, token 1 is 14, token 3 is -75 and token 11 is -91. The test expects
			// GSM types to read 14, LTE -91 and EVDO -75.
			return "SignalStrength: 14 99 -75 -160 -120 -1 -1 31 -98 -10 -91 gsm|lte";
		}
	}

	/**
	 * The type and location are set before the signal, so the reading that follows is taken for
	 * that type.
	 */
	private void changeNetwork(int type) {
		tel.setNetworkType(type);
		tel.setCellLocation(gsm(4201, 0x1A2B3C));
		tel.setSignalStrength(new TokenSignal());
	}

	@Test
	public void signalIsTakenByNetworkTypeAndSentToSetSrsp() throws Exception {
		MainActivity activity = start();
		changeNetwork(TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals("javascript:setSrsp(14)", lastUrl(activity));
		changeNetwork(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("javascript:setSrsp(-91)", lastUrl(activity));
		changeNetwork(TelephonyManager.NETWORK_TYPE_UMTS);
		assertEquals("javascript:setSrsp(14)", lastUrl(activity));
		changeNetwork(TelephonyManager.NETWORK_TYPE_EVDO_A);
		assertEquals("javascript:setSrsp(-75)", lastUrl(activity));
		// The last reading is kept too, and GetFirstInfo() returns it as srsp.
		assertEquals(-75, new JSONObject(activity.GetFirstInfo()).getInt("srsp"));

		// A toString() without the numeric token layout gives no reading instead of a crash.
		tel.setSignalStrength(new SignalStrength());
		assertEquals("javascript:setSrsp(0)", lastUrl(activity));
	}

	@Test
	public void destroyStopsThePhoneListeners() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// After destroy, the cell and signal changes below must load nothing, so the last URL
		// stays the first page.
		controller.pause().stop().destroy();
		tel.setCellLocation(gsm(4300, 0x0F0001));
		tel.setSignalStrength(new TokenSignal());
		assertEquals("file:///android_asset/testjs.html", lastUrl(activity));
	}

	@Test
	public void progressSetsWebloaderAndHidesItAtFull() {
		MainActivity activity = start();
		WebView webview = activity.findViewById(R.id.webview);
		ProgressBar webloader = activity.findViewById(R.id.webloader);
		WebChromeClient client = shadowOf(webview).getWebChromeClient();
		// Calls the registered client directly to feed progress values.
		client.onProgressChanged(webview, 40);
		assertEquals(40, webloader.getProgress());
		assertEquals(View.VISIBLE, webloader.getVisibility());
		// At 100 the bar is expected to be hidden; below that it stays visible with the value set.
		client.onProgressChanged(webview, 100);
		assertEquals(View.GONE, webloader.getVisibility());
	}

	@Test
	public void pageShowsStationSignalAndRecords() throws Exception {
		MainActivity activity = start();
		String html;
		// Reads the bundled page so HtmlUnit can run its scripts, which Robolectric's WebView
		// would not.
		try (InputStream in = activity.getAssets().open("testjs.html")) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The engine's bridge: a valnolin that answers with the activity's own GetFirstInfo().
		String bridge = "<script>var info = " + JSONObject.quote(activity.GetFirstInfo()) + ";"
				+ "var valnolin = {GetFirstInfo: function () { return info; },"
				+ " getNowTime: function () { return '16/12/26 10:00:00'; }};</script>";
		try (WebClient client = new WebClient()) {
			MockWebConnection connection = new MockWebConnection();
			// replace puts the bridge before every <script> tag, so valnolin and info exist before
			// the page's scripts run. JSONObject.quote turned the JSON into a string literal, so
			// GetFirstInfo returns a string, as the Java bridge does.
			connection.setDefaultResponse(html.replace("<script>", bridge + "<script>"), "text/html");
			client.setWebConnection(connection);
			// MockWebConnection answers every URL with the default response, so this address is
			// never fetched.
			HtmlPage page = client.getPage("http://localhost/testjs.html");
			assertEquals("860000000000001", page.getElementById("sid").getTextContent());
			// This is the text as the page writes it: GPRS is 1, and the CID 0x2B3C is 11068.
			assertEquals("1", page.getElementById("stype").getTextContent());
			assertEquals("4201", page.getElementById("slac").getTextContent());
			assertEquals("11068", page.getElementById("scid").getTextContent());

			// Calls setSrsp directly, the same call the activity makes with javascript:setSrsp(n).
			page.executeJavaScript("setSrsp(-77)");
			assertEquals("-77", page.getElementById("srsp").getTextContent());

			tel.setCellLocation(gsm(4300, 0x0F0001));
			// The page reads info through the fake valnolin, so info is reassigned with the new
			// JSON before setSinfo() redraws.
			page.executeJavaScript("info = " + JSONObject.quote(activity.GetFirstInfo()) + "; setSinfo()");
			assertEquals("4300", page.getElementById("slac").getTextContent());
			// records is expected to hold one line with the bridge's time, the new LAC 4300 and
			// CID 1; trim drops the whitespace around it.
			assertEquals("16/12/26 10:00:00  LAC 4300  CID 1",
					page.getElementById("records").getTextContent().trim());
		}
	}
}
