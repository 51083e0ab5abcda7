/*
 * Runs a tutorial of three swipeable pages (FIRST, SECOND, THIRD) in a ViewPager, with a page
 * indicator, a coloured overlay, and next and skip buttons. Scrolling drives the next button's
 * label, the indicator position and an animated overlay colour that is copied onto the status bar.
 * Both buttons first check that notifications are allowed. If they are not, a non-cancelable
 * dialog offers the notification settings or an accept button that leaves the tutorial. Leaving
 * through backToMain finishes with RESULT_OK, restores the status bar colour and records in shared
 * preferences that the tutorial was shown, while the back key closes the task instead.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.TutorialFragmentPagerAdapter;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.TutorialPageContent;
import jp.co.valviro.bconnect.utils.DeviceOSUtil;
import jp.co.valviro.bconnect.utils.SPrefUtils;
import jp.co.valviro.bconnect.view.custom.IndicatorRadioGroup;

/**
 * Tutorial画面
 * 説明画面をviewpagerのFragmentで表示する
 */
public class TutorialActivity extends AppCompatActivity {
    /**
     * チュートリアルを表示済みかのフラグ
     */
    public static final String SKEY_IS_TUTORIAL_ALREADY_SHOWN = "SKEY_IS_TUTORIAL_ALREADY_SHOWN";

    /**
     * Overlay whose background is animated between pages. Its background must be a ColorDrawable
     * for the cast in changeOverlayColor.
     */
    private View mOverlayView;

    // バックボタン押下
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Also finishes the activities below this one in the task that share its affinity, so
        // backing out leaves the app rather than reaching the main screen.
        finishAffinity();
    }

    // メイン画面へ戻る処理
    private void backToMain() {
        setResult(RESULT_OK);
        finish();

        // ステータスバーカラーを元に戻す
        changeStatusBarColor(ResourceManager.getInstance().getColor(R.color.default_primary_color_dark));

        SharedPreferences.Editor editor = SPrefUtils.getEditor();
        // The shown flag is written only on this path, not when leaving with the back key. apply
        // saves it asynchronously.
        editor.putBoolean(SKEY_IS_TUTORIAL_ALREADY_SHOWN, true).apply();
    }

    /**
     * オーバレイ色の変更
     *
     * @param dest チュートリアルコンテンツ
     */
    private void changeOverlayColor(final TutorialPageContent dest) {
        // Starts from the colour the overlay shows right now, so a new animation continues from
        // where an unfinished one left off.
        int sourceColor = ((ColorDrawable) mOverlayView.getBackground()).getColor();
        // An overlay resource of 0 means the page has no overlay and maps to transparent.
        int destColor = dest.getOverlayColor() != 0 ? ResourceManager.getInstance().getColor(dest.getOverlayColor()) : Color.TRANSPARENT;

        final ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), sourceColor, destColor);
        anim.addUpdateListener(value -> {
            Object animatedColor = value.getAnimatedValue();
            mOverlayView.setBackgroundColor((Integer) animatedColor);
            // The status bar follows the overlay on every animation frame.
            changeStatusBarColor((Integer) animatedColor);
        });

        // Moving to a coloured page fades over 100 ms, while moving to a page whose overlay is 0
        // jumps to transparent at once.
        int duration = dest.getOverlayColor() != 0 ? 100 : 0;
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    /**
     * ステータスバーカラーを変えるメソッド
     */
    private void changeStatusBarColor(final int color) {
        // 5.0以前でステータスバーカラーを変更しようとすると例外が発生
        if (!DeviceOSUtil.isPreLollipop()) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // チュートリアル画面を表示しているときはステータスバーの色を透明にする
        changeStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.fragment_tutorial_parent);

        // チュートリアルコンテンツ
        final List<TutorialPageContent> dataSources = new ArrayList<>();
        // This order sets the indicator count and which position counts as last.
        dataSources.add(TutorialPageContent.FIRST);
        dataSources.add(TutorialPageContent.SECOND);
        dataSources.add(TutorialPageContent.THIRD);

        // ボタン
        final Button nextButton = (Button) findViewById(R.id.tutorial_next_btn);
        final Button skipButton = (Button) findViewById(R.id.tutorial_skip_btn);

        // viewpager
        final ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);

        // インジケータ
        final IndicatorRadioGroup indicator = (IndicatorRadioGroup) findViewById(R.id.tutorial_indicator);

        // オーバーレイ
        mOverlayView = findViewById(R.id.tutorial_overlay);

        // インジケータの幅をチュートリアルコンテンツの個数にあわせる
        indicator.setCount(dataSources.size());

        // 次へボタン押下
        nextButton.setOnClickListener(view -> {
            // Check Notifications settings.
            if (!checkNotificationEnabled()) return;

            int currentPosition = viewPager.getCurrentItem();

            // With three pages the last position is 2. A tap at position 2 calls backToMain, and a
            // tap at 0 or 1 scrolls smoothly to position + 1.
            if ((dataSources.size() - 1) == currentPosition) {
                // 最後のページでの「閉じる」押下はメイン画面に遷移
                backToMain();
            } else {
                // 次のページに進む
                viewPager.setCurrentItem(currentPosition + 1, true);
            }
        });

        // スキップボタン押下
        skipButton.setOnClickListener(view -> {
            // Check Notifications settings.
            if (!checkNotificationEnabled()) return;

            // メイン画面に戻る
            backToMain();
        });

        TutorialFragmentPagerAdapter pagerAdapter = new TutorialFragmentPagerAdapter(getSupportFragmentManager(), dataSources);

        // Clears any earlier page listeners, so the one added below is the only one.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both other pages of the three attached, so no page is rebuilt while
        // swiping.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ページのスクロール中に呼ばれる
                // 最終ページでは「次ヘ」ボタンから「閉じる」ボタンに変化する
                if ((dataSources.size() - 1) == position) {
                    // position is the leftmost visible page. On a swipe from the second page to
                    // the last, the label turns to close only once the last page is fully in view.
                    nextButton.setText(R.string.tutorial_close);
                } else {
                    nextButton.setText(R.string.tutorial_next);
                }

                // オーバレイ色の変更
                TutorialPageContent dest = dataSources.get(position);
                // Called on every scroll frame, and each call starts a new animation from the
                // current overlay colour.
                changeOverlayColor(dest);

                // インジケータのチェック位置変更
                indicator.setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    // Check Notification Enabled State.
    // android 8.0+ depends to Notification channel state.
    final Boolean checkNotificationEnabled() {
        // prepare
        final NotificationManagerCompat nm_compat = NotificationManagerCompat.from(getApplicationContext());
        // Starts from the app-wide notification switch. On Android 8.0 and later, the default
        // channel can still turn the result off.
        boolean notify_true = nm_compat.areNotificationsEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channel_id = getApplicationContext().getString(R.string.default_notification_channel_id);
            // A channel with importance IMPORTANCE_NONE counts as disabled even when the app-wide
            // switch is on.
            final NotificationChannel nChannel = nm_compat.getNotificationChannel(channel_id);

            // 通知オフの場合
            if (nChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                notify_true = false;
            }
        }

        if (!notify_true) {
            // The dialog does not block, so false is returned at once and the button handler
            // stops. The tutorial then goes on only through the dialog's buttons.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("プッシュ通知が許可されていないため、施設からの連絡を受信することができない場合があります。端末の設定から許可してください。")
                    .setPositiveButton("設定する", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens this app's notification settings. The package and uid are sent
                            // under both the older extra keys and the platform's APP_PACKAGE key.
                            final Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            i.putExtra("app_package", "jp.co.valviro.bconnect");
                            i.putExtra("app_uid", getApplicationInfo().uid);
                            i.putExtra("android.provider.extra.APP_PACKAGE", "jp.co.valviro.bconnect");
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // 通知設定を開けない場合は端末の設定画面に飛ばす
                                final Intent fallback_i = new Intent(Settings.ACTION_SETTINGS);
                                fallback_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(fallback_i);
                            }
                        }
                    })
                    .setNegativeButton("了承する", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepting leaves the tutorial as if it were finished and still
                            // records it as shown.
                            backToMain();
                        }
                    });
            // Not cancelable, so the dialog closes only when one of its two buttons is chosen.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }

        return notify_true;
    }

    private static final int ALERT_CODE_NOTIFICATION = 0x01234;
}
