/*
 * Runs the diagnosis for one facility, whose unique id is given to the use case at construction,
 * and keeps the rows the view displays. refreshDiagnosisData rebuilds those rows from the use
 * case. It drops the Google Play services row and folds that row's status into the OS-setting row.
 * diagnosisClicked resets results and subscribes to the use case's stream on a new thread,
 * rebuilding rows on each result. On completion it updates the message, may show a Google Play
 * services dialog and sends Firebase events. stopPresenter cancels a running diagnosis.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.diagnosis;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.diagnosis.DiagnosisFragmentContract;

public class DiagnosisFragmentPresenter implements DiagnosisFragmentContract.IDiagnosisFragmentPresenter {

    private final DiagnosisUseCase mDiagnosisUseCase;
    private final FirebaseEventUseCase mFirebaseEventUseCase;
    private Disposable mDiagnosisDisposable;
    private DiagnosisFragmentContract.IDiagnosisFragmentView mView;
    /**
     * setupAdapter hands this same list instance to the view, and later refreshes refill it in
     * place, so the adapter sees new rows without being rebuilt.
     */
    private ArrayList<DiagnosisEntity> mAdapterDiagnosisList;

    public DiagnosisFragmentPresenter(DiagnosisUseCase diagnosisUseCase, FirebaseEventUseCase firebaseEventUseCase, int diagnosisFacilityUniqueId) {
        this.mDiagnosisUseCase = diagnosisUseCase;
        // The id must be set before refreshDiagnosisData below reads this facility's diagnosis
        // list.
        diagnosisUseCase.setDiagnosisFacilityUniqueId(diagnosisFacilityUniqueId);
        this.mFirebaseEventUseCase = firebaseEventUseCase;
        // Runs before attachView, so only the list is filled and the view refresh is skipped.
        refreshDiagnosisData();
    }

    @Override
    public void attachView(DiagnosisFragmentContract.IDiagnosisFragmentView view) {
        this.mView = view;
    }

    @Override
    public void setupAdapter() {
        refreshDiagnosisData();
        // The list is rebuilt first, so the adapter starts with the current results rather than
        // those from construction time.
        mView.createAdapter(mAdapterDiagnosisList);
    }

    // Viewが再度表示されるときに呼ばれるメソッド
    @Override
    public void refreshPresenter() {
        // 診断対象の施設に問題なければ
        if (mDiagnosisUseCase.validate()) {
            // 画面を再描画させる
            mView.refreshView();
        } else {
            // 施設一覧へ戻る
            mView.transitToDiagnosisFacilityScreen();
        }
    }

    /**
     * Also called from doOnNext for every emitted result, so each result triggers a full rebuild
     * of the rows on the UI thread.
     */
    public void refreshDiagnosisData() {
        if (mAdapterDiagnosisList == null) {
            mAdapterDiagnosisList = new ArrayList<>();
        }
        // Cleared in place rather than replaced, keeping the reference the adapter already holds.
        mAdapterDiagnosisList.clear();
        List<DiagnosisEntity> diagnosisList = mDiagnosisUseCase.getDiagnosisList();
        // A null or empty list from the use case leaves the rows empty and does not notify the
        // view.
        if (diagnosisList != null && diagnosisList.size() > 0) {
            int size = diagnosisList.size();
            for (int i = 0; i < size; i++) {
                DiagnosisEntity entity = diagnosisList.get(i);
                // 診断画面からはGooglePlayServiceの設定画面を除く
                if (entity.getType() == DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING) {
                    continue;
                }
                // OS設定はGooglePlayServiceチェックの結果マージする
                else if (entity.getType() == DiagnosisEntity.DiagnosisType.OS_SETTING) {
                    DiagnosisEntity googlePlayServiceEntity = mDiagnosisUseCase.getDiagnosis(DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING);
                    // This assumes the use case returns a Google Play services entry, since its
                    // status is read without a null check.
                    DiagnosisEntity.DiagnosisStatus mergedOsSettingStatus = DiagnosisFacilityEntity.mergeDiagnosisStatus(entity.getStatus(), googlePlayServiceEntity.getStatus());
                    // 別インスタンスにして、マージした情報を渡す
                    entity = new DiagnosisEntity(entity.getType());
                    // The merged status goes only into a new entity for display, so the use case's
                    // own OS-setting entity keeps its raw status. The completion handler reads
                    // that raw status when it picks failure events.
                    entity.setStatus(mergedOsSettingStatus);
                }
                mAdapterDiagnosisList.add(entity);
            }
            if (mView != null) {
                mView.refreshAdapter();
            }
        }
    }

    /**
     * Follows the same reset, notify and subscribe order as the facility list presenter. However,
     * it does not stop an earlier run first, so mDiagnosisDisposable is overwritten if a run is
     * already active.
     */
    @Override
    public void diagnosisClicked() {
        // 施設の診断結果情報を初期化する
        mDiagnosisUseCase.resetDiagnosis();
        // データが変更された通知を投げる
        refreshDiagnosisData();
        // 診断中のメッセージを表示
        mView.refreshMessage(mDiagnosisUseCase.getDiagnosisFacilityStatus(), false);
        // 診断開始
        mDiagnosisDisposable = mDiagnosisUseCase.diagnosisObservable()
                // 通信はNewThreadで行う
                .subscribeOn(mView.getSchedulerProvider().newThread())
                // 結果はUIで受け取り
                .observeOn(mView.getSchedulerProvider().ui())
                .doOnNext((DiagnosisEntity entity) -> {
                    // データが変更された通知を投げる
                    refreshDiagnosisData();
                })
                .doOnComplete(() -> {
                    AioLog.info(this, () -> "diagnosis finished");
                    // 施設の診断が終わった
                    mView.refreshMessage(mDiagnosisUseCase.getDiagnosisFacilityStatus(), true);

                    if (mDiagnosisUseCase.getDiagnosisStatus(DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING) == DiagnosisEntity.DiagnosisStatus.FAILER) {
                        // GooglePlayServiceがダメなとき
                        mView.showGooglePlayServicesIsUnavailableDialog();
                    }

                    // A successful facility sends one success event. Otherwise each entry with
                    // status FAILER sends the event for its type; for example, failed GET_TOKEN
                    // and SEND_PUSH checks send two events. A failed type with no case here sends
                    // nothing.
                    if (mDiagnosisUseCase.getDiagnosisFacilityStatus() == DiagnosisEntity.DiagnosisStatus.SUCCESS) {
                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_SUCCESS);
                    } else {
                        List<DiagnosisEntity> diagnosisList = mDiagnosisUseCase.getDiagnosisList();
                        // Unlike the displayed rows, this raw list still contains the Google Play
                        // services entry, so that failure is reported on its own.
                        int size = diagnosisList.size();
                        for (int i = 0; i < size; i++) {
                            DiagnosisEntity entity = diagnosisList.get(i);
                            if (entity.getStatus() == DiagnosisEntity.DiagnosisStatus.FAILER) {
                                switch (entity.getType()) {
                                    case GOOGLE_PLAY_SERVICE_SETTING:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_GOOGLE_PLAY_SERVICE);
                                        break;
                                    case OS_SETTING:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_OS_SETTING);
                                        break;
                                    case GET_TOKEN:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_GET_TOKEN);
                                        break;
                                    case CHECK_FACILITY:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_FACILITY_INFO);
                                        break;
                                    case SEND_TOKEN:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_SEND_TOKEN);
                                        break;
                                    case SEND_PUSH:
                                        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.DIAGNOSIS_FAILER_SEND_PUSH);
                                        break;
                                }
                            }
                        }
                    }

                })
                .subscribe();
    }

    @Override
    public void stopPresenter() {
        if (mDiagnosisDisposable != null && !mDiagnosisDisposable.isDisposed()) {
            mDiagnosisUseCase.resetDiagnosis();
            // Results are cleared before disposing, so a cancelled run leaves no partial statuses
            // behind.
            mDiagnosisDisposable.dispose();
        }
    }

    @Override
    public String getFacilityName() {
        // 前後の空白を除き、全角スペースを省く
        String facilityName = mDiagnosisUseCase.getDiagnosisFacilityName().trim();
        facilityName = facilityName.replace("　", "");
        return facilityName;
    }

}
