package jp.co.valviro.bconnect.event;

/**
 * Top画面のお知らせを更新するイベントです。
 * 施設情報更新時にリフレッシュさせることが目的です。
 */
public class FacilityListRefreshEvent {
}
