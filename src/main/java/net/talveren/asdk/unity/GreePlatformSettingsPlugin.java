package net.talveren.asdk.unity;

import net.talveren.asdk.api.GreePlatformSettings;

/**
 *  プラットフォーム設定 Unity プラグイン.
 *  
 */
public class GreePlatformSettingsPlugin {

	/**
	 * Single eagerly created instance. This class holds no state of its own.
	 */
	private static GreePlatformSettingsPlugin plugin = new GreePlatformSettingsPlugin();
	private GreePlatformSettingsPlugin(){}

	public static GreePlatformSettingsPlugin getInstance() {
		return plugin;
	}

	/**
	 * 通知機能の有効/無効状態を取得します
	 * @return 通知機能が有効な場合は true を、無効な場合は false を返します
	 */
	public boolean getNotificationEnabled() {
		return GreePlatformSettings.getNotificationEnabled();
	}

	/**
	 * 通知機能の有効/無効を設定します
	 * @param isEnable true を指定すると設定が有効になり、false を指定すると無効になります
	 */
	public void setNotificationEnabled(boolean isEnable) {
		// Pass-through to GreePlatformSettings, which owns the stored value; the getter above
		// reads it back from there.
		GreePlatformSettings.setNotificationEnabled(isEnable);
	}

	/**
	 * ローカル通知機能の有効/無効状態を取得します
	 * @return 通知機能が有効な場合は true を、無効な場合は false を返します
	 */
	public boolean getLocalNotificationEnabled() {
		return GreePlatformSettings.getLocalNotificationEnabled();
	}

	/**
	 * ローカル通知機能の有効/無効を設定します
	 * @param isEnable true を指定すると設定が有効になり、false を指定すると無効になります
	 */
	public void setLocalNotificationEnabled(boolean isEnable) {
		GreePlatformSettings.setLocalNotificationEnabled(isEnable);
	}
	
	/**
	 * プロフィール通知の表示位置を取得します
	 * @return 通知の表示位置が画面上部の場合は false、画面下部の場合は true を返します
	 */
	public boolean isNotificationsAtScreenBottom() {
		return GreePlatformSettings.isNotificationsAtScreenBottom();
	}

	/**
	 * プロフィール通知の表示位置を設定します
	 * @param isBottom プロフィール通知を画面上部に設定したい場合は false、
	 *                 画面下部に設定したい場合は true を指定します
	 */
	public void setNotificationsAtScreenBottom(boolean isBottom) {
		GreePlatformSettings.setNotificationsAtScreenBottom(isBottom);
	}
	
}
