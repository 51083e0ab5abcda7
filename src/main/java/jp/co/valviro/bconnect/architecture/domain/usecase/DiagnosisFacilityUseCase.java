/*
 * Keeps the diagnosis records of logged-in facilities in step with the facility list and combines
 * their statuses into one overall result. Each time the shared instance is built or fetched again,
 * facility IDs and system-use codes are NFKC-normalized, and the list is pushed to the diagnosis
 * data source through updateFacilities. The status getters fold each facility's status, or its
 * Google Play services diagnosis, through DiagnosisFacilityEntity.mergeDiagnosisStatus.
 * resetAtInterval clears all diagnoses once enough time has passed since the stored diagnosis
 * time, and does nothing before getInstance has run.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import com.annimon.stream.Stream;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.date.AioDateUtils;
import jp.co.calretec.expert.android.commons.utils.date.CalendarJp;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.IDiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;

public class DiagnosisFacilityUseCase {


    /**
     * Source of the facility list that is normalized on construction and on each
     * resetAllFacilities call.
     */
    private ILoggedInFacilityDataSource mFacilityDataSource;
    private IDiagnosisFacilityDataSource mDiagnosisDataSource;

    private static DiagnosisFacilityUseCase sInstance;

    /**
     * 前回の診断から診断情報リセットまでの時間
     */
    private static final long RESET_INTERVAL = 30 * 60 * 1000;

    /**
     * Private, so instances come only from getInstance, which keeps the one built here.
     */
    private DiagnosisFacilityUseCase(final ILoggedInFacilityDataSource facilityDataSource,
                                     final IDiagnosisFacilityDataSource diagnosisDataSource) {

        mFacilityDataSource = facilityDataSource;
        mDiagnosisDataSource = diagnosisDataSource;

        // 内部的に施設の全角半角変換を行う
        // 常に半角英数にしておく
        List<FacilityEntity> entities = facilityDataSource.getAll();
        Stream.of(entities).forEach(entity -> {
            String facilityId = entity.getFacilityId();
            if (facilityId != null) {
                // NFKC folds full-width letters and digits to their half-width forms, so ＡＢ１２
                // becomes AB12; null fields are left as they are.
                entity.setFacilityId(Normalizer.normalize(facilityId, Normalizer.Form.NFKC));
            }

            String systemCode = entity.getSystemUseCode();
            if (systemCode != null) {
                entity.setSystemUseCode(Normalizer.normalize(systemCode, Normalizer.Form.NFKC));
            }
        });
        // 変換した施設情報を暗黙的に反映させる
        diagnosisDataSource.updateFacilities(entities);
    }

    public static DiagnosisFacilityUseCase getInstance(final ILoggedInFacilityDataSource facilityDataSource,
                                                       final IDiagnosisFacilityDataSource diagnosisDataSource) {
        // Only the first call builds the instance, and it keeps that first pair of data sources.
        // Later calls run the same NFKC step on the current facilities through resetAllFacilities.
        if (sInstance == null) {
            sInstance = new DiagnosisFacilityUseCase(facilityDataSource, diagnosisDataSource);
        }
        else {// 最新の施設リストを変換してリポジトリに反映する
            sInstance.resetAllFacilities();
        }


        return sInstance;
    }

    public List<DiagnosisFacilityEntity> getDiagnosisFacilities() {
        return mDiagnosisDataSource.getDiagnosisFacilities();
    }

    public Integer count() {
        return mDiagnosisDataSource.count();
    }

    /**
     * 全施設の点検状況を取得する
     */
    public DiagnosisEntity.DiagnosisStatus getDiagnosisFacilitiesStatus() {

        DiagnosisEntity.DiagnosisStatus status = DiagnosisEntity.DiagnosisStatus.NO_STARAT;

        // count is read once before the loop; with no facilities the loop does not run and
        // NO_STARAT is returned.
        for (int i = 0, n = mDiagnosisDataSource.count(); i < n; i++) {
            DiagnosisFacilityEntity facilityEntity = mDiagnosisDataSource.getDiagnosisFacilityAtIndex(i);
            // The first facility's status seeds the result and each later one is merged in order,
            // so three facilities A, B and C give merge(merge(A, B), C).
            if (i == 0) {
                // 最初の要素の状態を初期値とする
                status = facilityEntity.getStatus();
            }
            else {
                // 以降の要素は状態をマージする
                status = DiagnosisFacilityEntity.mergeDiagnosisStatus(status, facilityEntity.getStatus());
            }
        }

        return status;
    }

    public DiagnosisEntity.DiagnosisStatus getGooglePlayServiceStatus() {

        DiagnosisEntity.DiagnosisStatus status = DiagnosisEntity.DiagnosisStatus.NO_STARAT;

        for (int i = 0, n = mDiagnosisDataSource.count(); i < n; i++) {
            DiagnosisFacilityEntity facilityEntity = mDiagnosisDataSource.getDiagnosisFacilityAtIndex(i);
            // Reads each facility's Google Play services diagnosis and folds it the same way as
            // getDiagnosisFacilitiesStatus; an empty list again gives NO_STARAT.
            DiagnosisEntity diagnosis = facilityEntity.getDiagnosis(DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING);
            if (i == 0) {
                // 最初の要素の状態を初期値とする
                status = diagnosis.getStatus();
            }
            else {
                // 以降の要素は状態をマージする
                status = DiagnosisFacilityEntity.mergeDiagnosisStatus(status, diagnosis.getStatus());
            }
        }

        return status;
    }

    public void resetAllDiagnosis() {
        mDiagnosisDataSource.resetAllDiagnosis();
    }

    public void resetAllFacilities() {
        // 施設情報も再取得して変換
        List<FacilityEntity> entities = mFacilityDataSource.getAll();
        Stream.of(entities).forEach(entity -> {
            String facilityId = entity.getFacilityId();
            if (facilityId != null) {
                entity.setFacilityId(Normalizer.normalize(facilityId, Normalizer.Form.NFKC));
            }

            String systemCode = entity.getSystemUseCode();
            if (systemCode != null) {
                entity.setSystemUseCode(Normalizer.normalize(systemCode, Normalizer.Form.NFKC));
            }
        });

        // 変換した施設情報を暗黙的に反映させる
        mDiagnosisDataSource.updateFacilities(entities);
    }

    public DiagnosisFacilityEntity getDiagnosisFacility(final int diagnosisFacilityUniqueId) {
        return mDiagnosisDataSource.getDiagnosisFacility(diagnosisFacilityUniqueId);
    }

    public DiagnosisFacilityEntity getDiagnosisFacilityAtIndex(final int index) {
        return mDiagnosisDataSource.getDiagnosisFacilityAtIndex(index);
    }

    /**
     * 前回の診断から一定時間が経過していれば、診断情報をリセットする。
     */
    public static void resetAtInterval() {
        // Does nothing if getInstance has never run, since there is no data source to read.
        if (sInstance == null) {
            return;
        }
        Calendar diagnosisTime = sInstance.mDiagnosisDataSource.getDiagnosisTime();
        // With no stored diagnosis time there is no diagnosis to expire.
        if (diagnosisTime == null) {
            return;
        }
        Calendar now = CalendarJp.getInstance();
        Long interval = AioDateUtils.getInterval(diagnosisTime, now);
        // RESET_INTERVAL is 30 * 60 * 1000 = 1,800,000, compared against getInterval's result for
        // the stored time and now; an interval exactly equal to it already triggers the reset.
        if (interval >= RESET_INTERVAL) {
            sInstance.resetAllDiagnosis();
        }
    }

}
