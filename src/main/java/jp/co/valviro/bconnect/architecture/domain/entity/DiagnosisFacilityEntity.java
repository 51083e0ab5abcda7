/*
 * Groups the diagnosis entries run for one facility and derives an overall status from them. The
 * list comes from outside through setDiagnosisList. getDiagnosis, getStatus, setStatus and
 * resetStatus walk it by index and read or change the shared DiagnosisEntity objects in place.
 * getStatus folds the entries together pairwise with mergeDiagnosisStatus.
 */
package jp.co.valviro.bconnect.architecture.domain.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DiagnosisFacilityEntity implements Serializable {

    /**
     * 施設のユニークID
     */
    private int mUniqueId;

    /**
     * 施設
     */
    private FacilityEntity mFacility;

    /**
     * 診断エンティティリスト
     */
    private ArrayList<DiagnosisEntity> mDiagnosisList;

    /**
     * コンストラクタ
     *
     * @param uniqueId uniqueId
     * @param facility 施設
     */
    public DiagnosisFacilityEntity(int uniqueId, FacilityEntity facility) {
        // The diagnosis list is not created here; it stays null until setDiagnosisList is called,
        // and the methods that walk it need it set first.
        mUniqueId = uniqueId;
        mFacility = facility;
    }

    /**
     * 施設のユニークID getter
     *
     * @return mUniqueId
     */
    public int getUniqueId() {
        return mUniqueId;
    }

    /**
     * 施設 getter
     *
     * @return mFacility
     */
    public FacilityEntity getFacility() {
        return mFacility;
    }

    /**
     * 施設 setter
     *
     * @param facility 施設
     */
    public void setFacility(FacilityEntity facility) {
        mFacility = facility;
    }

    /**
     * 診断エンティティリスト getter
     *
     * @return mDiagnosisList
     */
    public ArrayList<DiagnosisEntity> getDiagnosisList() {
        // Returns the stored list itself, so changes made through it affect this entity.
        return mDiagnosisList;
    }

    /**
     * 診断エンティティリスト setter
     *
     * @param diagnosisList 診断エンティティリスト
     */
    public void setDiagnosisList(ArrayList<DiagnosisEntity> diagnosisList) {
        mDiagnosisList = diagnosisList;
    }

    /**
     * 診断を取得します
     *
     * @param diagnosisType 診断種類
     * @return 診断エンティティ
     */
    public DiagnosisEntity getDiagnosis(DiagnosisEntity.DiagnosisType diagnosisType) {
        // Linear scan that returns the first entry with the requested type, or null if none
        // matches.
        int diagnosisCount = mDiagnosisList.size();
        for (int i = 0; i < diagnosisCount; i++) {
            DiagnosisEntity diagnosis = mDiagnosisList.get(i);
            if (diagnosis.getType() == diagnosisType) {
                return diagnosis;
            }
        }

        return null;
    }

    /**
     * 診断結果を統合します
     *
     * @return DiagnosisEntity.DiagnosisStatus
     */
    public DiagnosisEntity.DiagnosisStatus getStatus() {
        // With an empty list the loop never runs, so NO_STARAT is returned.
        DiagnosisEntity.DiagnosisStatus retDiagnosisStatus = DiagnosisEntity.DiagnosisStatus.NO_STARAT;
        int diagnosisCount = mDiagnosisList.size();
        for (int i = 0; i < diagnosisCount; i++) {
            DiagnosisEntity diagnosis = mDiagnosisList.get(i);

            // The first entry seeds the result and each later one is merged into it. E.g. SUCCESS,
            // PROGRESS, SUCCESS gives PROGRESS after two merges, and one FAILER anywhere keeps the
            // result FAILER.
            if (i == 0) {
                retDiagnosisStatus = diagnosis.getStatus();
                continue;
            }

            DiagnosisEntity.DiagnosisStatus diagnosisStatus = diagnosis.getStatus();

            retDiagnosisStatus = mergeDiagnosisStatus(retDiagnosisStatus, diagnosisStatus);
        }

        return retDiagnosisStatus;
    }

    /**
     * 指定した診断種類に対してステータスを設定します
     *
     * @param diagnosisType   診断種類
     * @param diagnosisStatus ステータス
     */
    public void setStatus(DiagnosisEntity.DiagnosisType diagnosisType, DiagnosisEntity.DiagnosisStatus diagnosisStatus) {
        int diagnosisCount = mDiagnosisList.size();
        for (int i = 0; i < diagnosisCount; i++) {
            DiagnosisEntity diagnosis = mDiagnosisList.get(i);

            // Every entry of the type is updated, not just the first one that getDiagnosis would
            // return.
            if (diagnosis.getType() == diagnosisType) {
                diagnosis.setStatus(diagnosisStatus);
            }
        }
    }

    /**
     * 診断種類ごとのステータスをリセットします
     */
    public void resetStatus() {
        int diagnosisCount = mDiagnosisList.size();
        for (int i = 0; i < diagnosisCount; i++) {
            DiagnosisEntity diagnosis = mDiagnosisList.get(i);

            // Entries are changed in place, so anyone holding the same DiagnosisEntity objects
            // sees the reset.
            diagnosis.setStatus(DiagnosisEntity.DiagnosisStatus.NO_STARAT);
        }
    }

    /**
     * 診断結果を統合します
     *
     * @param diagnosisStatus1 DiagnosisStatus
     * @param diagnosisStatus2 DiagnosisStatus
     * @return DiagnosisEntity.DiagnosisStatus
     */
    public static DiagnosisEntity.DiagnosisStatus mergeDiagnosisStatus(DiagnosisEntity.DiagnosisStatus diagnosisStatus1, DiagnosisEntity.DiagnosisStatus diagnosisStatus2) {
        // Equal statuses pass through unchanged, so a list that is all SUCCESS stays SUCCESS.
        if (diagnosisStatus1 == diagnosisStatus2) {
            return diagnosisStatus1;
        }

        // FAILER outranks every other status.
        if (diagnosisStatus1 == DiagnosisEntity.DiagnosisStatus.FAILER || diagnosisStatus2 == DiagnosisEntity.DiagnosisStatus.FAILER) {
            return DiagnosisEntity.DiagnosisStatus.FAILER;
        }

        if (diagnosisStatus1 == DiagnosisEntity.DiagnosisStatus.PROGRESS || diagnosisStatus2 == DiagnosisEntity.DiagnosisStatus.PROGRESS) {
            return DiagnosisEntity.DiagnosisStatus.PROGRESS;
        }

        // The remaining mix of SUCCESS with NO_STARAT also yields PROGRESS, e.g. merge(SUCCESS,
        // NO_STARAT) returns PROGRESS.
        return DiagnosisEntity.DiagnosisStatus.PROGRESS;
    }

}
