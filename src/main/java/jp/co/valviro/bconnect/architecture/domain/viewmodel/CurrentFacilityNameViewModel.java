/*
 * Holds the current facility name in a LiveData that screens observe. apply publishes a new name,
 * getFacilityNameLiveData hands out the holder for observing, and remove detaches every observer
 * tied to one lifecycle owner.
 */
package jp.co.valviro.bconnect.architecture.domain.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 施設名ライブデータ管理用ビューモデル。
 */
public class CurrentFacilityNameViewModel extends ViewModel
{

	private MutableLiveData<String> mFacilityNameLiveData = new MutableLiveData<>();

	public void apply(final String facilityName)
	{
		// postValue may be called from any thread and the value reaches observers later on the
		// main thread; if several names are posted before that happens, only the last one is
		// delivered.
		mFacilityNameLiveData.postValue(facilityName);
	}

	public MutableLiveData<String> getFacilityNameLiveData()
	{
		return mFacilityNameLiveData;
	}

	/**
	 * 指定したライフサイクルホルダーを持つ全てのobserverをクリアします。
	 * @param owner
	 */
	public void remove(final LifecycleOwner owner)
	{
		// This detaches observers from this one holder only, so an owner that also watches other
		// LiveData must detach from those separately.
		mFacilityNameLiveData.removeObservers(owner);
	}
}
