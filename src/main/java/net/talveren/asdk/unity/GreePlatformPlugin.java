/*
 * Bridges Unity script calls to the platform SDK through one shared instance. Both initialize
 * overloads post their work to the Android UI thread: one takes encrypted credentials plus a JSON
 * config, the other reads an XML resource and falls back to resource-based initialization when the
 * credentials there cannot be used. signRequest builds a form-encoded OAuth request and reports
 * the HTTP outcome to Unity as a JSON string built by createResponseJSON. Badge refreshes come
 * back through onBadgeCountUpdated because updateBadgeValue registers this instance as the
 * listener.
 */
package net.talveren.asdk.unity;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.ApplicationInfo;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 *  Platform Unity プラグイン.
 *  
 */
public class GreePlatformPlugin extends UnityMessageSender implements GreePlatform.BadgeListener {
	
	private static String TAG = "GreePlatformPlugin";
	
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it, and this same object is passed as the badge listener in updateBadgeValue.
	 */
	private static GreePlatformPlugin plugin = new GreePlatformPlugin();
	private GreePlatformPlugin(){}
	
	public static GreePlatformPlugin getInstance() {
		return plugin;
	}
	
	/**
	 * SDKを初期化する.
	 * @param appId アプリID
	 * @param encryptedKey 暗号化済みコンシューマキー
	 * @param encryptedSecret 暗号化済みコンシューマシークレット
	 */
	public void initialize(final String appId, final String encryptedKey, final String encryptedSecret, final String paramJson, final boolean isSandbox) {
		// The work is posted to the UI thread, so this method returns before the SDK is
		// initialized and gives the caller no completion signal.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Top-level keys of paramJson are copied into a sorted map, e.g. {"b":"x","a":1}
				// gives a→1, b→"x". If the JSON is malformed, the constructor throws before any
				// key is copied, the error is only logged, and initialization goes on with an
				// empty map.
				TreeMap<String, Object> configMap = new TreeMap<String, Object>();
				try {
					JSONObject jobj = new JSONObject(paramJson);
					Iterator<String> iterator = jobj.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						configMap.put(key, jobj.get(key));
					}
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				try {
					// Both values are decrypted with the same literal key; on a security or IO
					// failure the trace is printed and this path makes no initialization call.
					String key = GreeConsumerProtect.decrypt(encryptedKey, "YOUR_CONSUMER_INFO_KEY");
					String secret = GreeConsumerProtect.decrypt(encryptedSecret, "YOUR_CONSUMER_INFO_KEY");
					
					GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(UnityPlayer.currentActivity, appId, key, secret, configMap, isSandbox);
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Unity側で指定された設定をもとに初期化する
	 */
	public void initialize() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The decrypted-credential branch below passes sandbox mode as true; the fallback
				// calls pass no sandbox flag.
				boolean isSandbox = true;
				int resId = RR.xml("gree_platform_configuration");
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				// If the XML parses and holds both unityConsumerKey and unityConsumerSecret, those
				// are decrypted and used with applicationId from the same map. A parse failure,
				// missing credentials or a decryption failure each fall back to
				// GreePlatform.initialize with the resource ID itself.
				if (loadPlatformConfiguration(resId, map)) {
					if (map.containsKey("unityConsumerKey") && map.containsKey("unityConsumerSecret")) {
						String encryptedKey = (String) map.get("unityConsumerKey");
						String encryptedSecret = (String) map.get("unityConsumerSecret");
						try {
							// Cast without a presence check, so a missing applicationId entry
							// passes null as the app ID.
							String appId = (String) map.get("applicationId");
							String key = GreeConsumerProtect.decrypt(encryptedKey, "YOUR_CONSUMER_INFO_KEY");
							String secret = GreeConsumerProtect.decrypt(encryptedSecret, "YOUR_CONSUMER_INFO_KEY");
							GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(UnityPlayer.currentActivity, appId, key, secret, map, isSandbox);
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
							GLog.e(TAG, "gree_platform_configuration can not be loaded.");
							GreePlatform.initialize(UnityPlayer.currentActivity, resId, null);
						} catch (IOException e) {
							e.printStackTrace();
							GLog.e(TAG, "gree_platform_configuration can not be loaded.");
							GreePlatform.initialize(UnityPlayer.currentActivity, resId, null);
						}
						
					} else {
						GLog.e(TAG, "consumer key and seret from Unity GUI not found.");
						GreePlatform.initialize(UnityPlayer.currentActivity, resId, null);
					}
				} else {
					GLog.e(TAG, "gree_platform_configuration can not be loaded.");
					GreePlatform.initialize(UnityPlayer.currentActivity, resId, null);
				}
			}
		});
	}
	
	/**
	 * Flattens an XML resource into key/value pairs: each text node is stored under the name of
	 * the most recent start tag, so nesting is lost and a repeated tag keeps only its last text.
	 * Returns true only when the walk finished without an exception; on failure the map may
	 * already hold partial entries.
	 */
	private boolean loadPlatformConfiguration(int resourceId, TreeMap<String, Object> map) {
		boolean result = false;
		Activity activity = UnityPlayer.currentActivity;
		Resources resource = activity.getResources();
		XmlResourceParser parser = resource.getXml(resourceId);
		if(parser != null) {
			String field = null;
			try {
				int event = parser.getEventType();
				while(parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if(event == XmlPullParser.START_TAG) {
						field = parser.getName();
					} else if(parser.getEventType() == XmlPullParser.TEXT) {
						map.put(field, parser.getText());
					}
					parser.next();
					event = parser.getEventType();
				}
				result = true;
			} catch(Exception e) {
				GLog.printStackTrace(TAG, e);
			}
			// Reached on both success and failure, since the catch does not rethrow.
			parser.close();
		}
		return result;
	}
	
	/**
	 * ローカルユーザーの情報を取得する.
	 * @return ローカルユーザーの情報（JSON形式）
	 */
	public String getLocalUser() {
		GLog.v(TAG, "getLocalUser");
		GreeUser localUser = GreePlatform.getLocalUser();
		
		// The user is converted by UserPlugin.toHashMap and serialized with Gson, so Unity
		// receives a JSON string rather than an object.
		HashMap<String, Object> jsonMap = UserPlugin.toHashMap(localUser);
		
		return new Gson().toJson(jsonMap);
	}

	/**
	 * アプリケーションIDを取得する.
	 * @return アプリケーションID
	 */
	public String getApplicationId() {
		return ApplicationInfo.getId();
	}

	/**
	 * アプリケーションのバージョンを取得する.
	 * @return アプリケーションのバージョン
	 */
	public String getAppVersion() {
		return GreePlatform.getAppVersion();
	}

	/**
	 * SDKのバージョンを取得する.
	 * @return SDKのバージョン
	 */
	public String getSdkVersion() {
		return GreePlatform.getSdkVersion();
	}

	/**
	 * SDKバージョンのビルド番号を取得する.
	 * @return SDKバージョンのビルド番号
	 */
	public String getSdkBuild() {
		return GreePlatform.getSdkBuild();
	}

	/**
	 *  通知バッジの数値を取得する.
	 * @return 受信トレイのリクエスト数
	 */
	public int getBadgeValue() {
		GLog.v(TAG, "getBadgeValue");
		return GreePlatform.getBadgeValues();
	}
	
	
	/**
	 * 受信トレイのリクエスト数の更新を行う.
	 */
	public void updateBadgeValue() {
		// The refreshed count arrives later through onBadgeCountUpdated, not as a return value.
		GreePlatform.updateBadgeValues(this);
	}
	
	/**
	 * OAuth署名付きのリクエストを送信する
	 * @param gameObjectName メッセージの送信先となるGameObjectの名前
	 * @param guid メッセージのIdentifierに指定する値
	 * @param url リクエスト先のURL
	 * @param method HTTPメソッド（GET、POSTなど）
	 * @param paramJson リクエストに付加するパラメータ
	 */
	public void signRequest(final String gameObjectName, final String guid, String url, String method, String paramJson) {
		GLog.v(TAG, "signRequest");
		
		try {
			// Every JSON value is read with getString and sent as a form field, e.g. {"n":5}
			// becomes n=5 in the URL-encoded body.
			JSONObject jsonObj = new JSONObject(paramJson);

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			for (Iterator<String> i= jsonObj.keys(); i.hasNext();){
				String key = i.next();
				postParams.add(new BasicNameValuePair(key, jsonObj.getString(key)));
			}

			HttpEntity entity = new UrlEncodedFormEntity(postParams);

			Request req = new Request();
			
			// Both outcomes are wrapped by createResponseJSON, so Unity sees the same shape for
			// success and failure, told apart only by the message type.
			req.oauth(url, method, entity, null, false, new OnResponseCallback<String>() {
				@Override
				public void onSuccess(int statusCode,
						HeaderIterator headerIterator, String entity) {
					sendSuccessMessage(gameObjectName, guid, createResponseJSON(statusCode, headerIterator, entity));
				}
				@Override
				public void onFailure(int statusCode,
						HeaderIterator headerIterator, String entity) {
					sendFailureMessage(gameObjectName, guid, createResponseJSON(statusCode, headerIterator, entity));
				}
			});
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
			// Malformed paramJson is reported as a failure with status 0, empty headers and the
			// parse error text as the response.
			sendFailureMessage(gameObjectName, guid, createResponseJSON(0, null, e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged; no message is sent to Unity in this case.
			GLog.printStackTrace(TAG, e);
		}
	}

	/**
	 * Builds {"responseCode":…,"response":…,"headers":{…}}. A null iterator gives an empty headers
	 * object, and a repeated header name keeps its last value because put overwrites.
	 */
	private String createResponseJSON(int statusCode, HeaderIterator headerIterator, String entity) {
		JSONObject headers = new JSONObject();
		try {
			if (headerIterator != null) {
				while (headerIterator.hasNext()) {
					Header header = headerIterator.nextHeader();
					headers.put(header.getName(), header.getValue());
				}
			}
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("responseCode", statusCode);
		map.put("response", entity);
		map.put("headers", headers);
		return new JSONObject(map).toString();
	}

	
	
	@Override
	public void onBadgeCountUpdated(final int badgeValue) {
		GLog.v(TAG, "badge count updated: " + badgeValue);
		// Sent to a fixed GameObject name rather than a caller-supplied one, with the count as a
		// decimal string, e.g. 3 becomes "3".
		UnityPlayer.UnitySendMessage(
				"GreeReceiver",
				"OnBadgeCountUpdated",
				Integer.toString(badgeValue));
	}

}
