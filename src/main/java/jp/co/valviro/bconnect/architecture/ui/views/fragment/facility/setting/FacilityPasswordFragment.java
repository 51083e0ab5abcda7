/*
 * Shows a facility login screen where the user enters a password, or scans a QR code for a
 * password reset, and hands both actions to a presenter. The facility data container comes from
 * the saved state or the fragment arguments in onCreate and is written back in
 * onSaveInstanceState. The presenter reads it to decide label visibility and text, and it calls
 * back into the view methods here to show progress, errors and the keyboard state. After a login
 * it either opens the facility web page or returns to the tab's top fragment. A debug options item
 * can swap the data for sample facilities.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityPasswordFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting.FacilityPasswordFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.QrCodeReaderActivity;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsBaseFragment;
import jp.co.valviro.bconnect.debug_tools.DebugFacilityData;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.KeyboardUtil;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;
import jp.co.valviro.bconnect.view.anim.TransactionAnimationSet;

import org.greenrobot.eventbus.EventBus;

public class FacilityPasswordFragment extends AbsBaseFragment<FacilityPasswordFragmentContract.IFacilityPasswordFragmentPresenter>
	implements FacilityPasswordFragmentContract.IFacilityPasswordFragmentView {

	/**
	 * Identifies the QR reader launch when its result comes back in onActivityResult; any other
	 * request code is ignored there.
	 */
	private static final int REQUEST_CODE_QR_CODE_READER = 4072;

	private CoordinatorLayout mCoordinatorLayout;
	private RelativeLayout mProgressBarBg;
	private LinearLayout mMainContentView;
	private LinearLayout mFacilityInfoLabelParent;
	private TextView mFacilityNameLabel;
	private TextView mUserNameLabel;
	private EditText mPasswordInput;
	private TextView mPasswordAlertMessageLabel;
	private Button mLoginButton;
	private Button mStartQrCodeReaderButton;
	/**
	 * Filled in onCreate, replaced by the debug popup, and saved in onSaveInstanceState, so a
	 * recreated fragment keeps whichever data was last shown.
	 */
	private FacilityDataForCertificationPassword mFacilityData;

	private Toolbar mToolbar;

	public FacilityPasswordFragment() {}

	/**
	 * importing writes the container into the new Bundle, and onCreate reads it back with
	 * ITypeSafeDataContainer.exporting, so arguments must be set this way before the fragment is
	 * attached.
	 */
	public static FacilityPasswordFragment newInstance(FacilityDataForCertificationPassword facilityData) {
		FacilityPasswordFragment fragment = new FacilityPasswordFragment();
		Bundle args = new Bundle();
		facilityData.importing(args);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Every visibility and text choice is made by the presenter from the data's fields. This needs
	 * the views bound in onCreateView, so it runs only at the end of that method and after a debug
	 * selection.
	 */
	private void setupFacilityUserInfoView() {
		mFacilityInfoLabelParent.setVisibility(mPresenter.provideFacilityInfoViewIsVisible(mFacilityData.getVishServiceKind()));
		mFacilityNameLabel.setText(mFacilityData.getFacilityName());

		mUserNameLabel.setVisibility(mPresenter.provideUserNameIsVisible(mFacilityData.getUserName()));
		mUserNameLabel.setText(mPresenter.provideUserName(mFacilityData.getUserName()));

		mPasswordAlertMessageLabel.setVisibility(mPresenter.provideAlertMessageIsVisible(mFacilityData.getFacilityCertificateAlertTitle()));
		mPasswordAlertMessageLabel.setText(
			mPresenter.provideAlertMessage(mFacilityData.getFacilityCertificateAlertTitle(), mFacilityData.getFacilityCertificateAlertBody())
		);
	}

	@Override
	public void startQrCodeReaderActivity() {
		// Started for a result so that the scanned text comes back through onActivityResult under
		// REQUEST_CODE_QR_CODE_READER.
		startActivityForResult(
			new Intent(getActivity(), QrCodeReaderActivity.class), REQUEST_CODE_QR_CODE_READER
		);
	}

	@Override
	public void showProgressBar() {
		mProgressBarBg.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressBar() {
		mProgressBarBg.setVisibility(View.GONE);
	}

	@Override
	public void showPasswordInputErrorMessage(String errorMessage) {
		mPasswordInput.setError(errorMessage);
	}

	@Override
	public void showErrorSnackbar(String errorMessage) {
		AioSnackbarWrapper.show(mCoordinatorLayout, AioSnackbarWrapper.Type.Error, errorMessage, Snackbar.LENGTH_LONG);
	}

	@Override
	public void hideKeyboard() {
		KeyboardUtil.hideKeyboard(mMainContentView);
	}

	@Override
	public void loadFacilityWebPage(FacilityEntity latestLoggedInFacility) {
		// The event carries the facility's login URL, name, id and system use code, plus this
		// class's simple name as the source tag.
		FacilityPageLoadEvent event = FacilityPageLoadEvent.createFacility( latestLoggedInFacility.getLoginUrl()
			, latestLoggedInFacility.getName()
			, latestLoggedInFacility.getFacilityId()
			, latestLoggedInFacility.getSystemUseCode()
			, FacilityPasswordFragment.class.getSimpleName() );
		// Posted as sticky so that FacilityActivity, which starts on the next line, still receives
		// the event when it registers after the post.
		EventBus.getDefault().postSticky( event );
		// The cast requires the host to be an AbsTabBaseActivity; any other activity throws
		// ClassCastException here.
		Intent intent = new Intent(getContext(), FacilityActivity.class);
		((AbsTabBaseActivity)getActivity()).startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
	}

	@Override
	public void transitToFacilityListTabTop() {
		// Same host requirement as loadFacilityWebPage. The tab activity decides which fragment
		// counts as the top.
		final AbsTabBaseActivity activity = (AbsTabBaseActivity)getActivity();
		activity.transitToTabTopFragment();
	}

	//region AbsBaseFragment implementation.
	@Override
	protected FacilityPasswordFragmentContract.IFacilityPasswordFragmentPresenter obtainPresenter() {

		// Builds the presenter from shared use-case instances. Both facility use cases are given
		// the data source from FacilityDependencyInjector.
		return new FacilityPasswordFragmentPresenter(
			FacilityRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()),
			FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()),
			FirebaseEventUseCase.getInstance()
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state is preferred over the arguments, so after recreation the last saved
		// data, including a debug swap, replaces the original arguments.
		mFacilityData = (FacilityDataForCertificationPassword) ITypeSafeDataContainer.exporting(
			savedInstanceState != null ? savedInstanceState : getArguments()
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this fragment's fully qualified class name on every resume, not only on the
		// first display.
		FirebaseUtil.getInstance().setFragmentName(getClass().getName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogEx.i(String.format("onActivityResult. req=%s, res=%s", requestCode, resultCode));
		// Only a successful scan is processed. On a cancelled or different request, data may be
		// null, and it is never passed to the presenter.
		if (requestCode == REQUEST_CODE_QR_CODE_READER && resultCode == Activity.RESULT_OK) {
			final String importedText = mPresenter.provideImportedTextForQrCodeReader(data);
			mPresenter.handlePasswordReset(importedText, mFacilityData);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container argument is not used.
		mRootView = View.inflate( getActivity(), R.layout.dialog_password_input, null );
		mCoordinatorLayout = (CoordinatorLayout) mRootView.findViewById(R.id.coordinator_layout);

		// Bind actionbar.
		mToolbar = (Toolbar) mRootView.findViewById(R.id.tool_bar);
		mToolbar.setTitle( R.string.password_dlg_title );

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// Installs this screen's toolbar as the host's action bar with a back-arrow up indicator,
		// so the host must be an AppCompatActivity.
		activity.setSupportActionBar( mToolbar );
		activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
		Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

		mMainContentView = (LinearLayout) mRootView.findViewById(R.id.password_input_screen_main_container);
		mFacilityInfoLabelParent = (LinearLayout) mRootView.findViewById(R.id.facility_info_label_parent);
		mFacilityNameLabel = (TextView) mRootView.findViewById(R.id.facility_name_label);
		mUserNameLabel = (TextView) mRootView.findViewById(R.id.user_name_label);
		mPasswordInput = (EditText) mRootView.findViewById(R.id.password_input);
		mPasswordAlertMessageLabel = (TextView) mRootView.findViewById(R.id.api_response_alert_message_label);
		mLoginButton = (Button) mRootView.findViewById(R.id.password_login_btn);
		mStartQrCodeReaderButton = (Button) mRootView.findViewById(R.id.password_reset_btn);
		mProgressBarBg = (RelativeLayout) mRootView.findViewById(R.id.progress_view_parent);

		// Returning false leaves the touch unconsumed, so child views still receive it. Clearing
		// the password focus is left to the presenter.
		mMainContentView.setOnTouchListener((v, event) -> {
			mPresenter.outFocusPasswordInputForm();
			return false;
		});
		// The password text is read at click time and passed with the current facility data, so a
		// debug swap takes effect on the next login.
		mLoginButton.setOnClickListener(v ->  mPresenter.onClickLoginButton(mFacilityData, mPasswordInput.getText().toString()));
		mStartQrCodeReaderButton.setOnClickListener(v -> mPresenter.onClickStartQrCodeReaderButton());

		// Bind fragment args data.
		setupFacilityUserInfoView();
		// The fragment does not request its own options menu here, so onOptionsItemSelected runs
		// only for items the host shows.
		setHasOptionsMenu( false );

		return mRootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the exporting call in onCreate; the same container type must be readable from
		// outState.
		mFacilityData.importing(outState);
	}

	//endregion

	private boolean openToolbarContextMenu(MenuItem item) {

		getActivity().openContextMenu( mToolbar );
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The debug item opens a modal popup, anchored to the toolbar, that lists three sample
		// facilities by name.
		if (item.getItemId() == R.id.password_debug_menu_input_facility_data) {
			final String[] inputItems = {
					DebugFacilityData.KINDERGARTEN.getName(),
					DebugFacilityData.SWIMMING.getName(),
					DebugFacilityData.DRIVING_SCHOOL_D2D.getName()};
			ListPopupWindow popup = new ListPopupWindow(getActivity());
			ArrayAdapter adapter =
					new ArrayAdapter
							(getActivity(), R.layout.list_item_one_line, R.id.list_item_label, inputItems);
			popup.setAdapter(adapter);
			popup.setWidth(getResources().getDimensionPixelSize(R.dimen.alert_dialog_window_width));
			popup.setAnchorView(mToolbar);
			popup.setDropDownGravity(Gravity.END | Gravity.TOP);
			popup.setModal(true);
			popup.setOnItemClickListener((parent, view, position, id) -> {
				// Positions follow the inputItems order: 0 is kindergarten, 1 is swimming, 2 is
				// the D2D driving school. Each case reloads the labels, and any other position
				// only dismisses the popup.
				switch (position) {
					case 0:
						mFacilityData = DebugFacilityData.getFacilityDataContainer(DebugFacilityData.KINDERGARTEN);
						setupFacilityUserInfoView();
						break;
					case 1:
						mFacilityData = DebugFacilityData.getFacilityDataContainer(DebugFacilityData.SWIMMING);
						setupFacilityUserInfoView();
						break;
					case 2:
						mFacilityData = DebugFacilityData.getFacilityDataContainer(DebugFacilityData.DRIVING_SCHOOL_D2D);
						setupFacilityUserInfoView();
						break;
				}
				popup.dismiss();
			});
			popup.show();
		}

		// Every item, including the debug one handled above, is also passed to the superclass,
		// whose return value is used.
		return super.onOptionsItemSelected(item);
	}
}
