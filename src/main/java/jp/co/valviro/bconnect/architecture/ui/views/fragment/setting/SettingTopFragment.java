/*
 * Builds the help and settings top screen as a list fragment, and turns list clicks and dialog
 * results into screen changes. Each row is defined by SettingsListItemDefinition, and its order
 * number doubles as the list position that the per-row icon and progress methods use to find the
 * row view. Row clicks come from the adapter's click relay, which the presenter subscribes to in
 * onStart and releases in onStop. The presenter calls back into the view methods here to open a
 * web page, the license list, the diagnosis facility list or a dialog. The inquiry and refetch
 * dialogs report back through onActivityResult, keyed by the request codes.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.ui.contract.setting.SettingTopFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.SettingsAdapter;
import jp.co.valviro.bconnect.architecture.ui.presenter.setting.SettingTopFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.DebugActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.CommonWebViewFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.diagnosis.DiagnosisFacilityListFragment;
import jp.co.valviro.bconnect.event.SettingStartFragmentEvent;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.view.custom.AioListView;

import org.greenrobot.eventbus.EventBus;

/**
 * 「ヘルプ目次」画面（ヘルプ画面の目次。他の画面への導入画面）<br>
 *
 */
public class SettingTopFragment extends AbsWithToolbarBaseFragment<SettingTopFragmentContract.ISettingTopFragmentPresenter> implements SettingTopFragmentContract.ISettingTopFragmentView
{
    /**
     * Request code for the inquiry confirmation dialog; onActivityResult switches on it, so it
     * must differ from every other request code this fragment uses.
     */
    private static final int REQ_CODE_INQUIRY_ALERT = 4438;

    /**
     * Request code for the refetch dialog shown by showForceGetApi; OK on that dialog leads to
     * mPresenter.getApi in onActivityResult.
     */
    private static final int REQ_CODE_FORCE_GET_API_ALERT = 4439;

    /**
     * 設定リストアイテム
     */
    public enum SettingsListItemDefinition
    {
        /**
         * Arguments are order number (list position), view id, label string and page string
         * resource, with 0 meaning the row opens no page.
         */
        VERSION(0, R.id.settings_item_version,              R.string.settings_item_version,           0),
        HELP(1, R.id.settings_item_help,                    R.string.settings_item_help,              R.string.settings_item_terms_uri),
        TERMS(2, R.id.settings_item_terms,                  R.string.settings_item_terms,             R.string.settings_item_help_uri),
        COPYRIGHT(3, R.id.settings_item_copyright,          R.string.settings_item_copyright,         R.string.settings_item_copyright_uri),
        INQUIRY(4, R.id.settings_item_inquiry,              R.string.settings_item_inquiry,           R.string.settings_item_inquiry_url),
        SECTION(5, R.id.settings_item_diagnosis_section,    R.string.settings_item_diagnosis_section, 0),
        DIAGNOSIS(6, R.id.settings_item_diagnosis,          R.string.settings_item_diagnosis,         0),
        SYSTEM_SECTION(7, R.id.settings_item_system_section,R.string.settings_item_system_section,    0),
        SYSTEM_STATUS(8, R.id.settings_item_system_status,  R.string.settings_item_system_status,     0),
        ;

        /**
         * Zero-based position of the row in the list; the row lookup methods pass it straight to
         * getItemViewByPosition, so it must match the index in getItems.
         */
        private final int mOrderNumber;
        private final int mIdResId;
        private final int mLabelResId;
        /**
         * String resource id of the row's page address rather than the address itself; 0 for rows
         * with no page.
         */
        private final int mUri;

        SettingsListItemDefinition(final int orderNumber, final int idResId, final int labelResId, final int uri)
        {
            mOrderNumber = orderNumber;
            mIdResId = idResId;
            mLabelResId = labelResId;
            mUri = uri;
        }

        /**
         * Returns a new array on each call, listed in the same order as the order numbers 0 to 8,
         * so each position and order number line up.
         */
        public static SettingsListItemDefinition[] getItems()
        {
            return new SettingsListItemDefinition[]{ VERSION, HELP, TERMS, COPYRIGHT, INQUIRY, SECTION, DIAGNOSIS, SYSTEM_SECTION, SYSTEM_STATUS };
        }

        public int getIdResId()
        {
            return mIdResId;
        }

        public int getLabelResId()
        {
            return mLabelResId;
        }

        public int getOrderNumber()
        {
            return mOrderNumber;
        }

        public int getUri()
        {
            return mUri;
        }
    }

    private AioListView mSettingsListView;

    /**
     * 設定リスト用アダプタ
     */
    private SettingsAdapter mAdapter;

    /**
     * Arguments are set to an empty Bundle; the screen needs no input.
     */
    public static SettingTopFragment newInstance()
    {
        SettingTopFragment fragment = new SettingTopFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createContentViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, which is why InflateParams is suppressed; the base class places
        // the returned view.
        View view = View.inflate(getActivity(), R.layout.fragment_setting_top, null);

        mSettingsListView = view.findViewById(R.id.settings_list);
        mSettingsListView.setDividerHeight(0);
        // The adapter is created here, so it is still null if the view was never made; the row
        // methods below check for that.
        setupAdapter();

        return view;
    }

    private void setupAdapter()
    {
        mAdapter = new SettingsAdapter(this.getContext());
        mSettingsListView.setAdapter(mAdapter);
    }

    @Override
    public void hideListItemIconView(final SettingsListItemDefinition content)
    {
        if(null != mAdapter)
        {
            View view = mSettingsListView.getItemViewByPosition(content.getOrderNumber());
            TextView tv = view.findViewById(R.id.right_text);
            tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }

    @Override
    public void showListItemProgressBar(final SettingsListItemDefinition content)
    {
        if(null != mAdapter)
        {
            // The icon is removed first so that a row never shows the icon and the progress bar
            // together.
            hideListItemIconView(content);
            View view = mSettingsListView.getItemViewByPosition(content.getOrderNumber());
            View progressBar = view.findViewById(R.id.list_item_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideListItemProgressBar(final SettingsListItemDefinition content)
    {
        if(null != mAdapter) {
            View view = mSettingsListView.getItemViewByPosition(content.getOrderNumber());
            View progressBar = view.findViewById(R.id.list_item_progress_bar);
            // GONE rather than INVISIBLE, so the hidden bar takes no space in the row.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showListItemIconView(final SettingsListItemDefinition content, final Drawable iconCircleError)
    {
        if(null != mAdapter) {
            View view = mSettingsListView.getItemViewByPosition(content.getOrderNumber());
            TextView tv = view.findViewById(R.id.right_text);

            // Puts the drawable on the right side of the text only, at its intrinsic size.
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, iconCircleError, null);
        }
    }

    @Override
    public void showForceGetApi()
    {
        // Shows debug values from the default shared preferences: the last fetch time as a number,
        // where 0 means none is stored, plus the modified value and the last state, each shown as
        // 取得なし when no value is stored.
        LogEx.i("showForceGetApi");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String lastModified = sharedPref.getString("last_modified", "取得なし");
        String message = "time stamp: "
                + sharedPref.getLong("last_get_unix_time", 0)
                + "\nmodified: " + lastModified
                + "\nstatus: " + sharedPref.getString("getApiLastState", "取得なし");

        // Not cancelable, so the dialog closes only through 更新 or 閉じる; the chosen result reaches
        // onActivityResult under REQ_CODE_FORCE_GET_API_ALERT.
        AlertDialogFragment.newInstance(new AlertDialogFragment.AlertDialogArguments.Builder()
                .setMessage(message)
                .setPositiveButtonLabel("更新")
                .setNegativeButtonLabel("閉じる")
                .setCancelable(false)
                .build())
                .show(this.getFragmentManager(), REQ_CODE_FORCE_GET_API_ALERT, HostType.SIBLING_FRAGMENT, this);
    }

    @Override
    public void transitCopyrightScreen()
    {
        LogEx.i("transitCopyrightScreen");
        // OSSライセンス情報画面
        Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        // Starts the license list from the host activity, not through replaceFragment, so it opens
        // outside the tab stack.
        getActivity().startActivity(intent);
    }

    @Override
    public void transitTermsScreen()
    {
        LogEx.i("transitTermsScreen");
        transitScreen(R.string.settings_page_title_terms, R.string.settings_item_terms_uri);
    }

    @Override
    public void transitHelpScreen()
    {
        LogEx.i("transitHelpScreen");
        transitScreen(R.string.settings_page_title_help, R.string.settings_item_help_uri);
    }

    @Override
    public void transitInquiry()
    {
        LogEx.i("transitInquiry");

        // Asks before leaving the app; the address is built and opened only after OK, in
        // onActivityResult.
        AlertDialogFragment.newInstance(new AlertDialogFragment.AlertDialogArguments.Builder()
            .setTitle(R.string.inquiry_dlg_title)
            .setMessage(R.string.inquiry_dlg_message)
            .setPositiveButtonLabel(R.string.word_ok)
            .setNegativeButtonLabel(R.string.word_cancel)
            .setCancelable(false)
            .build())
            .show(this.getFragmentManager(), REQ_CODE_INQUIRY_ALERT, HostType.SIBLING_FRAGMENT, this);
    }

    /**
     * Not part of the view contract; onStart calls it when a sticky event asks for the network
     * error help page.
     */
    public void transitHelpNetworkErrorScreen()
    {
        LogEx.i("transitNetworkErrorHelpScreen");
        transitScreen(R.string.settings_page_title_help, R.string.settings_item_help_network_error_uri);
    }

    @Override
    public void transitToDiagnosisFacilityListScreen()
    {
        DiagnosisFacilityListFragment fragment = DiagnosisFacilityListFragment.newInstance();
        // The cast assumes the host is an AbsTabBaseActivity; any other host throws
        // ClassCastException.
        AbsTabBaseActivity activity = (AbsTabBaseActivity)getActivity();

        activity.replaceFragment(fragment);
    }

    /**
     * Both arguments are string resource ids; the title and the address are resolved here and
     * handed to a CommonWebViewFragment that replaces this screen in the tab activity.
     */
    private void transitScreen(@StringRes final int titleStrRes, @StringRes final int pageUri)
    {
        CommonWebViewFragment fragment = CommonWebViewFragment.newInstance(
                new CommonWebViewFragment.CommonWebViewFragmentArguments(getString(titleStrRes), getString(pageUri)));

        AbsTabBaseActivity activity = (AbsTabBaseActivity)getActivity();
        activity.replaceFragment(fragment);
    }

    @Override
    protected String getToolbarTitle()
    {
        return getString(R.string.app_word_help);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {

    }

    @SuppressWarnings("unused")
    private boolean onDebugMenuItemSelected(final MenuItem item)
    {
        Intent intent = new Intent(getActivity(), DebugActivity.class);
        getActivity().startActivity(intent);
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // mAdapter exists by this point because createContentViews runs before onStart; the
        // subscription is released in onStop, so each start and stop pair adds and removes one
        // subscription.
        mPresenter.subscribeItemClickedEvent(mAdapter.getClickEventRelay());

        // Reads the sticky event without removing it, so a network-error request posted before
        // this fragment started is still seen.
        SettingStartFragmentEvent event = EventBus.getDefault().getStickyEvent(SettingStartFragmentEvent.class);
        if(null != event && event.isNetworkErrorType())
        {
            transitHelpNetworkErrorScreen();
            // Removed only after it is handled, so the next onStart does not open the error page
            // again; a sticky event of another type is left in place.
            EventBus.getDefault().removeStickyEvent(SettingStartFragmentEvent.class);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the current fragment name is sent again each time the user
        // comes back to this screen.
        FirebaseUtil.getInstance().setFragmentName(getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Disposing here keeps clicks from reaching the presenter while the fragment is stopped.
        mPresenter.disposeItemClickedEvent();
    }

    @Override
    protected SettingTopFragmentContract.ISettingTopFragmentPresenter obtainPresenter()
    {
        // Each call makes a new presenter; the base class decides how often it is called.
        return new SettingTopFragmentPresenter();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQ_CODE_INQUIRY_ALERT:
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    // OK ボタンか Enterが押された場合
                    String inquiryUrl = getString(R.string.settings_item_inquiry_url)
                            + "?usp=pp_url&entry.1834648356=Android&entry.307913469=" + Build.MODEL
                            + "&entry.456510348=Android" + Build.VERSION.RELEASE
                            + "&entry.785884853=" + BConnectApplication.getAppVerName();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inquiryUrl));
                    this.startActivity(intent);
                }

                break;
            }
            case REQ_CODE_FORCE_GET_API_ALERT:
            {
                // Only the 更新 button fetches again; 閉じる just closes the dialog.
                if(resultCode == Activity.RESULT_OK)
                {
                    mPresenter.getApi(getContext());
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
