/*
 * Trampoline started by tapping an FCM notification: it rebuilds the payload from its own intent,
 * forwards it to the Bconnect activity and finishes. When the payload carries a non-empty URL, it
 * looks for a registered facility with the same facility ID and system-use code and marks that one
 * as the last logged-in facility. Otherwise it gives the use case a custom facility built from the
 * payload. It then posts a sticky FacilityPageLoadEvent with the URL and facility fields. Both
 * facility calls use blockingGet and hold the UI thread until they finish.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.valviro.bconnect.Bconnect;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 通知タップ遷移Activity.
 * FCMからのnotificationタップで遷移してくる
 */
public class NotificationActionViaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通知から渡ってきたPayloadをそのまま、Bconnectに渡す
        // 処理はBconnectに移譲してActivityは破棄する
        final Intent targetIntent = getIntent();
        final Intent intentToBConnect = new Intent(NotificationActionViaActivity.this, Bconnect.class);

        if (targetIntent != null) {
            // A null payload or one without a URL skips all facility handling, and Bconnect is
            // started without payload extras.
            final IFcmDataPayLoad fcmDataPayLoad = (IFcmDataPayLoad) ITypeSafeDataContainer.exporting(targetIntent);

            if (fcmDataPayLoad != null && StringUtils.isNotEmpty(fcmDataPayLoad.getUrl())) {
                fcmDataPayLoad.importing(intentToBConnect);

                FacilityInfoUseCase facilityInfoUseCase = FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
                List<FacilityEntity> facilities = facilityInfoUseCase.getFacilities().blockingGet();

                // 該当施設が登録済みであれば、それを使う
                // なければ、カスタム施設を生成する
                FacilityEntity facilityEntityToAPICall = null;
                // The first match wins and both codes must be equal. StringUtils.equals treats two
                // nulls as equal, so a payload lacking both codes matches a facility lacking both.
                for (FacilityEntity facility : facilities) {
                    if (StringUtils.equals(fcmDataPayLoad.getFacilityId(), facility.getFacilityId())
                            && StringUtils.equals(fcmDataPayLoad.getSystemUseCode(), facility.getSystemUseCode())) {

                        // ヒットした場合、選択した施設に合わせて最終ログイン施設を更新
                        facilityInfoUseCase.updateLatestLoggedInFacility(facility.getUniqueId())
                                .blockingGet();
                        facilityEntityToAPICall = facility;
                        break;
                    }
                }

                // 渡されたパラメータの施設が登録済みでなければ、カスタム施設として扱う
                if (facilityEntityToAPICall == null) {
                    facilityEntityToAPICall = new FacilityEntity();
                    facilityEntityToAPICall.setName(fcmDataPayLoad.getPageTitle());
                    facilityEntityToAPICall.setFacilityId(fcmDataPayLoad.getFacilityId());
                    facilityEntityToAPICall.setSystemUseCode(fcmDataPayLoad.getSystemUseCode());
                    facilityEntityToAPICall.setLoginUrl(fcmDataPayLoad.getUrl());

                    // The unregistered facility takes its name from the page title and its login
                    // URL from the payload URL.
                    facilityInfoUseCase.setCustomDisplayFacility(facilityEntityToAPICall);
                }

                FacilityPageLoadEvent setUrlEvent = FacilityPageLoadEvent.createFacility(
                        fcmDataPayLoad.getUrl(),
                        facilityEntityToAPICall.getName(),
                        facilityEntityToAPICall.getFacilityId(),
                        facilityEntityToAPICall.getSystemUseCode(),
                        "NotificationAction"
                );
                // Sticky, so the event stays on the default EventBus for subscribers that register
                // after the Bconnect activity has started.
                EventBus.getDefault().postSticky(setUrlEvent);
            }
        }

        // Runs on every path, including a null intent or an empty payload, so the tap opens the
        // app and this activity finishes straight away.
        startActivity(intentToBConnect);
        finish();
    }
}
