/*
 * Runs a diagnosis for every registered facility and keeps the facility list view in step with the
 * results. diagnosisClicked resets the stored results and merges one diagnosis Observable per
 * facility. It subscribes on a new thread and observes on the UI thread. Each result refreshes the
 * adapter, and completion updates the summary message and may show a Google Play services dialog.
 * mDiagnosisDisposable holds the running subscription, so stopPresenter, item clicks and a new run
 * can cancel it.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.diagnosis;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisFacilityUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.diagnosis.DiagnosisFacilityListFragmentContract;

public class DiagnosisFacilityListFragmentPresenter implements DiagnosisFacilityListFragmentContract.IDiagnosisFacilityListFragmentPresenter {

    private final DiagnosisFacilityUseCase mDiagnosisFacilityUseCase;
    private final DiagnosisUseCase mDiagnosisUseCase;
    private Disposable mDiagnosisDisposable;
    private DiagnosisFacilityListFragmentContract.IDiagnosisFacilityListFragmentView mView;

    public DiagnosisFacilityListFragmentPresenter(DiagnosisFacilityUseCase diagnosisFacilityUseCase, DiagnosisUseCase diagnosisUseCase) {
        mDiagnosisFacilityUseCase = diagnosisFacilityUseCase;
        mDiagnosisUseCase = diagnosisUseCase;
        // Runs before any view is attached, so the null check in refreshDiagnosisFacilities turns
        // this call into a no-op.
        refreshDiagnosisFacilities();
    }

    @Override
    public void attachView(DiagnosisFacilityListFragmentContract.IDiagnosisFacilityListFragmentView view) {
        this.mView = view;
    }

    @Override
    public void setupAdapter() {
        // The adapter is built straight from the use case's facility collection; later changes
        // reach the screen through refreshAdapter.
        mView.createAdapter(mDiagnosisFacilityUseCase.getDiagnosisFacilities());
    }

    // Viewが再度表示されるときに呼ばれるメソッド
    @Override
    public void refreshPresenter() {
        // 施設の診断結果情報を初期化する
        mDiagnosisFacilityUseCase.resetAllFacilities();
        // 施設の診断結果情報が変更された通知を投げる
        refreshDiagnosisFacilities();
        // Viewに対して画面を反映するように通知する
        mView.refreshView();
    }

    /**
     * Checks for null because the constructor calls it before attachView.
     */
    private void refreshDiagnosisFacilities() {
        if (mView != null) {
            mView.refreshAdapter();
        }
    }

    @Override
    public void onDiagnosisFacilityItemClicked(int index) {
        // A running diagnosis is cancelled before leaving for the chosen facility's screen, so
        // results do not arrive for a screen that is no longer shown.
        stopPresenter();
        mView.transitToDiagnosisScreen(index);
    }

    @Override
    public void diagnosisClicked() {
        // This guard matters because with zero facilities diagnosisFacilityObservable returns
        // null, and diagnosis() would then call subscribeOn on null.
        if (mDiagnosisFacilityUseCase.count() <= 0) {
            // 1件も施設が登録されていないので、ダイアログを表示する
            mView.showNoFacilityDialog();
            return;
        }
        diagnosis();
    }

    /**
     * stopPresenter runs before the reset, so results from an earlier run cannot land after the
     * fresh reset. All result handling is in doOnNext and doOnComplete, because subscribe() is
     * called with no arguments.
     */
    private void diagnosis() {
        // 実行中の診断があれば止める
        stopPresenter();
        // 施設の診断結果情報を初期化する
        mDiagnosisFacilityUseCase.resetAllDiagnosis();
        // 施設の診断結果情報が変更された通知を投げる
        refreshDiagnosisFacilities();
        // 診断中のメッセージを表示
        mView.refreshMessage(mDiagnosisFacilityUseCase.getDiagnosisFacilitiesStatus(), false);
        // 診断開始
        mDiagnosisDisposable = diagnosisFacilityObservable()
                // 通信はNewThreadで行う
                .subscribeOn(mView.getSchedulerProvider().newThread())
                // 結果はUIで受け取り
                .observeOn(mView.getSchedulerProvider().ui())
                // 診断結果が届くたびに通る通知
                .doOnNext((DiagnosisEntity entity) -> {
                    // 施設の診断結果情報が変更された通知を投げる
                    refreshDiagnosisFacilities();

                })
                // 診断が終わった
                .doOnComplete(() -> {
                    AioLog.info(this, () -> "diagnosis finished");
                    // 全施設の診断が終わった
                    mView.refreshMessage(mDiagnosisFacilityUseCase.getDiagnosisFacilitiesStatus(), true);

                    // Reads the use case's overall Google Play services status once every
                    // facility's stream has completed.
                    if (mDiagnosisFacilityUseCase.getGooglePlayServiceStatus() == DiagnosisEntity.DiagnosisStatus.FAILER) {
                        // GooglePlayServiceがダメなとき
                        mView.showGooglePlayServicesIsUnavailableDialog();
                    }
                })
                .subscribe();
    }

    /**
     * Merges the facility streams, so results from different facilities interleave as they arrive,
     * and the merged stream completes only after every facility stream completes. For example,
     * facilities a, b and c give merge(merge(a, b), c). The result is null when the count is 0.
     */
    private Observable<DiagnosisEntity> diagnosisFacilityObservable() {

        int count = mDiagnosisFacilityUseCase.count();
        Observable<DiagnosisEntity> diagnosisObservable = null;
        // 施設の数だけ診断処理を流す
        for (int i = 0; i < count; i++) {
            DiagnosisFacilityEntity entity = mDiagnosisFacilityUseCase.getDiagnosisFacilityAtIndex(i);
            Observable<DiagnosisEntity> _diagnosisObservable = mDiagnosisUseCase.diagnosisObservable(entity.getUniqueId());
            if (diagnosisObservable == null) {
                diagnosisObservable = _diagnosisObservable;
            } else {
                diagnosisObservable = Observable.merge(diagnosisObservable, _diagnosisObservable);
            }
        }

        return diagnosisObservable;
    }

    public void stopPresenter() {
        // Acts only on a live subscription: it clears the results and then disposes. A second
        // call, or a call before any run, does nothing, and a cancelled run leaves no partial
        // results.
        if (mDiagnosisDisposable != null && !mDiagnosisDisposable.isDisposed()) {
            mDiagnosisFacilityUseCase.resetAllDiagnosis();
            mDiagnosisDisposable.dispose();
        }
    }

    @Override
    public boolean checkOsSetting() {
        // True only when both checks pass. Because of &&, the OS-setting check is skipped when the
        // Google Play services check fails.
        return mDiagnosisUseCase.enableGooglePlayService() && mDiagnosisUseCase.enableOSSetting();
    }
}
