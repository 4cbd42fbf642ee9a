/*
 * Shows a full-screen WebView that opens a store login page, handles tel links itself and swallows
 * every key press and long press. Every touch passes through dispatchTouchEvent, where a
 * two-finger vertical swipe is measured per pointer id in shared arrays. When both fingers have
 * moved more than Y_OFFSET, a dialog is posted that reloads the page with the waiter login URL,
 * the store login URL or a typed address. Its title button instead runs "pm clear" on the app's
 * own package.
 */
package com.ixlavik.hdlapad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {
	private WebView webView;
	private InputMethodManager imm;
	private final String STORE_LOGIN_PATH = "/manicureVue/index.html#/stroeLogin";
	private final String WAITER_LOGIN_PATH = "/manicureVue/index.html#/login";
	private String urlIp = "http://manicure.example";
	/**
	 * Built once from urlIp when the activity is created, so changing urlIp later does not change
	 * these two URLs.
	 */
	private String storeLoginUrl = urlIp + STORE_LOGIN_PATH;
	private String waiterLoginUrl = urlIp + WAITER_LOGIN_PATH;
	int count = 0;
	int firClick = 0;
	int secClick = 0;
	private String mbackUrl = "";
	
	private final int TIME = 200;
	private final int MAX_POINTER = 10;
	private final float Y_OFFSET = 180.0f;
	private boolean isPointer = false;
	/**
	 * Indexed by pointer id rather than pointer index, so every id must stay below MAX_POINTER.
	 */
	private float[] downY = new float[MAX_POINTER];
	private float[] upY = new float[MAX_POINTER];
	private float[] matchY = new float[MAX_POINTER];
	private final int TWO_FINGER_NUM = 2;
	private final int THREE_FINGER_NUM = 3;
	private final int FOUR_FINGER_NUM = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mian_activity);
		init();
		
		
	}
	
	@SuppressLint("JavascriptInterface")
	private void init() {
		webView = findViewById(R.id.web_view);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		//设置字符编码，防止乱码
		webSettings.setDefaultTextEncodingName("GBK");
		// 设置js可用
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		//实现wap适应PC字体
		webSettings.setLoadWithOverviewMode(true);
		//设置支持缩放
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and above this replaces the LOAD_NO_CACHE mode set earlier.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		//开启database storage API功能
		webSettings.setDatabaseEnabled(true);
		String cacheDirPath =getApplicationContext().getDir ("database", Context.MODE_PRIVATE).getPath();
		//启用地理定位
		webSettings.setGeolocationEnabled(true);
		//设置定位的数据库路径
		webSettings.setGeolocationDatabasePath(cacheDirPath);
		//开启DOM storage API功能
		webSettings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants location to every origin without prompting; passing false for retain
				// means the grant is not remembered.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(this, "application");
		}
		webView.loadUrl(storeLoginUrl);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing "tel" anywhere is treated as a phone link; e.g. "tel:123" has
				// no '/', so substring(0) keeps it whole and it is dialled as is.
				if(url.contains("tel")) {
					String tel = url.substring(url.lastIndexOf("/") + 1);
					if(null != tel) {
						if(tel.indexOf("tel:") >= 0) {
							//						 判断tel字段
						} else {
							tel = "tel:" + tel;
						}

						Uri uri = Uri.parse(tel);

						Intent it = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(it);
					}
				} else {
					// Other links load inside this WebView; returning true below stops the WebView
					// from loading the URL a second time.
					view.loadUrl(url);
					mbackUrl = url;

				}

				return true;
			}
		});

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click suppresses the WebView's default long-press handling.
				return true;
			}
		});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sees every touch before the views do, then forwards it unchanged.
		parsePointerSwitchUser(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void clearArrayData(float[] array) {
		for(int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}

	private void parsePointerSwitchUser(MotionEvent ev) {
		// The masked action drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match
		// whichever finger moved.
		int action = ev.getActionMasked();
		final int pointerCount = ev.getPointerCount();

		switch(pointerCount) {
			case TWO_FINGER_NUM:
				switch(action) {
					//多指触摸事件
					case MotionEvent.ACTION_POINTER_DOWN:
						for(int index = 0; index < pointerCount; index++) {
							int pointerId = ev.getPointerId(index);
							downY[pointerId] = ev.getY(index);
						}
						isPointer = true;
						break;
					// When one of two fingers lifts, the event still carries both pointers; e.g.
					// downs at 500 and 520 and ups at 300 and 310 give distances of 200 and 210.
					case MotionEvent.ACTION_POINTER_UP:
						if(isPointer) {
							for(int index = 0; index < pointerCount; index++) {
								int pointerId = ev.getPointerId(index);
								upY[pointerId] = ev.getY(index);
								matchY[pointerId] = Math.abs(upY[pointerId] - downY[pointerId]);
							}
						} else {
							clearArrayData(downY);
							clearArrayData(upY);
							clearArrayData(matchY);
						}
						break;
				}
				//当所有手指都点击的时候进行判断是否触发
				boolean isGoSwitchUser = true;
				for(int index = 0; index < pointerCount; index++) {
					int pointerId = ev.getPointerId(index);
					if(matchY[pointerId] > Y_OFFSET) {
						//将已用过的数据归零
						matchY[pointerId] = 0;
					} else {
						isGoSwitchUser = false;
					}
				}
				if(isGoSwitchUser) {
					// Posting defers the dialog until the current touch dispatch has finished.
					new Handler().post(switchUserRunnable);
				}
				break;
			default:
				// Any event with other than two pointers resets the flag, so a new two-finger
				// landing is needed.
				isPointer = false;
				break;

		}

	}

	//拦截所有按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true for every key keeps all keys, including Back, from their default
		// handling, so Back does not close the activity.
		return true;

	}

	private final Runnable switchUserRunnable = new Runnable() {
		@Override
		public void run() {
			//处理UI更改显示
			final Context self = MainActivity.this;
			final EditText mText = new EditText(MainActivity.this);
			final Button updateButton = new Button(MainActivity.this);
			mText.setText(storeLoginUrl);
			updateButton.setText("更新");
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self)
							.setTitle("更新")
							.setMessage("确定更新吗？")
							.setNegativeButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The confirming button sits in the negative slot; it wipes
									// all of this app's data through the package manager.
									clearAppUserData(self.getPackageName());
								}
							})
							.setPositiveButton("否", null);
					builder.show();
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle("选择客户端")
					.setCustomTitle(updateButton)
					.setMessage("确定输入：")
					.setView(mText)
					.setNegativeButton("服务员登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The keyboard was raised by the EditText, so its window token is used
							// to hide it.
							loadUrlFunction(mText.getWindowToken(), waiterLoginUrl);
						}
					})
					.setNeutralButton("门店登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadUrlFunction(mText.getWindowToken(), storeLoginUrl);
						}
					})
					.setPositiveButton("手动输入", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String addUrl = mText.getText().toString();
							// An empty entry only shows a toast and loads nothing.
							if(null != addUrl && (!addUrl.isEmpty())) {
								loadUrlFunction(mText.getWindowToken(), addUrl);
							} else {
								Toast.makeText(self, "输入为空～～～", Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.show();
		}
	};

	private void loadUrlFunction(IBinder token, String url) {
		imm.hideSoftInputFromWindow(token, 0);
		// Skips reloading when the WebView already shows the chosen URL.
		if(!webView.getUrl().equals(url)) {
			webView.loadUrl(url);
		}
	}

	public static Process clearAppUserData(String packageName) {
		return execRuntimeProcess("pm clear " + packageName);
	}

	/**
	 * Starts the command without waiting for it to finish; returns null if exec throws, after
	 * printing the stack trace.
	 */
	public static Process execRuntimeProcess(String cmd) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return process;
	}

}
