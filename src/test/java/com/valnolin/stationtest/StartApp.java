/*
 * Starts MainActivity once with the same GPRS station the tests use, then writes its state to
 * standard output. After a full lifecycle start it drains the main looper so posted work runs. It
 * then prints the view tree under android.R.id.content, the last URL the WebView loaded and the
 * GetFirstInfo() JSON.
 */
package com.valnolin.stationtest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The start command: runs MainActivity under Robolectric, its host here, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The host phone's cell station.
		ShadowTelephonyManager tel = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4201, 0x1A2B3C);
		tel.setDeviceId("860000000000001");
		tel.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		tel.setCellLocation(cell);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without idling, the Runnable the stub AdView posts would not have run, and the tree
		// would still show the loader and a hidden ad.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.findViewById(android.R.id.content), "");
		System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		System.out.println("GetFirstInfo(): " + activity.GetFirstInfo());
	}

	/**
	 * Prints one line per view, depth first, indenting two spaces per level. Each line adds the
	 * id's resource entry name when the view has an id, and (hidden) when the view is INVISIBLE or
	 * GONE.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getSimpleName() + id
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
