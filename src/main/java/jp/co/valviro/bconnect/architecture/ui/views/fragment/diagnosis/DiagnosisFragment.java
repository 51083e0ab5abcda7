/*
 * Shows the diagnosis screen for one facility, picked by its unique id, and passes the screen's
 * clicks and lifecycle events to a DiagnosisFragmentPresenter built from the diagnosis and
 * Firebase event use cases. The presenter calls back into the view methods here to fill the list
 * adapter, switch between the diagnosis button and the result message, show a Google Play services
 * dialog, or go back. The facility id lives only in a field. It is kept across recreation by
 * writing it into the saved-state bundle and reading it back in onCreate, before the presenter is
 * attached.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.diagnosis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.repository.DiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.contract.diagnosis.DiagnosisFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.DiagnosisAdapter;
import jp.co.valviro.bconnect.architecture.ui.presenter.diagnosis.DiagnosisFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.view.custom.AioRecyclerView;

/**
 * 診断ファシリティの診断画面表示用のFragement
 */
public class DiagnosisFragment
        extends AbsWithToolbarBaseFragment<DiagnosisFragmentContract.IDiagnosisFragmentPresenter>
        implements DiagnosisFragmentContract.IDiagnosisFragmentView {

    private AioRecyclerView mRecyclerView;
    private DiagnosisAdapter mAdapter;
    private Button mDiagnosisButton;
    private TextView mResultTextView;
    private TextView mHelpLink;

    /** 診断対象のファシリティのユニークID */
    private int mDiagnosisFacilityUniqueId;


    /**
     * Fragmentのインスタンスを生成します。
     *
     * @param diagnosisFacilityUniqueId 診断対象のファシリティのユニークID
     * @return クラスインスタンス
     */
    public static DiagnosisFragment newInstance(final int diagnosisFacilityUniqueId) {

        // The id goes into the field, not into the arguments bundle, which stays empty, so
        // onSaveInstanceState is the only path that carries it across recreation.
        DiagnosisFragment fragment = new DiagnosisFragment();
        fragment.setArguments(new Bundle());
        fragment.mDiagnosisFacilityUniqueId = diagnosisFacilityUniqueId;
        return fragment;

    }

    @Override
    protected DiagnosisFragmentContract.IDiagnosisFragmentPresenter obtainPresenter() {

        // Reads mDiagnosisFacilityUniqueId, which onCreate has already restored from saved state
        // when the fragment is recreated.
        DiagnosisUseCase diagnosisUseCase = DiagnosisUseCase.getInstance(LoggedInFacilityLocalDataSource.getInstance(),
                DiagnosisFacilityDataSource.getInstance());
        FirebaseEventUseCase firebaseEventUseCase = FirebaseEventUseCase.getInstance();

        return new DiagnosisFragmentPresenter(diagnosisUseCase,
                                              firebaseEventUseCase,
                                              mDiagnosisFacilityUniqueId);

    }

    @Override
    protected View createContentViews(final LayoutInflater inflater,
                                      final ViewGroup container,
                                      final Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so it is not attached here; the base class
        // receives it as the return value.
        View view = inflater.inflate(R.layout.fragment_diagnosis, null);

        // add a back button in the top application bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        mRecyclerView       = (AioRecyclerView)view.findViewById(R.id.diagnosis_recycler_view);
        mDiagnosisButton    = (Button)view.findViewById(R.id.diagnosis_button);
        // The listener fields are initialized when the fragment is constructed, so they already
        // exist when this method runs.
        mDiagnosisButton.setOnClickListener(mDiagnosisClicked);
        mResultTextView     = (TextView)view.findViewById(R.id.diagnosis_text);
        mHelpLink           = (TextView)view.findViewById(R.id.diagnosis_help_link);
        mHelpLink.setOnClickListener(mDiagnosisHelpClicked);

        // Runs only after mRecyclerView is assigned, because createAdapter, the matching view
        // callback, sets the layout manager and adapter on it.
        mPresenter.setupAdapter();

        return view;

    }

    @Override
    public void createAdapter(final List<DiagnosisEntity> diagnosisArray) {
        // The list is passed to the adapter as given, so refreshAdapter only has to call
        // notifyDataSetChanged after the presenter changes the list contents.
        mAdapter = new DiagnosisAdapter(getActivity(), diagnosisArray);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void refreshAdapter() {

        // Before createAdapter has run, mAdapter is null, and the refresh does nothing.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void transitToDiagnosisFacilityScreen() {
        // Returns to whichever screen is under this fragment on the back stack; no new screen is
        // created.
        getFragmentManager().popBackStack();
    }

    @Override
    public void showGooglePlayServicesIsUnavailableDialog() {

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(BConnectApplication.getContext());
        // When services are available, nothing is shown. When the error is not user-resolvable,
        // nothing is shown either, because neither branch handles that case.
        if (result == ConnectionResult.SUCCESS) {
            return;
        } else if (availability.isUserResolvableError(result)) {
            // The request code is the error code with the bits 0xf0 set, so for result 2 it is 2 |
            // 240 = 242.
            availability.getErrorDialog(getActivity(), result, result | 0xf0).show();
        }

    }

    @Override
    public void refreshMessage(DiagnosisEntity.DiagnosisStatus status,Boolean isResult) {

        // The diagnosis button is hidden for every status, including the fallback branch where
        // both the message and the help link are also removed.
        mDiagnosisButton.setVisibility(View.INVISIBLE);
        if (status == DiagnosisEntity.DiagnosisStatus.SUCCESS) {
            mResultTextView.setText(R.string.diagnosis_finished_message);
            mResultTextView.setTextColor(ResourceManager.getInstance().getColor(R.color.diagnosis_success_message));
            mResultTextView.setVisibility(View.VISIBLE);
            mHelpLink.setVisibility(View.VISIBLE);
        } else if (status == DiagnosisEntity.DiagnosisStatus.FAILER) {
            mResultTextView.setText(R.string.diagnosis_failer_message);
            mResultTextView.setTextColor(ResourceManager.getInstance().getColor(R.color.diagnosis_failer_message));
            mResultTextView.setVisibility(View.VISIBLE);
            // The help link is offered only after a successful diagnosis; a failure shows the
            // message alone.
            mHelpLink.setVisibility(View.GONE);
        } else {
            mResultTextView.setVisibility(View.GONE);
            mHelpLink.setVisibility(View.GONE);
        }

    }

    @Override
    public void refreshView() {

        // Returns to the state before a diagnosis, with the button shown and the result text
        // removed. The help link's visibility is left as it was.
        mDiagnosisButton.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.GONE);

    }

    /**
     * Reads mPresenter at click time rather than at construction, so the presenter only has to
     * exist once a click happens.
     */
    private View.OnClickListener mDiagnosisClicked = view -> mPresenter.diagnosisClicked();

    private View.OnClickListener mDiagnosisHelpClicked = view -> {
        // The target address comes from a string resource, and the link opens in whatever app
        // handles ACTION_VIEW for that URI.
        Uri uri = Uri.parse(getString(R.string.url_diagnosis_help_send_push));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    };

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // save instance state
        DiagnosisFragment.DiagnosisFragmentInstanceState instanceState =
                new DiagnosisFragment.DiagnosisFragmentInstanceState(mDiagnosisFacilityUniqueId);
        // Only the facility id is saved. The bundle is handed to importing, and onCreate reads the
        // same container type back through ITypeSafeDataContainer.exporting.
        instanceState.importing(outState);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // restore from instance state
        if (null != savedInstanceState) {
            // The cast assumes that the container saved in onSaveInstanceState is what comes back
            // from the bundle.
            DiagnosisFragment.DiagnosisFragmentInstanceState instanceState =
                    (DiagnosisFragment.DiagnosisFragmentInstanceState) ITypeSafeDataContainer.exporting(savedInstanceState);
            this.mDiagnosisFacilityUniqueId = instanceState.getDiagnosisFacilityUniqueId();

        }

        // The id is restored before super.onCreate, so the field already holds the saved value
        // when the base class runs.
        super.onCreate(savedInstanceState);
        mPresenter.attachView(this);

    }

    @Override
    public void onStart() {

        super.onStart();
        // Paired with stopPresenter in onDestroyView.
        mPresenter.refreshPresenter();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Reports the runtime class name each time the fragment resumes, not only on first
        // display.
        FirebaseUtil.getInstance().setFragmentName(this.getClass().getName());

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Stops the presenter when the views go away, after which no view callback should touch
        // the released widgets.
        mPresenter.stopPresenter();

    }

    /**
     * A saved-state container that holds only the facility id, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private final static class DiagnosisFragmentInstanceState
            extends AbsTypeSafeDataContainer {

        private int diagnosisFacilityUniqueId;

        public DiagnosisFragmentInstanceState(final int diagnosisFacilityUniqueId) {
           this.diagnosisFacilityUniqueId = diagnosisFacilityUniqueId;
        }

        public int getDiagnosisFacilityUniqueId() {
            return diagnosisFacilityUniqueId;
        }
    }

    @Override
    protected String getToolbarTitle() {
        String title;
        // With a facility name, the title puts that name into the diagnosis_title_with_facility
        // format; without one, the generic diagnosis settings label is used.
        if (mPresenter.getFacilityName() != null) {
            title = getString(R.string.diagnosis_title_with_facility, mPresenter.getFacilityName());
        } else {
            title = getString(R.string.settings_item_diagnosis);
        }
        return title;
    }
}
