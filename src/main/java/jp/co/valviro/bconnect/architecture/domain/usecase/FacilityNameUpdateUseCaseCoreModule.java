/*
 * Refreshes stored facility names and login URLs from the certification info API. It also exposes
 * the data source's read, write, clear and count operations as RxJava Singles and Completables.
 * The sync path starts in _executeSynchronizeFacilitiesName. It reads all stored facilities and
 * keeps those whose kind supports name sync. It reduces them to distinct (facility ID, system
 * code) pairs and builds one blocking API Single per pair. It then zips their results into a list
 * of update entities and writes that list back. mDataSource is shared by every data-backed method,
 * must be set through the constructor or setDataSource before those Singles are subscribed, and is
 * nulled by releaseCore.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.util.Pair;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.Supplier;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.data.vish.CertificationInfo;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.network.request.vish.CertificationInfoApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class FacilityNameUpdateUseCaseCoreModule {

    /**
     * Holds the subscription from the latest executeSynchronizeFacilitiesName call; each call
     * replaces the reference.
     */
    protected Disposable mSynchronizeFacilitiesNameDisposable;

    protected ILoggedInFacilityDataSource mDataSource;

    /**
     * Leaves mDataSource null, so setDataSource has to be called before any data-backed Single or
     * Completable is subscribed.
     */
    FacilityNameUpdateUseCaseCoreModule() {

    }

    /**
     * @param dataSource データソース
     */
    FacilityNameUpdateUseCaseCoreModule(final ILoggedInFacilityDataSource dataSource) {

        mDataSource = dataSource;
    }

    /**
     * The data source read is deferred until subscription, so it runs on whatever scheduler the
     * caller subscribes on; an exception thrown by the read is delivered as onError by
     * Single.create.
     */
    public Single<List<FacilityNameUpdateEntity>> getFacilitiesNameUpdate() {

        return Single.<List<FacilityNameUpdateEntity>>create(
                emitter -> {
                    emitter.onSuccess(mDataSource.getFacilitiesForNameUpdate());
                }
        );
    }

    public Single<List<FacilityEntity>> getFacilities() {

        return Single.<List<FacilityEntity>>create(
                emitter -> {
                    emitter.onSuccess(mDataSource.getAll());
                }
        );
    }

    /**
     * Nothing is written until subscription; completion is signalled only after updateFacilityName
     * returns.
     */
    public Completable updateFacilityName(final List<FacilityNameUpdateEntity> facilityNameUpdates) {

        return Completable.create(
                emitter -> {
                    mDataSource.updateFacilityName(facilityNameUpdates);
                    emitter.onComplete();
                }
        );
    }

    /**
     * ログイン済み施設情報を空にします。
     *
     * @return 処理状態
     */
    public Completable clear() {

        return Completable.create(
                emitter -> {
                    mDataSource.clear();
                    emitter.onComplete();
                }
        );
    }

    /**
     * ログイン済み施設数を取得します。
     *
     * @return ログイン済み施設数
     */
    public Single<Integer> count() {

        return Single.<Integer>create(
                // 件数取得
                emitter -> emitter.onSuccess(mDataSource.count())
        );
    }

    /**
     * Resolves one (facility ID, system code) pair into a name update by calling the certification
     * info API and blocking for its answer. An unknown facility key, a failed call and a non-OK
     * status each end in onError. Because createUpdateFacilitiesNameSources zips these Singles, an
     * error for any one pair fails the whole sync.
     */
    Single<FacilityNameUpdateEntity> createFacilitySynchronousSingle(final Pair<String, String> param) {
        LogEx.i(String.format(" createFacilitySynchronousSingle 1(%s)", param.first));
        return Single.create(
                emitter -> {

                    final VishServiceKind kind = VishServiceKind.getByFacilityKey(param.first);
                    if (kind == null) {
                        emitter.onError(new IllegalArgumentException("unexpected facility id = " + param.first));
                        return;
                    } else {
                        // Falls back to the facility ID only when the system code is null. Pairs
                        // built by createUniqueParamsList carry "" instead of null, so for them
                        // the empty code is sent as it is.
                        final String referredSystemCode = Optional.ofNullable(param.second).orElseGet(() -> param.first);
                        CertificationInfo info;
                        try {
                            // blockingGet waits on the calling thread, so this Single blocks
                            // whichever scheduler subscribes to it; any error from the call is
                            // caught here and forwarded.
                            info = CertificationInfoApiAdapter.getServiceSingle(kind, param.first, referredSystemCode)
                                    .blockingGet();
                        } catch (Exception exception) {
                            LogEx.e("ERROR:" + exception.getMessage());
                            emitter.onError(exception);
                            return;
                        }

                        if (info.getStatus() == VishApiResultCode.OK) {

                            final FacilityNameUpdateEntity updateInfo = new FacilityNameUpdateEntity();
                            updateInfo.setFacilityId(param.first);
                            // Turns the "" that createUniqueParamsList substitutes back into null,
                            // so the written update carries no system code rather than an empty
                            // one.
                            updateInfo.setSystemUseCode((StringUtils.isEmpty(param.second)) ? null : param.second);
                            updateInfo.setName(info.getFacilityName());
                            updateInfo.setLoginUrl(info.getRedirectUrl());
                            LogEx.i(String.format(" createFacilitySynchronousSingle 4 name=%s, ids(%s,%s)", info.getFacilityName(), param.first, param.second));
                            emitter.onSuccess(updateInfo);

                        } else {
                            final String description = String.format("CertificationInfoApi respond error. code = %s", info.getStatus().getValue());
                            emitter.onError(new VishApiException(description));
                        }
                    }
                    // Reached after a success or a non-OK status, but not after the unknown-kind
                    // or failed-call returns.
                    LogEx.v(String.format("%s. finished.", param.first));
                }
        );
    }

    /**
     * Only builds the per-pair Singles without subscribing to them; the API calls start when
     * createUpdateFacilitiesNameSources zips them. Facilities sharing a pair get a single Single
     * because the pairs are made distinct first.
     */
    Single<List<Single<FacilityNameUpdateEntity>>> createSynchronizeFacilitiesNameSingleList(List<FacilityEntity> uniqueIdSystemCodeList) {

        return Single.create(
                emitter ->
                        emitter.onSuccess(
                                Stream.of(createUniqueParamsList(uniqueIdSystemCodeList))
                                        .map(this::createFacilitySynchronousSingle)
                                        .toList()
                        )
        );
    }

    /**
     * Subscribes to every per-facility Single through Single.zip and blocks until all succeed,
     * then emits their results in input order as a typed list. The filter and cast turn the
     * Object[] that zip provides back into FacilityNameUpdateEntity elements. If any Single
     * errors, zip fails, blockingGet rethrows, and Single.create routes the exception to onError.
     */
    private Single<List<FacilityNameUpdateEntity>> createUpdateFacilitiesNameSources(final List<Single<FacilityNameUpdateEntity>> facilitySynchronousSingles) {

        return Single.<List<FacilityNameUpdateEntity>>create(
                emitter -> {

                    final List<FacilityNameUpdateEntity> updateSources =
                            Single.zip(facilitySynchronousSingles,
                                    (Object[] zippedUpdateInfoList) -> {
                                        return Stream.of(zippedUpdateInfoList)
                                                .filter((Predicate<Object>) updateInfo -> updateInfo instanceof FacilityNameUpdateEntity)
                                                .collect(
                                                        (Supplier<ArrayList<FacilityNameUpdateEntity>>) ArrayList::new,
                                                        (updateInfoList, updateInfo) -> updateInfoList.add((FacilityNameUpdateEntity) updateInfo)
                                                );
                                    })
                                    .blockingGet();

                    emitter.onSuccess(updateSources);
                }
        );
    }

    //FacilityのUnique性を担保するためのfacilityIdとsystemCodeのペアリストを生成する
    List<Pair<String, String>> createUniqueParamsList(final List<FacilityEntity> rawUses) {

        // Example: entities (A, null), (A, "") and (A, "x") give the pairs (A, "") and (A, "x").
        // Null and empty codes both become "", so distinct(), which relies on Pair.equals
        // comparing both members, drops the duplicate and keeps the first occurrence.
        return
                Stream.of(rawUses)
                        .map(facilityEntity ->
                                new Pair<>(
                                        facilityEntity.getFacilityId(),
                                        StringUtils.defaultIfEmpty(facilityEntity.getSystemUseCode(), "")
                                )
                        )
                        .distinct()
                        .toList();
    }

    /**
     * On success a sticky FacilityListRefreshEvent is posted. Errors are only logged.
     */
    public void executeSynchronizeFacilitiesName(Scheduler subscribeScheduler) {
        // Only subscribeOn is applied, so both callbacks run on the thread that finishes the
        // chain; since each step blocks, that is a thread of subscribeScheduler.
        mSynchronizeFacilitiesNameDisposable =
                 _executeSynchronizeFacilitiesName()
                .subscribeOn(subscribeScheduler)
                .subscribe(
                        () -> {
                            LogEx.i("★★★★★★★ success.");
                            // A sticky post keeps the event, so a subscriber that registers later
                            // still receives it.
                            EventBus.getDefault().postSticky(new FacilityListRefreshEvent());
                        },
                        throwable -> {
                            LogEx.e("ERROR:" + throwable.getMessage());
                        }
                );
    }

    /**
     * Each flatMap starts only after the previous step emits, so the read, the API calls and the
     * write run strictly in order. An error at any step skips the write and the URL check
     * entirely.
     */
    public Completable _executeSynchronizeFacilitiesName() {
        return
                Single
                        .<List<FacilityEntity>>create(emitter -> {
                            // DBに一件も存在しないならば終了する
                            // Only kinds that take part in name sync are queried.
                            final List<FacilityEntity> allFacilities = filteringInvalidKindEntity(mDataSource.getAll());
                            LogEx.i("registered facilities size = " + allFacilities.size());

                            // With no such facilities, the sync ends with an error that the
                            // subscriber only logs, so no refresh event is posted.
                            if (allFacilities.size() <= 0) {
                                LogEx.w("filtered entities is empty.");
                                emitter.onError(new NoSuchElementException("filtered entities is empty."));
                            } else {
                                emitter.onSuccess(allFacilities);
                            }


                        })
                        .flatMap((List<FacilityEntity> rawUses) ->
                                createSynchronizeFacilitiesNameSingleList(rawUses)
                        )
                        .flatMap((List<Single<FacilityNameUpdateEntity>> facilitySynchronousSingles) ->
                                createUpdateFacilitiesNameSources(facilitySynchronousSingles)
                        )
                        .flatMapCompletable((List<FacilityNameUpdateEntity> updateSources) -> {
                            // Sets GlobalVar.isGetUrl when any synced facility's login URL matches
                            // none of the fetched URLs. For example, stored {u1, u2} and fetched
                            // {u1} leaves u2 unmatched, which sets it to true. Nothing here sets
                            // it back to false.
                            return Completable.create(emitter -> {
                                boolean isIdentical = true;
                                // Re-reads the store instead of reusing the list from the first
                                // step, so the comparison uses the login URLs present just before
                                // this write.
                                List<FacilityEntity> allFacilities = filteringInvalidKindEntity(mDataSource.getAll());
                                // The label lets a match jump straight to the next stored
                                // facility, and a facility with no match breaks out with
                                // isIdentical false. An empty stored list leaves isIdentical true.
                                facilities:for (FacilityEntity facility : allFacilities) {
                                    for (FacilityNameUpdateEntity updateSource : updateSources) {
                                        if (Objects.equals(facility.getLoginUrl(), updateSource.getLoginUrl())) {
                                            isIdentical = true;
                                            continue facilities;
                                        }
                                    }
                                    isIdentical = false;
                                    break;
                                }
                                if  (!isIdentical) {
                                    // 本部施設のURLが見つからなかった場合
                                    GlobalVar.isGetUrl = true;
                                }
                                // Runs whether or not the flag was set, and after the comparison,
                                // so the comparison sees the URLs that were stored before this
                                // update.
                                mDataSource.updateFacilityName(updateSources);
                                emitter.onComplete();
                            }
                            );

                        });
    }

    /**
     * Returns a new list in the original order without the entities the predicate rejects.
     */
    static List<FacilityEntity> filteringInvalidKindEntity(final List<FacilityEntity> rawEntities) {

        return
                Stream.of(rawEntities)
                        .filter(getFilterOfFacilityOfSyncNameSupported())
                        .toList();
    }

    /**
     * Rejects facility IDs that map to no service kind, as well as the two driving school kinds;
     * every other kind takes part in name sync. For example, an ID that maps to DRIVING_SCHOOL_D2D
     * is skipped both by the sync read and by the URL comparison.
     */
    public static Predicate<FacilityEntity> getFilterOfFacilityOfSyncNameSupported() {

        return facilityEntity -> {

            final VishServiceKind serviceKind = VishServiceKind.getByFacilityKey(facilityEntity.getFacilityId());

            if (serviceKind == null) {

                return false;
            }

            switch (serviceKind) {

                case DRIVING_SCHOOL_D2D:
                case DRIVING_SCHOOL_ON_ROUTE:
                    return false;
                default:

                    return true;
            }
        };
    }

    /**
     * Attaches or replaces the data source used by every later data-backed call, for instances
     * built with the no-arg constructor.
     */
    void setDataSource(final ILoggedInFacilityDataSource dataSource) {

        mDataSource = dataSource;
    }

    /**
     * Releases and drops the data source, so data-backed Singles built afterwards error until
     * setDataSource is called again. A second call does nothing because of the null check.
     */
    void releaseCore() {

        if (mDataSource != null) {

            mDataSource.release();
            mDataSource = null;
        }
    }
}
