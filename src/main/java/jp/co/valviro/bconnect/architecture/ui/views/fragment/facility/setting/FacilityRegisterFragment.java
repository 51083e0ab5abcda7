/*
 * Lets the user register a facility by typing a facility ID and system-use code or by scanning a
 * QR code, with a presenter doing the checks and registration and calling back into this view.
 * Typed IDs go to the presenter through a TextWatcher, the submit button sends both fields plus
 * the device ANDROID_ID, and QR results return through onActivityResult, told apart by two request
 * codes. The presenter drives the screen through the view methods: progress overlay, field errors,
 * snackbars, showing or hiding the system-use-code field, and moving on to the password screen,
 * the facility web page or the tab top. The presenter's incremental search relay is set up in
 * onCreate, before onCreateView attaches the input watcher.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.Objects;

import com.google.android.material.snackbar.Snackbar;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityRegisterFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting.FacilityRegisterFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.QrCodeReaderActivity;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsBaseFragment;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.KeyboardUtil;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;
import jp.co.valviro.bconnect.view.anim.TransactionAnimationSet;

import org.greenrobot.eventbus.EventBus;

/**
 * [画面]施設設定画面
 */
public class FacilityRegisterFragment extends AbsBaseFragment<FacilityRegisterFragmentContract.IFacilityRegisterFragmentPresenter>
        implements FacilityRegisterFragmentContract.IFacilityRegisterFragmentView {

    /**
     * Request codes that onActivityResult uses to pick how a QR result is handled; both codes
     * launch the same QrCodeReaderActivity.
     */
    private static final int REQUEST_LOAD_QR_CAMERA_READER = 4072;
    private static final int REQUEST_LOAD_QR_GALLERY_READER = 4073;

    /**
     * Anchor view for every error snackbar shown by showErrorSnackbar.
     */
    private CoordinatorLayout mCoordinatorLayout;
    private Toolbar mToolbar;

    /*
     * 施設ID(IDM)の入力フォーム
     */
    private EditText mFacilityIdInputForm;

    /*
     * システム使用コードの入力フォーム(最初は非表示)
     */
    private EditText mSystemUseCodeInputForm;

    /*
     * ロガインフォームコンテナ(ログインボタンのある親コンテナ)
     */
    private LinearLayout mMainContentView;

    /*
     * システム使用コードの入力フォームのテキストビュー (最初は非表示)
     */
    private TextView mSystemUseCodeLabel;

    /*
     * プログレスバーコンテナ
     */
    private RelativeLayout mProgressBarBg;

    /**
     * 「送信」ボタンを押した時の処理
     */
    private View.OnClickListener mOnSubmitButtonClicked = view -> {
        // With an empty facility ID and this fixed system-use-code value, the QR reader is opened
        // under the gallery request code; there is no return, so onClickCertificate below still
        // runs with the same values.
        if (mFacilityIdInputForm.getText().toString().equals("") && mSystemUseCodeInputForm.getText().toString().equals("かいはつ")) {
            startQrCodeReaderActivity();
        }

        // Presenterで「送信」ボタンを押したときの処理をしてもらう
        mPresenter.onClickCertificate(
                mFacilityIdInputForm.getText().toString(),
                mSystemUseCodeInputForm.getText().toString(),
                Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
    };

    /**
     * 「QRで送信」ボタンを押した時の処理
     */
    private View.OnClickListener mOnSubmitQRButtonClicked = view -> {
        // 「QRで送信」ボタンを押したらQRを読み取るActivityを開く
        startActivityForResult(new Intent(getActivity(), QrCodeReaderActivity.class), REQUEST_LOAD_QR_CAMERA_READER);
    };

    /**
     * 施設IDの入力イベント
     */
    private TextWatcher mFacilityIdInputWatcher = new TextWatcher() {
        // Empty; only afterTextChanged forwards input.
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        /**
         * 施設IDを入力されたときにPresenterでもイベント処理
         * @param facilityId 入力された施設IDの文字列
         */
        @Override
        public void afterTextChanged(final Editable facilityId) {
            // Runs after every edit, including deletions, so the presenter sees the whole current
            // text each time, for example "A", then "AB", then "A" again after a backspace.
            mPresenter.acceptFacilityIdInput(facilityId.toString());
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Calls the base class first, then handles only the two QR request codes; any other code
        // is ignored here.
        super.onActivityResult(requestCode, resultCode, data);

        // Logs both codes for each result, including cancelled ones.
        LogEx.i(String.format("onActivityResult. req=%s, res=%s", requestCode, resultCode));

        if (requestCode == REQUEST_LOAD_QR_GALLERY_READER) {
            // Cancelled or failed reads do nothing, so no presenter call and no error is shown.
            if (resultCode == Activity.RESULT_OK) {
                // The gallery path has the presenter pull the text out of the result Intent and
                // then passes that string to readQR.
                String importedText = mPresenter.provideImportedTextForQrCodeReader(data);
                String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                mPresenter.readQR(importedText, androidId);
            }
        } else if (requestCode == REQUEST_LOAD_QR_CAMERA_READER) {
            if (resultCode == Activity.RESULT_OK) {
                String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                // The camera path hands the raw result Intent to the presenter instead of
                // extracting text here.
                mPresenter.qrGetUser(data, androidId);
            }
        }
    }

    private void startQrCodeReaderActivity() {
        // Uses the gallery request code, so its result takes the readQR branch in
        // onActivityResult.
        startActivityForResult(new Intent(getActivity(), QrCodeReaderActivity.class), REQUEST_LOAD_QR_GALLERY_READER);
    }

    /**
     * 引数無しでインスタンスを生成
     */
    public static FacilityRegisterFragment newInstance() {
        // An empty Bundle keeps getArguments non-null in onCreateView; it holds no "facilityKey",
        // so a fragment made here starts with an empty ID field.
        Bundle args = new Bundle();

        // フラグメント生成後にフラグメントに引数をセット
        FacilityRegisterFragment fragment = new FacilityRegisterFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected FacilityRegisterFragmentContract.IFacilityRegisterFragmentPresenter obtainPresenter() {
        // Each of the three facility use cases is built from
        // FacilityDependencyInjector.provideFacilityDataSource(), and the Firebase use case takes
        // no data source.
        return new FacilityRegisterFragmentPresenter(
                FacilityRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()),
                FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()),
                DeviceTokenRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()),
                FirebaseEventUseCase.getInstance()
        );
    }

    @Override
    public void showProgressBar() {
        // Shows the overlay container that holds the progress bar.
        mProgressBarBg.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space while hidden.
        mProgressBarBg.setVisibility(View.GONE);
    }

    @Override
    public void showFacilityIdInputErrorMessage(final String errorMessage) {
        // Shows the message as the EditText's inline error; a null message clears it.
        mFacilityIdInputForm.setError(errorMessage);
    }

    @Override
    public void showSystemUseCodeInputErrorMessage(final String errorMessage) {
        mSystemUseCodeInputForm.setError(errorMessage);
    }

    @Override
    public void showErrorSnackbar(final String errorMessage) {
        // Long-duration error snackbar built through the wrapper and attached to the coordinator
        // layout.
        Snackbar snackbar = new AioSnackbarWrapper.Builder(
                mCoordinatorLayout,
                AioSnackbarWrapper.Type.Error,
                errorMessage,
                Snackbar.LENGTH_LONG)
                .setMessageOption(4, false)
                .build();

        snackbar.show();
    }

    @Override
    public void showSystemUseCodeInputForm() {
        // Label and field are always shown together so the label never appears without its field.
        mSystemUseCodeLabel.setVisibility(View.VISIBLE);
        mSystemUseCodeInputForm.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSystemUseCodeInputForm() {
        // Hides both again; whatever was typed in the field stays in it.
        mSystemUseCodeLabel.setVisibility(View.GONE);
        mSystemUseCodeInputForm.setVisibility(View.GONE);
    }

    @Override
    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(mRootView);
    }

    @Override
    public void transitToCertificationPassword(final FacilityDataForCertificationPassword dataContainer) {
        // Swaps in the password fragment via the host activity; the cast throws ClassCastException
        // if the host is not an AbsTabBaseActivity.
        FacilityPasswordFragment fragment = FacilityPasswordFragment.newInstance(dataContainer);
        ((AbsTabBaseActivity) getActivity()).replaceFragment(fragment);
    }

    @Override
    public void loadFacilityWebPage(final FacilityEntity latestLoggedInFacility) {

        // Packs the facility's login URL, name, ID and system-use code, tagged with this
        // fragment's name, into the page load event.
        FacilityPageLoadEvent event = FacilityPageLoadEvent.createFacility(
                latestLoggedInFacility.getLoginUrl(),
                latestLoggedInFacility.getName(),
                latestLoggedInFacility.getFacilityId(),
                latestLoggedInFacility.getSystemUseCode(),
                "FacilityRegisterFragment");
        // Posted sticky so the event stays available and reaches FacilityActivity's subscriber
        // even if it registers only after the activity starts below.
        EventBus.getDefault().postSticky(event);

        // Launched with no transition animation.
        Intent intent = new Intent(getContext(), FacilityActivity.class);
        ((AbsTabBaseActivity) getActivity()).startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
    }

    @Override
    public void transitToFacilityListTabTop() {
        ((AbsTabBaseActivity) getActivity()).transitToTabTopFragment();
    }

    /**
     * 入力フォーム変化監視ObservableをPresenterに登録
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The relay is created here, before onCreateView exists to attach the watcher that calls
        // acceptFacilityIdInput.
        super.onCreate(savedInstanceState);

        mPresenter.initializeIncrementalSearchRelay();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not applied against a
        // container.
        mRootView = inflater.inflate(R.layout.dialog_facility_register, null);

        // AppBar初期化
        mCoordinatorLayout = mRootView.findViewById(R.id.coordinator_layout);
        mToolbar = mRootView.findViewById(R.id.tool_bar);
        // Title is set on the toolbar before it becomes the support action bar.
        mToolbar.setTitle(R.string.facility_register_title);
        // Requires the host to be an AppCompatActivity; the toolbar is installed as its action
        // bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // AppBarをセット / タイトルをセット / 戻るボタン表示
        activity.setSupportActionBar(mToolbar);

        // アイコンの色設定
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
        // AppBarにBack Arrowを表示(最初の画面では非表示)
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Together with the line above, makes the custom back arrow visible in the toolbar.
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Prefill is set before the TextWatcher is attached further down, so a prefilled ID is not
        // sent to acceptFacilityIdInput.
        String facilityKey = getArguments().getString("facilityKey");
        // 施設IDが既にセットされていたら表示
        if (facilityKey != null && facilityKey.length() > 0) {
            ((EditText) mRootView.findViewById(R.id.facility_register_facility_id_form)).setText(facilityKey);
        }

        // メインコノテントビューの取得
        mMainContentView = mRootView.findViewById(R.id.facility_login_main_container);

        // 入力フォームの取得
        mFacilityIdInputForm = mRootView.findViewById(R.id.facility_register_facility_id_form);
        // The label and field start hidden and are toggled only by the presenter via
        // show/hideSystemUseCodeInputForm.
        mSystemUseCodeLabel = mRootView.findViewById(R.id.facility_register_system_use_code_label);
        mSystemUseCodeInputForm = mRootView.findViewById(R.id.facility_register_system_use_code_form);

        // Container used by show/hideProgressBar.
        mProgressBarBg = mRootView.findViewById(R.id.progress_view_parent);

        // 入力フォーム変化監視Observableをセット
        mFacilityIdInputForm.addTextChangedListener(mFacilityIdInputWatcher);

        // 送信ボタンの取得
        Button button = mRootView.findViewById(R.id.facility_register_submit_button);
        // Normal submit; the QR button below goes straight to the camera request code.
        button.setOnClickListener(mOnSubmitButtonClicked);

        Button qr_button = mRootView.findViewById(R.id.facility_register_submit_qr_button);
        qr_button.setOnClickListener(mOnSubmitQRButtonClicked);

        /*
         * ログインフォーム以外の画面をタッチした時の処理
         *   現在パスワードフォームにフォーカスが当たっていたらフォーカスを外す
         */
        mMainContentView.setOnTouchListener((view, event) -> {
            // Tells the presenter on each touch of the main container.
            mPresenter.outFocusPasswordInputForm();
            // Returning false leaves the touch unconsumed, so child views and default handling
            // still get it.
            return false;
        });

        return mRootView;
    }

    /**
     * Firebaseに画面のクラス名を登録
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen records the class name again.
        FirebaseUtil.getInstance().setFragmentName(getClass().getName());
    }

    @Override
    public void showTextFieldAlert(VishServiceKind serviceType, String facilityId, String systemCode, String androidId){
        // Created in code to be the dialog's only input.
        final EditText editView = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle("開発者モードで施設登録")
                .setMessage("パスワードを入力してください")
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On a match the presenter registers using the service kind, IDs and
                        // ANDROID_ID captured from this call; otherwise only an error snackbar
                        // appears. Either button closes the dialog.
                        if (editView.getText().toString().equals("<DEV_MODE_PASSWORD>")) {
                            // 管理パスワードが合っているかを確認し、ボタン押下時の処理を実行
                            mPresenter.registerFacility(serviceType, facilityId, systemCode, androidId);
                        } else {
                            showErrorSnackbar("管理パスワードが違います");
                        }
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog closing, so no registration happens.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

}
