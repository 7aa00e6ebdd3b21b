/*
 * Shows a bundled HTML page in a WebView and intercepts its link clicks: links whose URL contains
 * "/DownloadImage" are fetched and saved as JPEG files on external storage, and every other URL
 * loads in the same view. Before a download, write-storage permission is checked; if a runtime
 * request has to be made, the URL waits in mUrl and the permission callback starts the download
 * once no permission is denied. The download runs in an AsyncTask whose background step fetches,
 * decodes and writes the image, and whose UI step shows a toast with the saved path.
 */
package belvira.medicalwebviewerdemo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MedicalWebViewerDemo extends Activity
{
	private static final int IMAGE_SAVE = 1;
	/**
	 * Holds one pending download URL for onRequestPermissionsResult; a newer download click
	 * overwrites it.
	 */
	private String mUrl = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		WebView webview = findViewById(R.id.webView1);
		WebSettings wbset = webview.getSettings();
		wbset.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) // available on API 16+
		{
			wbset.setAllowFileAccessFromFileURLs(true);
			wbset.setAllowUniversalAccessFromFileURLs(true);
		}
		webview.setWebViewClient(new WebC());
		webview.loadUrl("file:///android_asset/www/default_2013.html");
	}

	private class WebC extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url)
		{
			if (url.contains("/DownloadImage"))
			{
				mUrl = url;
				// A false result means a permission dialog is pending, and the download is resumed
				// from onRequestPermissionsResult.
				if (checkWriteStoragePermission(MedicalWebViewerDemo.this, IMAGE_SAVE))
					downloadImage(url);
			}
			else
			{
				v.loadUrl(url);
			}

			// Returning true in both branches tells the WebView this client handled the navigation
			// itself.
			return true;      
		}        
	}

	/**
	 * Returns true when the API level is below 23 or every listed permission is already granted;
	 * otherwise it requests only the denied ones under requestType and returns false.
	 */
	public static boolean requestPermission(Activity activity, String[] strPermissions, int requestType)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> lstPermissions = new ArrayList<String>();

			for (String singlePermission : strPermissions)
			{
				if (ContextCompat.checkSelfPermission(activity, singlePermission) == PackageManager.PERMISSION_DENIED)
				{
					lstPermissions.add(singlePermission);
				}
			}

			if (lstPermissions.size() == 0)
			{
				return true;
			}


			ActivityCompat.requestPermissions(activity, lstPermissions.toArray(new String[0]), requestType);
			return false;
		}
		return true;
	}

	public static boolean checkWriteStoragePermission(Activity activity, int id)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return requestPermission(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// One denied entry aborts the resume, while an empty grantResults array passes this check.
		for(int result : grantResults)
		{
			if(result == PackageManager.PERMISSION_DENIED)
			{
				return;
			}
		}

		switch(requestCode)
		{
			case IMAGE_SAVE:
				downloadImage(mUrl);
				break;

			default:
				break;
		}
	}

	private void downloadImage(String imageUrl)
	{
		new DownloadImageTask().execute(imageUrl);      
	}        

	class DownloadImageTask extends AsyncTask<String, Void, String>
	{       
		protected String doInBackground(String... args)
		{
			try
			{
				URL url = new URL(args[0]);
				InputStream in = url.openConnection().getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();

				OutputStream out = null; 
				File f = null;        
				boolean bSaved = false;
				try
				{
					File folder = Environment.getExternalStorageDirectory();
					// The temp-file name gets a generated middle part, so repeated downloads do
					// not overwrite each other.
					f = File.createTempFile("Image",".jpg", folder);
					out = new FileOutputStream(f);

					// Quality 100 is the highest JPEG setting; compress returns false if writing
					// fails.
					bSaved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (out != null)
						{
							out.close();
							// On success the path message is returned from inside finally;
							// otherwise the partial file is deleted and null follows.
							if (bSaved)
								return String.format("Image saved to %s", f.getAbsolutePath());
							f.delete();
						}
					}
					catch ( IOException e)
					{
						e.printStackTrace();
					}
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}
		protected void onPostExecute(String result)
		{
			// A null result signals any failure, so no toast appears then.
			if (result != null)
				Toast.makeText(MedicalWebViewerDemo.this, result, Toast.LENGTH_SHORT).show();     
		}
	}        
}
