package jp.co.valviro.bconnect.view.anim;

/**
 * 画面遷移アニメーション種別
 */
public enum TransactionAnimationSet
{
	/** アニメーションなし */
	NONE,
	/** 右から左 */
	R_TO_L,
	/** 下から上 */
	B_TO_T
}
