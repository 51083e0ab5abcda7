/*
 * Facility tab activity with FacilityTopFragment as its top fragment. Back first steps through a
 * web view's history before falling through to the base handling. It also serves file choosers
 * opened from web pages: showFileChooser stores the page's callback and parameters and asks for
 * camera permission if it is missing. openChooser then launches a system chooser, adding a camera
 * capture option only when that permission is granted. onActivityResult hands the picked files, or
 * the captured image's Uri, back through the stored callback.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsBaseFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.detail.FacilityTopFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.BusStopInfoFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.MapFragment;
import jp.co.valviro.bconnect.view.AppTabKind;

public class FacilityActivity extends AbsTabBaseActivity
{
	private static final int REQUEST_SELECT_FILE_CODE = 1001;
	/**
	 * Pending web file-chooser callback. An older pending callback is answered with null before
	 * being replaced, and the field is cleared once a result is delivered.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private WebChromeClient.FileChooserParams mFileChooserParams;
	/**
	 * Uri the camera writes to; null when no camera option was offered.
	 */
	private Uri mImageUri;
	
	@NonNull
	@Override
	public AppTabKind getMyTabContent()
	{
		return AppTabKind.FACILITY;
	}
	
	@NonNull
	@Override
	public String getContentTopFragmentName()
	{
		return FacilityTopFragment.class.getName();
	}
	
	@Override
	public void onBackPressed()
	{
		// A fragment showing web content takes Back as history navigation until it cannot go back
		// any further, and then the base handling applies.
		if (mCurrentFragment instanceof CommonWebViewClient.ICommonWebViewUserView)
		{
			CommonWebViewClient.ICommonWebViewUserView webview
				= (CommonWebViewClient.ICommonWebViewUserView) mCurrentFragment;
			if (webview.canGoBack())
			{
				webview.historyBack();
				
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@NonNull
	@Override
	public FacilityTopFragment getContentTopFragment()
	{
		return FacilityTopFragment.newInstance();
	}
	
	@Override
	public void transitToTabTopFragment()
	{
		// When the top fragment is already showing, it is reloaded rather than replaced. Map
		// screens are cleared back to a new top fragment, and any other fragment is left as it is.
		if (mCurrentFragment instanceof FacilityTopFragment)
		{
			((FacilityTopFragment) mCurrentFragment).reloadFacilityTopPage();
		}
		if (mCurrentFragment instanceof MapFragment || mCurrentFragment instanceof BusStopInfoFragment)
		{ replaceFragmentClearStack(getContentTopFragment(), false); }
	}
	
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
	{
		if (mFilePathCallback != null)
		{
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;
		mFileChooserParams = fileChooserParams;
		
		// Without camera permission the chooser waits. onRequestPermissionsResult opens it once
		// request 3671 is answered, without the camera option when it is denied.
		if (!requestCameraPermission())
		{
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
			return;
		}
		openChooser();
	}
	
	private void openChooser()
	{
		// createIntent builds the picker intent from the page's parameters, and it becomes the
		// chooser's main target.
		Intent intent = Intent.createChooser(mFileChooserParams.createIntent(), "写真の選択");
		
		// カメラが許可されていない場合はカメラなしで開く
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			mImageUri = null;
			startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
			return;
		}
		try
		{
			// If the image Uri cannot be created, the chooser still opens, only without the camera
			// entry.
			mImageUri = createImageFile();
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
		}
		catch (IOException e)
		{
			mImageUri = null;
		}
		
		startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
	}
	
	private Uri createImageFile() throws IOException
	{
		// カメラ保存用フォルダを取得
		File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
		
		// 現在時刻からファイル名を作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		// The file name carries the current time to the second, formatted in the device's default
		// locale.
		String fileName = String.format("MyApp_%s.jpg", sdf.format(new Date()));
		
		// ファイルパス作成
		File file = new File(externalFilesDir, fileName);
		return FileProvider.getUriForFile(getApplicationContext(),
			getApplicationContext().getPackageName() + ".fileprovider", file);// << AndroidManifest.xml に登録したFileProvider の authorities に書いたものと合わせとく
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Reopens the chooser once the camera request made in requestCameraPermission is answered;
		// openChooser checks the grant again itself.
		if (requestCode == 3671)
		{
			openChooser();
		}
	}
	
	/**
	 * Returns true when the camera is already granted. Otherwise it starts the permission request
	 * and returns false, so the caller waits for onRequestPermissionsResult.
	 */
	private Boolean requestCameraPermission()
	{
		//パーミッションがない場合
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
			!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA}, 3671);
			return false;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_FILE_CODE)
		{
			try
			{
				if (mFilePathCallback != null)
				{
					Uri[] results = null;
					// Cancelled or failed results pass null to the callback.
					if (resultCode == Activity.RESULT_OK)
					{
						// parseResult returns null when the returned intent carries no Uri. That
						// case is taken as a camera capture, so the saved mImageUri is returned
						// instead.
						results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
						if (results == null)
						{
							// カメラ撮影時は撮影画像のUriを返す
							results = new Uri[]{mImageUri};
						}
					}
					mFilePathCallback.onReceiveValue(results);
					// Cleared so that showFileChooser does not answer an already-answered callback
					// a second time.
					mFilePathCallback = null;
				}
			}
			catch (Exception e)
			{
				mFilePathCallback.onReceiveValue(null);
			}
		}
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		final AbsBaseFragment top = mCurrentFragment;
		// Matches the exact class, not subclasses. On the top fragment Up steps back through its
		// page history, and on any other fragment it acts as Back.
		if (top.getClass() == FacilityTopFragment.class)
		{ ((FacilityTopFragment) top).historyBack(); }
		else
		{ onBackPressed(); }
		
		return super.onSupportNavigateUp();
	}
	
	@NonNull
	@Override
	public String getCurrentFragmentClassName()
	{
		// Returns a fixed label whatever fragment is current, instead of the base class's fragment
		// class name.
		return "FacilityTopFragment_loaded";
	}
}
