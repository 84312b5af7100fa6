/*
 * Shows an ad banner and a bundled HTML page, and feeds that page the device id, network type,
 * cell area code, cell id and signal strength held in the activity's fields. onCreate reads the
 * first values, registers two phone listeners and exposes the activity to page scripts so the page
 * can pull data through GetFirstInfo and getNowTime. Each listener callback rewrites the shared
 * fields and then calls a page function, setSrsp or setSinfo. The signal parse depends on
 * mobiletype, which is set only in onCreate and on cell-location changes. onDestroy destroys the
 * ad view and unregisters both listeners.
 */
package com.valnolin.stationtest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint for the JavaScript setting and the addJavascriptInterface call made in onCreate.
 */
@SuppressLint({   "SetJavaScriptEnabled","JavascriptInterface" })
public class MainActivity extends Activity {
	
	 private LinearLayout bannerview;
	 private ProgressBar loader; 
	 private ProgressBar webloader; 
	 private String nowtime;
	 private WebView webview;
	
	// Added to bannerview but kept GONE until onAdReady makes it visible; it is destroyed in
	// onDestroy.
	public AdView adView; //百度广告条

	 private  TelephonyManager telephonyManager;
	 private  MyPhoneListener signalListener;
	 private  MyPhoneListener locationListener;
     
     // Holds a getNetworkType() value, which selects the token parse in onSignalStrengthsChanged.
     private  int mobiletype = 0;  //网络类型
     private  String mobileid;     //手机识别码
     // After each successful read only the low 16 bits remain, so the value is between 0 and
     // 65535.
     private  int cid=0;      		//基站号
     private  int lac=0;          	//基站区域
     // Stays 0 when no reading could be parsed; the page receives it through setSrsp and
     // GetFirstInfo.
     private  int rsp=0;         	//信号强度
     
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);

		 //初始化百度广告条  
		 bannerview=(LinearLayout) this.findViewById(R.id.banner);
		 loader=(ProgressBar) this.findViewById(R.id.loader);
    	 adView = new AdView(this);
      	 adView.setListener(new AdViewListener() {
			@Override
			public void onAdSwitch() {
				Log.w("", "onAdSwitch");
			}
			@Override
			public void onAdShow(JSONObject jsonObj) {
				Log.w("", "onAdShow " + jsonObj.toString());
			}
			@Override
			public void onAdReady(AdView adView) {
				Log.w("", "onAdReady " + adView);
				// The progress bar stays in the banner until the first ad is ready, and this
				// removes it.
				bannerview.removeView(loader);        //去掉百度广告载入图标
                adView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAdFailed(String reason) {
				Log.w("", "onAdFailed " + reason);
			}
			@Override
			public void onAdClick(JSONObject jsonObj) {
				Log.w("", "onAdClick " + jsonObj.toString());
			}
      	 });
      //必须 将 adView 加入到 父控件中
      bannerview.addView(adView);
      adView.setVisibility(View.GONE);
 /**************网络基站信息部分*********************************************************************************************/
      webloader =  (ProgressBar) this.findViewById(R.id.webloader);
      webview = (WebView) findViewById(R.id.webview);
     
      telephonyManager  =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // 每个监听器只能登记一组事件, 故信号强度与基站位置分别使用独立的监听器
      signalListener =new MyPhoneListener();
      locationListener =new MyPhoneListener();
      telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);//信号强度
      telephonyManager.listen(locationListener,PhoneStateListener.LISTEN_CELL_LOCATION);   //基站位置
      try
          {
            	// All reads share one try. A cell location that is null or not a GsmCellLocation
            	// throws part way through, so fields assigned before that point keep their new
            	// values and later fields keep their old ones (0 at start). The exception is only
            	// printed.
            	mobileid= telephonyManager.getDeviceId();
                mobiletype = telephonyManager.getNetworkType();
                GsmCellLocation lc = (GsmCellLocation) telephonyManager.getCellLocation();
                lac= lc.getLac();
                cid= lc.getCid(); 
                // Keeps only the low 16 bits of the cell id. For example, 0x1A2B3C gives "1a2b3c",
                // then "2b3c", which is 11068. A hex string of fewer than 4 characters is kept whole.
                String hexCid=Integer.toHexString(cid);
                hexCid=hexCid.substring(Math.max(0, hexCid.length()-4));
                cid=Integer.parseInt(hexCid, 16);
          }catch (Exception e)
          {
        		e.printStackTrace();
          }   
      
       //初始化结果显示网页
        WebSettings webSettings = webview.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);          //设置webview支持javascript脚本   
        webSettings.setDefaultTextEncodingName("UTF-8"); //设置编码格式 
        webSettings.setSupportZoom(false);               //禁止缩放
        webview.setVerticalScrollBarEnabled(false);   
        // Methods marked @JavascriptInterface become callable from the page as valnolin.<method>.
        webview.addJavascriptInterface(this, "valnolin");   //这里将java对象注册为js对象    
        webview.loadUrl("file:///android_asset/testjs.html");  
        // Registered after loadUrl, and it hides the page progress bar once progress reaches 100.
        webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				MainActivity.this.webloader.setProgress(progress);
				if(progress==100)
					MainActivity.this.webloader.setVisibility(View.GONE);
			}   	
        });

	    }
	 
	 private class  MyPhoneListener extends PhoneStateListener
	 {
		 @Override
		 public void onSignalStrengthsChanged(SignalStrength signalStrength) 
          {
			     super.onSignalStrengthsChanged(signalStrength);
			     // Which parse is used depends on the last stored mobiletype, a getNetworkType()
			     // value. Before the first read it is 0, so the else branch applies. A token that
			     // is missing or not a number gives no reading, 0.
			     try
			     {
			     if ((mobiletype==TelephonyManager.NETWORK_TYPE_GPRS)||(mobiletype==TelephonyManager.NETWORK_TYPE_EDGE)||(mobiletype==TelephonyManager.NETWORK_TYPE_UMTS)||(mobiletype==TelephonyManager.NETWORK_TYPE_HSDPA)||(mobiletype==TelephonyManager.NETWORK_TYPE_HSUPA)||(mobiletype==TelephonyManager.NETWORK_TYPE_HSPA)||(mobiletype==TelephonyManager.NETWORK_TYPE_HSPAP))
			     {
			        // For this family of network types the GSM value is used as is, without
			        // parsing text.
			        rsp = signalStrength.getGsmSignalStrength();
			     }
			     else if (mobiletype==TelephonyManager.NETWORK_TYPE_LTE)
			     {
			        // The split is on single spaces, and indexes count from zero, so s[11] is the
			        // twelfth token. Two spaces in a row produce an empty token that also counts,
			        // and parseInt on that token throws, giving 0.
			        String[] s=signalStrength.toString().split("\\ ");
			        rsp=Integer.parseInt(s[11]);  
			     }
			     else
			     {
			    	 String[] s=signalStrength.toString().split("\\ ");
			    	 rsp=Integer.parseInt(s[3]);  
			     }
			     }catch (Exception e)
			     {
			    	 rsp=0;
			     }
			     // The number is put into the URL, so a reading of 23 runs
			     // "javascript:setSrsp(23)". The call is also made when rsp was reset to 0.
			     webview.loadUrl("javascript:setSrsp("+rsp+")");
			}
		 @Override
		 public void onCellLocationChanged(CellLocation location)
          {
			 super.onCellLocationChanged(location);
			 try
			 {
				 // Unlike onCreate, a failure here resets lac and cid to 0, while mobileid and
				 // mobiletype keep whatever was read before the throw.
				 mobileid= telephonyManager.getDeviceId();
                 mobiletype = telephonyManager.getNetworkType();
                 GsmCellLocation lc = (GsmCellLocation) telephonyManager.getCellLocation();
                 lac= lc.getLac();
            	 cid= lc.getCid();    
            	 String hexCid=Integer.toHexString(cid);
                 hexCid=hexCid.substring(Math.max(0, hexCid.length()-4));
                 cid=Integer.parseInt(hexCid, 16);
			 }catch (Exception e)
	          {
               lac=0;
               cid=0;
	          }
			// No values are passed, and the refreshed fields can be read from the page through
			// GetFirstInfo.
			webview.loadUrl("javascript:setSinfo()");
          }
	 }
	 
		@JavascriptInterface
		public String getNowTime() 
		{  	
	        Date now = new Date();  
	        // Formats a short date with a medium time in the default locale and also stores the
	        // text in nowtime.
	        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);  
	        nowtime= df.format(now);  
	        return nowtime;
		}

	 	@JavascriptInterface
         public String GetFirstInfo() 
         { 
         	// Collects a snapshot of the five shared fields as JSON text. org.json drops a key
         	// whose value is null, so "sid" is missing when getDeviceId returned null or was never
         	// read.
         	JSONObject sinfo = new JSONObject();
         	try {
                       sinfo.put("sid",mobileid);
                       sinfo.put("stype",mobiletype);
                       sinfo.put("slac",lac);
                       sinfo.put("scid",cid);
                       sinfo.put("srsp",rsp);
				} catch (JSONException e) {
					// Keys put before the exception are kept, and the object is still returned as
					// a string.
					e.printStackTrace();
				}
            return sinfo.toString();
      }

         @Override
	 protected void onDestroy() 
         {
	 		// Releases the ad view and the phone listeners before the activity is torn down.
	 		adView.destroy();
	 		// LISTEN_NONE stops events for each listener, so no callback calls into the webview
	 		// once the activity is gone.
	 		telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_NONE);
	 		telephonyManager.listen(locationListener,PhoneStateListener.LISTEN_NONE);
	 		super.onDestroy();
	 	}
}
