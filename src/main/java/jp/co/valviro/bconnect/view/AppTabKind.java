package jp.co.valviro.bconnect.view;

import jp.co.valviro.bconnect.R;

/**
 * アプリ実行時に使用するタブ種別を表します。
 * 
 */
public enum AppTabKind {
	/**
	 * 見守り設定
	 * */
	FACILITY_SETTINGS(R.id.bottom_navigation_tab_facility_setting),

	/**
	 * 見守り状態一覧
	 * */
	FACILITY(R.id.bottom_navigation_tab_facility),

	/**
	 * 端末アプリ設定
	 * */
	SETTING(R.id.bottom_navigation_tab_setting);
	
	/** タブ種別のID */
	private final int mId;
	
	/**
	 * コンストラクタ
	 * @param mId タブ種別ID
	 */
	AppTabKind(final int mId) {
		this.mId = mId;
	}

	/**
	 * タブ種別IDを取得
	 * 
	 * @return タブ種別ID
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * IDからタブ種別を取得します。
	 * @param id タブ種別ID
	 * @return タブ種別
	 */
	public static AppTabKind getById(int id) {
		for(AppTabKind kind : AppTabKind.values()) {
			if(kind.getId() == id) {
				return kind;
			}
		}
		// Returns null when no tab has this id, so callers must check before using the result.
		return null;
	}
}
