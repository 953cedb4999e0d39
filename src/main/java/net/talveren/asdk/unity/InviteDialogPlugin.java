/*
 * Opens an invite dialog for Unity and reports its lifecycle back as messages. show parses the
 * JSON argument with Gson into InviteDialogParam, then posts an InviteDialogThread to the UI
 * thread. That object copies and trims the parameters, builds the dialog, and attaches a Handler
 * that turns dialog events into opened and closed messages. The most recently built dialog is kept
 * in mInviteDialog so that dismiss can close it.
 */
package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.InviteDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

/**
 * 招待ダイアログ Unity プラグイン.
 * 
 */
public class InviteDialogPlugin extends UnityDialogMessageSender {

    private static final String TAG = "InviteDialogPlugin";
    
    /**
     * Invitee arrays longer than this are truncated to their first 15 entries.
     */
    private static final int MAX_USER_COUNT = 15;

	private static InviteDialogPlugin plugin = new InviteDialogPlugin();

	/**
	 * Written on the UI thread in InviteDialogThread.run and read by dismiss; it stays null until
	 * the first show, and after that it holds only the latest dialog.
	 */
	private InviteDialog mInviteDialog = null;

	private InviteDialogPlugin() {

	}

	public static InviteDialogPlugin getInstance() {
		return plugin;
	}

	/**
	 * 招待ダイアログを表示する
	 * @param callbackObj メッセージの送信先となるGameObjectの名前
	 * @param guid IDに指定
	 * @param jsonString パラメータ
		{
	    "body": "You will receive gifts.", // メッセージ
	    "to_user_id": [ "userid1", "userid2" ], // 招待するユーザIDの配列
		}
	 */
	public void show(final String callbackObj, final String guid, String jsonString) {
        GLog.v(TAG, "show");
        
        Gson gson = new Gson();
        
        try {
            final InviteDialogParam param =  gson.fromJson(jsonString, InviteDialogParam.class);
            // The thread object is only used as a Runnable here: run executes on the UI thread via
            // runOnUiThread and is never started as a separate thread.
            UnityPlayer.currentActivity.runOnUiThread(new InviteDialogThread(callbackObj, guid, param));
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
            // Malformed JSON is reported at once as a failure carrying the parser's message, and
            // no dialog is created.
            sendFailureMessage(callbackObj, guid, e.getMessage());
        }
	}

    /**
     * 表示中の招待ダイアログを閉じる.
     */
    public void dismiss() {
        GLog.v(TAG, "dismiss");
        if (mInviteDialog != null) {
            mInviteDialog.dismiss();
        }
    }
    
    /**
     * Field names match the JSON keys so Gson can fill them by reflection.
     */
    class InviteDialogParam {
        @SuppressWarnings("unused")
        private String body;    // メッセージ
        @SuppressWarnings("unused")
        private String[] to_user_id; // 招待するユーザIDの配列
    }
    
    class InviteDialogThread extends Thread {
        
        private String mGameObjectName = null;
        private String mGuid = null;
        private String mMessage = null;
        private String[] mUserIds = null;
        
        public InviteDialogThread(String gameObjectName, String guid, InviteDialogParam param) {
            super();
            mGameObjectName = gameObjectName;
            mGuid = guid;
            // A null param, which Gson gives for empty input, becomes an empty message with no
            // users.
            if (param != null) {
                mMessage = param.body;
                if (param.to_user_id == null) {
                    mUserIds = null;
                } else {
                    // Example: 20 IDs give length 15 and only indices 0–14 are copied; a null
                    // entry leaves a null slot at the same position.
                    int length = param.to_user_id.length > MAX_USER_COUNT ? MAX_USER_COUNT
                            : param.to_user_id.length;
                    mUserIds = new String[length];
                    for (int i = 0; i < length; i++) {
                        if (param.to_user_id[i] != null) {
                            mUserIds[i] = param.to_user_id[i];
                        }
                    }
                }
            } else {
                mMessage = "";
                mUserIds = null;
            }
        }
        
        @Override
        public void run() {
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            // Empty or null values are left out of the map, so the dialog receives only keys that
            // carry data.
            if (mMessage != null && mMessage.length() > 0) {
                params.put("body", mMessage);
            }
            if (mUserIds != null && mUserIds.length > 0) {
                params.put("to_user_id", mUserIds);
            }
            
            mInviteDialog = new InviteDialog(UnityPlayer.currentActivity);
            mInviteDialog.setParams(params);
            // Built on the UI thread, so the Handler binds to that thread's looper. Code 1 sends
            // the opened message and code 2 the closed message, using msg.obj's string form when
            // present; other codes are ignored.
            Handler listener = new Handler(){
                public void handleMessage(Message msg){
                    switch (msg.what) {
                    case 1: // ダイアログ表示
                        sendOpenedMessage(mGameObjectName, mGuid, null);
                        break;
                    case 2: // ダイアログ終了
                        if (msg.obj != null) {
                            sendClosedMessage(mGameObjectName, mGuid, msg.obj.toString());
                        } else {
                            sendClosedMessage(mGameObjectName, mGuid, null);
                        }
                        break;
                    }
                }
            };
            
            mInviteDialog.setHandler(listener);
            mInviteDialog.show();
        }
    }

}
