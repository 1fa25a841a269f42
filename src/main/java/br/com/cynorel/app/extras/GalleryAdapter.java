/*
 * Pages through an array of picture URLs, one fragment per position. getItem packs the whole
 * array, the position, the target size and the scale type into fragment arguments. PictureFragment
 * reads them back, inflates its layout and starts a LoadPictureTask for its URL. The task reuses a
 * cached file in the app cache directory when it decodes; otherwise it downloads the picture into
 * that file, decodes it and sets the bitmap on the UI thread. Tapping a picture outside
 * GalleryActivity opens GalleryActivity at the same position.
 */
package br.com.cynorel.app.extras;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import br.com.cynorel.app.GalleryActivity;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GalleryAdapter extends FragmentPagerAdapter {

	/**
	 * Shared by every download: 10-second connect and read timeouts, and the user agent taken from
	 * the http.agent system property.
	 */
	private final static HttpParams httpParams;
	private String[] pictures;
	private ScaleType scaleType;
	private int width;
	private int height;

	static {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		String userAgent = System.getProperty("http.agent");
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	public GalleryAdapter(FragmentManager fm, String[] pictures, ScaleType scaleType, int width, int height) {
		super(fm);
		this.pictures = pictures;
		this.scaleType = scaleType;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getCount() {
		// One page per URL, so pictures must not be null.
		return pictures.length;
	}

	@Override
	public Fragment getItem(int position) {

		Bundle args = new Bundle();
		args.putInt(PictureFragment.ARG_WIDTH, width);
		args.putInt(PictureFragment.ARG_HEIGHT, height);
		args.putInt(PictureFragment.ARG_POSITION, position);
		// Each fragment gets the full array plus its index, so its click handler can hand the
		// whole list to GalleryActivity.
		args.putStringArray(PictureFragment.ARG_PICTURES, pictures);
		// ScaleType is an enum, and enums are Serializable.
		args.putSerializable(PictureFragment.ARG_SCALE_TYPE, scaleType);

		PictureFragment fragment = new PictureFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Static, so it holds no reference to the adapter; it keeps the ImageView until the result is
	 * delivered.
	 */
	private static class LoadPictureTask extends AsyncTask<String, Void, Bitmap> {

		private File cacheDir;
		private ImageView imageView;
		private int width;
		private int height;

		public LoadPictureTask(ImageView imageView, int width, int height) {
			this.imageView = imageView;
			this.cacheDir = imageView.getContext().getCacheDir();
			this.width = width;
			this.height = height;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			String url = params[0];
			// The cache file is named after the URL's hashCode in decimal, which can be negative,
			// as in "-1234".
			String filename = String.valueOf(url.hashCode());

			File file = new File(cacheDir, filename);

			Bitmap bitmap = null;
			// A cached file that decodes to null falls through to a fresh download, which
			// overwrites it.
			if (file.exists()) {
				bitmap = MediaUtils.decodeSampledBitmap(file, width, height);
				if (bitmap != null) {
					return bitmap;
				}
			}

			HttpClient client = new DefaultHttpClient(httpParams);
			OutputStream os = null;
			try {
				HttpGet getRequest = new HttpGet(url);
				HttpResponse getResponse = client.execute(getRequest);
				InputStream is = getResponse.getEntity().getContent();

				os = new FileOutputStream(file);
				// Copies the reply body to the file in 2048-byte chunks until read reports no more
				// data.
				byte[] buffer = new byte[2048];
				int len;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
				// Closed before decoding, so the whole body is on disk when the file is read back.
				os.close();
				is.close();

				bitmap = MediaUtils.decodeSampledBitmap(file, width, height);
			} catch (Exception e) {
				// Any failure yields null, which leaves the ImageView with no image in
				// onPostExecute.
				bitmap = null;
				try {
					if (os != null)
						os.close();
				} catch (IOException ignored) {
					// the download has failed already
				}
			} finally {
				// Closes the connection, and with it the reply's stream when the copy failed.
				client.getConnectionManager().shutdown();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread, so the view can be touched here.
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Public static, so the system can recreate it with its no-argument constructor; all its state
	 * comes from its arguments.
	 */
	public static class PictureFragment extends Fragment {

		public static final String ARG_WIDTH = "width";
		public static final String ARG_HEIGHT = "height";
		public static final String ARG_POSITION = "position";
		public static final String ARG_PICTURES = "picture";
		public static final String ARG_SCALE_TYPE = "scaleType";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();
			int width = args.getInt(ARG_WIDTH);
			int height = args.getInt(ARG_HEIGHT);
			int position = args.getInt(ARG_POSITION);
			String picture = args.getStringArray(ARG_PICTURES)[position];
			ScaleType scaleType = (ScaleType) args.getSerializable(ARG_SCALE_TYPE);

			View rootView = inflater.inflate(R.layout.image_loading, container, false);
			ImageView image = (ImageView) rootView.findViewById(R.id.image);
			image.setScaleType(scaleType);
			// Cleared so the view shows no picture until the task delivers one.
			image.setImageBitmap(null);
			// Inside GalleryActivity, taps do nothing.
			if (!(getActivity() instanceof GalleryActivity)) {
				image.setOnClickListener(onClickListener);
			}

			// A new task runs each time the view is created, so paging back reads the cached file
			// again.
			new LoadPictureTask(image, width, height).execute(picture);

			return rootView;
		}

		private OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The arguments are read when the tap happens, so they reflect the ones set by
				// getItem.
				Bundle args = getArguments();
				int position = args.getInt(ARG_POSITION);
				String[] pictures = args.getStringArray(ARG_PICTURES);

				Context context = v.getContext();
				Intent intent = new Intent(context, GalleryActivity.class);
				// GalleryActivity receives the array and the index under these extra names.
				intent.putExtra("br.com.cynorel.pictures", pictures);
				intent.putExtra("br.com.cynorel.position", position);
				startActivity(intent);
			}
		};
	}
}
