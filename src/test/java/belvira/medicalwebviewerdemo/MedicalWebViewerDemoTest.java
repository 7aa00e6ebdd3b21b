/*
 * Robolectric tests that check the activity's bundled start page, plain link navigation and image
 * downloads started through the WebView client's URL override. A class-level setup serves a
 * temporary folder over HTTP. Each test builds a fresh activity whose AsyncTask work waits in a
 * paused executor, so downloads run only when finishDownload drains it. Results are read from
 * external storage and the latest toast.
 */
package belvira.medicalwebviewerdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MedicalWebViewerDemoTest
{
	private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String sDownload;
	private final PausedExecutorService mExecutor = new PausedExecutorService();
	private MedicalWebViewerDemo mActivity;
	private WebView mWebView;

	@BeforeClass
	public static void startImageServer() throws Exception
	{
		File folder = Files.createTempDirectory("images").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "scan.png"));
		Files.writeString(new File(folder, "page.txt").toPath(), "not an image");
		// Binding port 0 picks a free port, and closing it lets ImageServer bind that number.
		ServerSocket s = new ServerSocket(0);
		s.close();
		// Starts the server through its main by reflection, with the port and folder as arguments.
		Class.forName("ImageServer").getMethod("main", String[].class).invoke(null, (Object)new String[]{ "" + s.getLocalPort(), folder.getPath() });
		// Appending a file name gives the query the server looks up, e.g. DownloadImage?scan.png.
		sDownload = "http://localhost:" + s.getLocalPort() + "/DownloadImage?";
	}

	@Before
	public void setUp()
	{
		// This must run before the activity is built, so the tasks it starts queue in mExecutor
		// instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(mExecutor);
		mActivity = Robolectric.buildActivity(MedicalWebViewerDemo.class).setup().get();
		mWebView = mActivity.findViewById(R.id.webView1);
	}

	private boolean click(String url)
	{
		return shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
	}

	private File[] finishDownload()
	{
		// Background work runs first, then the main looper idles so main-thread follow-up such as
		// the toast happens before the folder is listed.
		mExecutor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return Environment.getExternalStorageDirectory().listFiles();
	}

	private void assertSaved() throws Exception
	{
		File[] saved = finishDownload();
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// Joins the first two bytes big-endian, so 0xFF then 0xD8 gives 0xFFD8, the JPEG start
		// marker, although a PNG was served.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		assertEquals("Image saved to " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startShowsBundledPage() throws Exception
	{
		assertTrue(mWebView.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/www/default_2013.html", shadowOf(mWebView).getLastLoadedUrl());
		mActivity.getAssets().open("www/default_2013.html").close();
	}

	@Test
	public void followsLink()
	{
		assertTrue(click("http://localhost/page.html"));
		assertEquals("http://localhost/page.html", shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void downloadsImageWithPermission() throws Exception
	{
		shadowOf(mActivity.getApplication()).grantPermissions(PERMISSION);
		assertTrue(click(sDownload + "scan.png"));
		assertSaved();
	}

	@Test
	public void asksForPermissionThenDownloadsOnlyWhenGranted() throws Exception
	{
		assertTrue(click(sDownload + "scan.png"));
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(PERMISSION, request.requestedPermissions[0]);
		// -1 denies and 0 grants; a denial leaves storage empty with no toast, and a later grant
		// still saves the image.
		mActivity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{ -1 });
		assertEquals(0, finishDownload().length);
		assertNull(ShadowToast.getLatestToast());
		mActivity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{ 0 });
		assertSaved();
	}

	@Test
	public void reportsNothingWhenNoImageCameBack()
	{
		// Makes undecodable bytes give no bitmap, so page.txt fails like the 404 for missing.png.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(mActivity.getApplication()).grantPermissions(PERMISSION);
		click(sDownload + "page.txt");
		click(sDownload + "missing.png");
		assertEquals(0, finishDownload().length);
		assertNull(ShadowToast.getLatestToast());
	}
}
