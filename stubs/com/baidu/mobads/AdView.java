// Stand-in for the Baidu ad SDK's banner (the SDK is served by no registry here, and an ad
// service is not rebuilt): a plain placeholder that fetches nothing. Once attached to a window
// it reports onAdReady and onAdShow to its listener.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {

	private AdViewListener listener;

	public AdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0, 90, 160));
		setPadding(24, 12, 24, 12);
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdReady(AdView.this);
					listener.onAdShow(new JSONObject());
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
