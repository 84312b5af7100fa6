// Stand-in for the Baidu ad SDK's listener (the SDK is served by no registry here):
// only the callbacks that MainActivity implements.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
	void onAdSwitch();
	void onAdShow(JSONObject jsonObj);
	void onAdReady(AdView adView);
	void onAdFailed(String reason);
	void onAdClick(JSONObject jsonObj);
}
