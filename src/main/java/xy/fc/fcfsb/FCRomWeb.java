/*
 * An activity that shows a rotating offer banner above a WebView and lets the user spend coins to
 * save NES game files the page offers. The page address comes from the online config parameter
 * "share", or else from a random entry of urStrings. After every page load an injected script
 * sends the page HTML back to InJavaScriptLocalObj.showSource, which parses the first h3 heading
 * into fileName and fileNameEnd. When the WebView starts a download, showDownloadDialog checks the
 * coin balance jinbi, which onResume fetches, and then downloads on a background thread. fileName,
 * fileNameEnd and jinbi are shared by the UI thread, the script-bridge thread and the download
 * thread.
 */
package xy.fc.fcfsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.resource.BannerConfig;
import com.nd.dianjin.webservice.WebServiceListener;

import java.io.IOException;
import java.util.Random;

public class FCRomWeb extends Activity {

	private static final String TAG = "Dictionary";

	private WebView mWebView;

	/**
	 * Holds the address that searchResult chose and loaded into the WebView.
	 */
	private String queryString = "";

	/** 默认Web地址 **/
	private String[] urStrings =

	{ "http://pan.baidu.com/share/link?shareid=1000000000&uk=1000000000", };
	/**
	 * Set by showSource to the h3 text minus its last four characters, and read when a download
	 * starts; it stays null until a page with a matching heading has loaded.
	 */
	public String fileName;
	/**
	 * The last four characters of the h3 text, such as ".nes"; the download thread appends it to
	 * fileName to form the saved file name.
	 */
	public String fileNameEnd;
	/**
	 * Both getUrl and getShareUrl overwrite this with the config value they read, so it only ever
	 * holds the last one read.
	 */
	String payString;
	/**
	 * Starts at 0, so the coin check refuses every download until onResume's balance request
	 * succeeds; it is lowered locally by 5 after each saved file.
	 */
	float jinbi = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fcromwebview_main);
		Log.e(TAG, "onCreate");
		// init looks up views, so it has to run after setContentView has inflated the layout.
		init();

	}

	private void init() {
		LinearLayout container = (LinearLayout) findViewById(R.id.ad_container);
		BannerConfig colorConfig = new BannerConfig();
		// 设置AppWall背景颜色
		colorConfig.setBackgroundColor(Color.BLUE);
		// 设置AppWall Item详细颜色
		colorConfig.setDetailColor(Color.WHITE);
		// 设置AppWall Item 名称颜色
		colorConfig.setNameColor(Color.WHITE);
		// 设置AppWall Item 金币颜色
		colorConfig.setRewardColor(Color.WHITE);
		// 设置 banner 样式
		colorConfig.setBannerStyle(OfferBanner.OfferBannerStyle.ORANGE);

		// 5000指每隔5s切换一条广告数据
		OfferBanner bannerLayout = new OfferBanner(this, 5000,
				OfferBanner.AnimationType.ANIMATION_PUSHLEFT, colorConfig);
		container.addView(bannerLayout);

		TextView textView = (TextView) findViewById(R.id.text);
		// getUrl turns null into "", so this shows the remote "url" value, or the showRommsg
		// string when that value is empty.
		if (getUrl() == null || getUrl().equals("")) {

			textView.setText(getString(R.string.showRommsg));
		} else {
			textView.setText(getUrl());
		}

		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		mWebView.getSettings().setJavaScriptEnabled(true); // 设置支持javascript脚本
		 mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Page scripts reach InJavaScriptLocalObj as window.local_obj; the script injected in
		// onPageFinished depends on exactly this name.
		mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		mWebView.getSettings().setSupportZoom(false); // 不支持缩放
		mWebView.loadUrl("");
		// The client keeps link navigation inside this WebView and runs the HTML scrape after each
		// page.
		mWebView.setWebViewClient(new MyWebViewClient());
		// 处理下载请求
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		// searchResult runs only after the client and the download listener are set, so the first
		// real page is scraped and its downloads are caught.
		searchResult();
	}

	/**
	 * Reads the online config parameter "url" and returns "" for both null and empty, so callers
	 * need to test only for "".
	 */
	public String getUrl() {
		payString = MobclickAgent.getConfigParams(this, "url");
		Log.d("payString", payString);

		if (payString == null || payString.equals("")) {
			return "";

		} else {
			return payString;
		}
	}

	/**
	 * Same as getUrl, but for the "share" parameter that searchResult uses as the page address.
	 */
	public String getShareUrl() {
		payString = MobclickAgent.getConfigParams(this, "share");
		Log.d("payString", payString);

		if (payString == null || payString.equals("")) {
			return "";

		} else {
			return payString;
		}
	}

	/**
	 * 提示下载Dialog
	 * 
	 */

	public void showDownloadDialog(final String url, final String name) {
		// Built once, with the balance at call time; for example, jinbi 12.0 and name "mario" show
		// "12.0" and "[mario]".
		final String msg = "下载需要5个游戏币,\n您当前的游戏币:" + jinbi + ".\n是否下载当前FC游戏Rom--[" + name
				+ "](下载路径：/sdcard/fcroms/)?";
		// Posted to the UI thread so this dialog can be requested from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(FCRomWeb.this)
						.setMessage(msg)
						.setPositiveButton(getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only a balance of at least 5 goes on; jinbi 4.5 gives
										// -0.5 and shows the low-balance dialog, while 5.0 gives 0
										// and downloads.
										if (jinbi - 5 >= 0) {
											// The download runs on its own thread because network
											// I/O on the UI thread throws
											// NetworkOnMainThreadException.
											new Thread(new Runnable() {
											public void run() {
											HttpDownLoader httpDownLoader = new HttpDownLoader();
											// fileName is copied when the thread starts, but
											// fileNameEnd is still read from the field when
											// downFile is called.
											final String downloadFileName = fileName;
											// Stays -1 if downFile throws, so an exception is
											// reported the same way as a failed download.
											int responseCode = -1;

											try {
												// Saves under fcroms/ in external storage; 0 means
												// written, 1 means the file already exists, -1 means
												// failure.
												responseCode = httpDownLoader.downFile(
														url, "fcroms/", downloadFileName
																+ fileNameEnd);
											} catch (IOException e) {
												e.printStackTrace();
											}
											// Coins are charged only after a complete write: for
											// example, 12 becomes 7 locally, and consume asks the
											// platform to take 5 as well.
											if (responseCode == 0) {
												runOnUiThread(new Runnable() {
												public void run() {
												// Lowering the local balance first lets the toast in
												// showNotice show the new balance before consume
												// answers.
												jinbi -= 5;
												DianJinPlatform
														.consume(
																FCRomWeb.this,
																5f,
																new WebServiceListener<Integer>() {

																	@Override
																	public void onResponse(
																			int status,
																			Integer t) {

																		// Turns each consume status into a message; 0 is
																		// success, and t then carries the consume action
																		// number.
																		switch (status) {
																		case 6001:
																			Toast.makeText(
																					FCRomWeb.this,
																					"支付请求失败",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		case 6002:
																			Toast.makeText(
																					FCRomWeb.this,
																					"余额不足",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		case 6003:
																			Toast.makeText(
																					FCRomWeb.this,
																					"账号不存在",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		case 6004:
																			Toast.makeText(
																					FCRomWeb.this,
																					"订单号重复",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		case 6005:
																			Toast.makeText(
																					FCRomWeb.this,
																					"一次性交易金额超过最大限定金额",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		case 6006:
																			Toast.makeText(
																					FCRomWeb.this,
																					"不存在该类型的消费动作ID",
																					Toast.LENGTH_SHORT)
																					.show();
																			break;

																		case 0:
																			Toast.makeText(
																					FCRomWeb.this,
																					"消费成功消费动作号为:"
																							+ t,
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		default:
																			Toast.makeText(
																					FCRomWeb.this,
																					"未知错误，错误码为:"
																							+ status,
																					Toast.LENGTH_SHORT)
																					.show();
																			break;
																		}

																	}

																});
												// Runs right after consume is sent, without waiting
												// for its response.
												showNotice(downloadFileName);
												}
												});

											} else if (responseCode == -1) {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(
																FCRomWeb.this,
																"下载文件出错",
																Toast.LENGTH_LONG)
																.show();
													}
												});
											} else if (responseCode == 1) {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(
																FCRomWeb.this,
																"该游戏ROM已存在",
																Toast.LENGTH_LONG)
																.show();
													}
												});
											}
											}
											}).start();
										} else {
											// Not enough coins: the dialog offers the offer wall,
											// where coins can be earned.
											FCRomWeb.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {

															new AlertDialog.Builder(
																	FCRomWeb.this)
																	.setTitle(
																			"提醒")
																	.setMessage(
																			"下载失败,您的游戏币不足")
																	.setPositiveButton(
																			"免费获取游戏币",
																			new DialogInterface.OnClickListener() {

																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					dialog.dismiss();
																					// The offer wall opens; onResume fetches the balance
																					// again whenever this activity comes back to the
																					// front.
																					DianJinPlatform
																							.showOfferWall(
																									FCRomWeb.this,
																									DianJinPlatform.Oriention.SENSOR);
																					runOnUiThread(new Runnable() {

																						@Override
																						public void run() {
																							Toast.makeText(
																									FCRomWeb.this,
																									"免费下载未安装的应用[安装]并[开启]即可获得相应游戏币",
																									Toast.LENGTH_LONG)
																									.show();
																						}

																					});
																				}
																			})
																	.show();
														}
													});
										}

									}
								})
						.setNeutralButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});
	}

	/**
	 * Posts an auto-cancelling notification for the finished file, then a toast with the current
	 * balance.
	 */
	public void showNotice(final String name) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.icon;
		CharSequence tickerText = "[" + name + "]游戏rom下载完成";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = getApplicationContext();
		CharSequence contentTitle = "[" + name + "]游戏rom下载完成";
		CharSequence contentText = "亲，您的游戏rom下载完成";
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(FCRomWeb.this,
				1, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		// A fixed id of 1 makes each new completion replace the earlier notification instead of
		// adding another.
		mNotificationManager.notify(1, notification);
		Toast.makeText(this, "下载完成，您当前的游戏币为:" + jinbi, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * 加载分享地址，未配置时使用默认地址
	 **/
	public void searchResult() {
		// getShareUrl never returns null, so the choice depends only on an empty value; nextInt
		// gives an index from 0 to length-1, always 0 while the list has one entry.
		if (getShareUrl() == null || getShareUrl().equals("")) {
			Random random = new Random();
			queryString = urStrings[random.nextInt(urStrings.length)];

		} else {
			queryString = getShareUrl();

		}

		mWebView.loadUrl(queryString);

	}

	/**
	 * 获取游戏币余额
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the balance also refreshes after the user comes back from the
		// offer wall; only status 0 updates jinbi.
		DianJinPlatform.getBalance(this, new WebServiceListener<Float>() {
			public void onResponse(int errorCode, Float t) {
				switch (errorCode) {
				case 0: {
					jinbi = t;
					break;
				}
				case -1:
					Toast.makeText(FCRomWeb.this, "获取余额失败", Toast.LENGTH_SHORT)
							.show();
					break;

				default:
					Toast.makeText(FCRomWeb.this, "未知错误，错误码为:" + errorCode,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

		});

	}

	/*
	 * 网页可后退时后退，否则按默认处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first, and falls back to default handling only
		// when no earlier page exists.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			// 表示按返回键
			mWebView.goBack(); // 后退
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * WebViewClient 继承
	 */
	final class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps links in this WebView instead of
			// handing them to another app.
			view.loadUrl(url); // 在当前的WebView中跳转到新的Url
			return true;
		} // end shouldOverrideUrlLoading

		// WebViewClient帮助WebView处理一些页面控制和请求通知

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("WebView", "onPageStarted");

			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("WebView", "onPageFinished ");
			// Sends the page's html innerHTML, wrapped in head tags, to showSource; this is the
			// only place fileName and fileNameEnd are filled.
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+"
					+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			super.onPageFinished(view, url);

		}

	} // end MyWebViewClient

	/**
	 * Java和JavaScript进行交互
	 * 
	 */
	final class InJavaScriptLocalObj {

		@JavascriptInterface
		public void showSource(String html) {
			// Requires heading text of at least four characters: for "<h3>mario.nes</h3>" at index
			// 0 the text starts at 4 and "</h3>" is at 13, and 13-4=9 is at least 4.
			if (html.lastIndexOf("<h3>") != -1
					&& html.indexOf("</h3>") - 4 >= html.indexOf("<h3>") + "<h3>".length()) {
				// This looks for the extension anywhere in the HTML, not only in the heading; a
				// page that fails either check leaves the earlier values in place.
				if ((html.indexOf(".NES") != -1)
						|| (html.indexOf(".nes") != -1)) {

					// In the example this is substring(4, 9), "mario".
					fileName = html.substring(html.indexOf("<h3>")
							+ "<h3>".length(), html.indexOf("</h3>") - 4);
					// It starts where fileName ends, so here it is substring(9, 13), ".nes".
					fileNameEnd = html.substring(html.indexOf("<h3>")
							+ "<h3>".length() + fileName.length(),
							html.indexOf("</h3>"));

					Log.d("filename", fileName + fileNameEnd);

				}
			}

		}

	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Passes the fileName from the last page parsed, or null if no page has matched yet.
			showDownloadDialog(url, fileName);
		}
	}
}
