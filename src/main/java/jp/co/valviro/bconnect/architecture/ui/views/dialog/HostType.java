package jp.co.valviro.bconnect.architecture.ui.views.dialog;

/** コールバック処理を開始する側 */
public enum HostType {
	/** 兄弟のFragment */
	SIBLING_FRAGMENT,
	/** 親のFragment */
	PARENT_FRAGMENT,
	/** Activity */
	ACTIVITY,
}
