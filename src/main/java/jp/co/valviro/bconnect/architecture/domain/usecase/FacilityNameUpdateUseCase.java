/*
 * Provides a singleton FacilityNameUpdateUseCaseCoreModule bound to the data source from the first
 * getInstance call. release() calls releaseCore on that instance but leaves sInstance set, so
 * later getInstance calls return the same released object.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;

public class FacilityNameUpdateUseCase extends FacilityNameUpdateUseCaseCoreModule {

	private static FacilityNameUpdateUseCase sInstance;

	private FacilityNameUpdateUseCase(final ILoggedInFacilityDataSource dataSource) {
		super(dataSource);
	}

	public static FacilityNameUpdateUseCase getInstance(final ILoggedInFacilityDataSource dataSource) {
		if (sInstance == null) {
			sInstance = new FacilityNameUpdateUseCase(dataSource);
		}
		return sInstance;
	}

	public static void release() {
		if (sInstance != null) {
			sInstance.releaseCore();
		}
	}
}
