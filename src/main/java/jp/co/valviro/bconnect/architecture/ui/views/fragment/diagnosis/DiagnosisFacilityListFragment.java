/*
 * Lists diagnosis facilities, starts a diagnosis and shows its outcome, with the presenter
 * deciding what to display through the contract's view methods. The presenter attaches in onCreate
 * and is refreshed on every start. Content creation locates the list and asks the presenter to set
 * up the adapter; createAdapter then binds the list and forwards item clicks back to the
 * presenter. On resume the fragment may show a one-time dialog about notification permission, and
 * a positive answer in onActivityResult opens the OS notification settings. onDestroyView disposes
 * the click subscription and stops the presenter.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.diagnosis;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisFacilityUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisUseCase;
import jp.co.valviro.bconnect.architecture.repository.DiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.contract.diagnosis.DiagnosisFacilityListFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.DiagnosisFacilitiesAdapter;
import jp.co.valviro.bconnect.architecture.ui.presenter.diagnosis.DiagnosisFacilityListFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.view.custom.AioRecyclerView;

/**
 * 診断施設一覧画面fragment
 */
public class DiagnosisFacilityListFragment extends AbsWithToolbarBaseFragment<DiagnosisFacilityListFragmentContract
        .IDiagnosisFacilityListFragmentPresenter>
        implements DiagnosisFacilityListFragmentContract.IDiagnosisFacilityListFragmentView
{
    /**
     * OS別設定画面起動要求
     */
    private static final int REQ_CODE_DISABLE_OS_SETTING_ALERT =  4414;

    // 施設別施設情報用recyclerView
    private AioRecyclerView mRecyclerView;
    /**
     * Null until createAdapter runs, which is why refreshAdapter checks for null.
     */
    private DiagnosisFacilitiesAdapter mAdapter;

    // 診断開始ボタン
    private Button          mDiagnosisButton;

    // 診断結果
    private TextView        mResultTextView;

    // 子Disposable群の解除用コンテナ
    private CompositeDisposable mCompositeDisposable;

    //------------------------------
    // Lambdas
    //------------------------------
    private View.OnClickListener mDiagnosisClicked = (view) ->
    {
        // The fragment forwards the click and the presenter decides what happens next.
        mPresenter.diagnosisClicked();
    };

    /**
     * The arguments bundle is empty; it exists only so the fragment has one.
     */
    public static DiagnosisFacilityListFragment newInstance()
    {
        DiagnosisFacilityListFragment fragment = new DiagnosisFacilityListFragment();

        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected DiagnosisFacilityListFragmentContract.IDiagnosisFacilityListFragmentPresenter obtainPresenter()
    {
        // Both use cases are built on the same two data-source singletons.
        return new DiagnosisFacilityListFragmentPresenter(
                DiagnosisFacilityUseCase.getInstance(LoggedInFacilityLocalDataSource.getInstance(),DiagnosisFacilityDataSource.getInstance()),
                DiagnosisUseCase.getInstance(LoggedInFacilityLocalDataSource.getInstance(),DiagnosisFacilityDataSource.getInstance()));
    }

    @Override
    protected String getToolbarTitle()
    { return getString(R.string.settings_item_diagnosis); }

    @Override
    public void createAdapter(final List<DiagnosisFacilityEntity> argDiagnosisFacilities)
    {
        mAdapter = new DiagnosisFacilitiesAdapter(getActivity(),   argDiagnosisFacilities);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        // Each position emitted by the adapter is handed to the presenter; an error is only
        // logged.
        Disposable subscribe  = mAdapter.getItemClickedEvent()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe((position) ->
                        {
                            mPresenter.
                                    onDiagnosisFacilityItemClicked(position);
                        },
                        (e) -> AioLog.info(this, e::getMessage)
                );
        // The subscription is stored so onDestroyView can dispose it with the view.
        mCompositeDisposable = new CompositeDisposable();
        mCompositeDisposable.add(subscribe);
    }

    @Override
    public void refreshAdapter()
    {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshMessage(DiagnosisEntity.DiagnosisStatus status, Boolean isResult)
    {
        // The start button is hidden for every status. SUCCESS and FAILER each show their own
        // message and colour, and any other status hides the message as well.
        mDiagnosisButton.setVisibility(View.INVISIBLE);

        if(status == DiagnosisEntity.DiagnosisStatus.SUCCESS) {
            mResultTextView.setText(R.string.diagnosis_facility_finished_message);
            mResultTextView.setTextColor(ResourceManager.getInstance().getColor(R.color.diagnosis_success_message));
            mResultTextView.setVisibility(View.VISIBLE);
        }else if(status == DiagnosisEntity.DiagnosisStatus.FAILER){
            mResultTextView.setText(R.string.diagnosis_facility_error_message);
            mResultTextView.setTextColor(ResourceManager.getInstance().getColor(R.color.diagnosis_failer_message));
            mResultTextView.setVisibility(View.VISIBLE);
        } else{
            mResultTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshView()
    {
        // Returns to the initial state: the start button is shown and any result message is
        // hidden.
        mDiagnosisButton.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.GONE);
    }

    @Override
    public void transitToDiagnosisScreen(final int position)
    {
        DiagnosisFragment diagnosisFragment = DiagnosisFragment.newInstance(position);
        //診断画面へ遷移
        ((AbsTabBaseActivity) getActivity()).replaceFragment(diagnosisFragment);
    }

    @Override
    public void showNoFacilityDialog()
    {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(new AlertDialogFragment.AlertDialogArguments.Builder()
                .setTitle(R.string.diagnosis_dlg_title)
                .setMessage(R.string.diagnosis_error_no_facility)
                .setPositiveButtonLabel(R.string.word_ok)
                .setNegativeButtonLabel(" ")
                .setCancelable(false).build());
        // Request code 0 is used here; only REQ_CODE_DISABLE_OS_SETTING_ALERT is checked in
        // onActivityResult.
        fragment.show(getFragmentManager(), 0, HostType.SIBLING_FRAGMENT, this);
    }

    @Override
    public void showGooglePlayServicesIsUnavailableDialog()
    {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(BConnectApplication.getContext());
        // Nothing is shown when Play services are available, or when the error is one the user
        // cannot resolve.
        if(status == ConnectionResult.SUCCESS)
        {
            return;
        }

        if(!availability.isUserResolvableError(status))
        {
            return;
        }

        // The request code is the status OR 0xf0; for example, status 2 gives 0xf2, which is 242.
        Dialog errorCodeDialog = availability.getErrorDialog(getActivity(), status, status | 0xf0);
        errorCodeDialog.show();
    }

    @Override
    protected View createContentViews(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState)
    {
        // レイアウトをInflate
        View contentView = inflater.inflate(R.layout.fragment_diagnosis_facility_list, null);
        // ホームボタンを戻るボタンに変更
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 施設別RecyclerView
        mRecyclerView               = (AioRecyclerView) contentView.findViewById(R.id.diagnosis_facility_recycler_view);
        // mRecyclerView is assigned before this call because createAdapter dereferences it.
        mPresenter.setupAdapter();

        // 診断開始ボタン
        mDiagnosisButton            = (Button) contentView.findViewById(R.id.diagnosis_facility_button);
        mDiagnosisButton.setOnClickListener(mDiagnosisClicked);

        // 診断結果メッセージ
        mResultTextView            = (TextView) contentView.findViewById(R.id.diagnosis_text);

        return contentView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPresenter.attachView(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so the presenter can update the view each time the screen becomes
        // visible again.
        mPresenter.refreshPresenter();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FirebaseUtil.getInstance().setFragmentName(this.getClass().getName());

        // プッシュ通知許可確認
        if (!mPresenter.checkOsSetting()
                && !BConnectApplication.isShowNotificationCheckDialog())
        {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                    new AlertDialogFragment.AlertDialogArguments.Builder()
                            .setTitle(R.string.word_confirm)
                            .setMessage("\u30d7\u30c3\u30b7\u30e5\u901a\u77e5\u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\u7aef\u672b\u306e\u8a2d\u5b9a\u304b\u3089\u8a31\u53ef\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                            .setPositiveButtonLabel("\u8a2d\u5b9a\u3059\u308b")
                            .setNegativeButtonLabel("\u3042\u3068\u3067")
                            .build()
            );
            BConnectApplication.setShowNotificationCheckDialog();
            // The request code lets onActivityResult identify the answer from this dialog.
            fragment.show(getFragmentManager(), REQ_CODE_DISABLE_OS_SETTING_ALERT, HostType.SIBLING_FRAGMENT, this);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQ_CODE_DISABLE_OS_SETTING_ALERT)
        {
            // Only RESULT_OK opens settings; any other result does nothing.
            if(resultCode == Activity.RESULT_OK)
            {
                // The extras use both the older app_package/app_uid keys and the newer APP_PACKAGE
                // extra, so the same intent can reach the notification settings screen on
                // different OS versions.
                Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("app_package", "jp.co.valviro.bconnect");
                i.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                i.putExtra("android.provider.extra.APP_PACKAGE", "jp.co.valviro.bconnect");
                try {
                    getActivity().startActivity(i);

                } catch (ActivityNotFoundException e) {
                    // If no activity handles the notification settings action, the general
                    // settings screen opens instead.
                    Intent j = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(j);
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // 子Disposable群の解除
        if(mCompositeDisposable != null){
            // Stops the item-click subscription before the views it serves are destroyed.
            mCompositeDisposable.dispose();
        }
        ((DiagnosisFacilityListFragmentPresenter) mPresenter).stopPresenter();
        super.onDestroyView();
    }
}
