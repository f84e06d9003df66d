/*
 * Collects form fields for a new bio record, lets the user attach photos, and creates the record
 * on the server. paths_ drives the photo strip: it holds the chosen photo paths followed by one
 * placeholder entry that opens the picker, and setGridView appends that placeholder, so each
 * caller removes the old one first. The toolbar's text button runs parseResult, which POSTs JSON
 * through CallServer; on a 200 reply handleBioAddData either closes at once or starts
 * PublishPicture to PUT each photo under the returned id. Completion is announced with an EventBio
 * post before the screen closes, and EventDeleteBio events remove a photo from the strip.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.PhotoPreviewActivity;
import cc.dagger.photopicker.crop.Crop;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.picker.PhotoSelectBuilder;
import cc.dagger.photopicker.utils.UILImageLoader;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventBio;
import com.brivoro.cattle.event.EventDeleteBio;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterPhotoGrid;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.FileUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBioActivity extends BaseActivity implements ToolBarClick {

	/**
	 * Request code passed to requestPermission when asking for storage read access.
	 */
	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
	/**
	 * Directory the strip's entries are built under: both the placeholder entry and each picked
	 * photo's name are joined onto it.
	 */
	private static final String path = SDCardUtils.PHOTOPATHFOM;
	private TextView tv_tips;
	private EditText et_bio_name, et_bio_height, et_bio_weight, et_bio_age, et_bio_blood, et_bio_m, et_bio_color,
			et_bio_remark;
	private GridView gridView;
	/**
	 * Latest picker result; pickImage resets it to null before each pick, so it holds only the
	 * most recent batch, and clickListener treats a batch of exactly three as full.
	 */
	private ArrayList<String> mSelectPath;

	@Override
	protected void initView(Bundle arg0) {
		setContentView(R.layout.activity_biological_add);
		setToolBar();
		// Registered here and unregistered in onDestroy, so EventDeleteBio is delivered only while
		// this screen exists.
		EventBus.getDefault().register(this);

		et_bio_name = (EditText) findViewById(R.id.et_bio_name);
		et_bio_height = (EditText) findViewById(R.id.et_bio_height);
		et_bio_weight = (EditText) findViewById(R.id.et_bio_weight);
		et_bio_age = (EditText) findViewById(R.id.et_bio_age);
		et_bio_blood = (EditText) findViewById(R.id.et_bio_blood);
		et_bio_m = (EditText) findViewById(R.id.et_bio_m);
		et_bio_color = (EditText) findViewById(R.id.et_bio_color);
		et_bio_remark = (EditText) findViewById(R.id.et_bio_remark);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		tv_tips.setVisibility(View.INVISIBLE);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setOnClickListener(this);
		findViewById(R.id.rl_photo).setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				// The placeholder entry opens the picker; any other entry is a photo and opens the
				// viewer.
				if (name.equals(path + File.separator + "QUREX1BJQ19JQ09O12")) {
					pickImage();
				} else {
					// Copies every entry but the trailing placeholder; because the placeholder is
					// last, the clicked position indexes this list unchanged, e.g. tapping the
					// second of three photos passes position 1.
					ArrayList<String> cc = new ArrayList<>();
					for (int c = 0; c < paths_.size() - 1; c++) {
						cc.add(paths_.get(c));
					}
					Intent intent = new Intent(activity, PicLocalScanActivity.class);
					intent.putExtra("photo_preview_paths", cc);
					intent.putExtra("photo_preview_current_item", position);
					startActivity(intent);
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEventDeleteBio(EventDeleteBio event) {
		String name = event.name;
		// The loop stops before the trailing placeholder, and only the first matching entry is
		// removed.
		for (int i = 0; i < paths_.size() - 1; i++) {
			String path = paths_.get(i);
			if (path.equals(name)) {
				paths_.remove(i);
				break;
			}
		}
		// Drops the placeholder so that setGridView, which appends a fresh one, leaves exactly one
		// at the end. E.g. [a, b, P] with name a becomes [b, P], then [b], then [b, P] again.
		paths_.remove(paths_.size() - 1);
		setGridView();
	}

	/**
	 * Builds the JSON body from the trimmed form texts, with the name field under the key bid, and
	 * hands it to addRequest; empty fields are sent as empty strings.
	 */
	private void parseResult() {
		String bid = et_bio_name.getText().toString().trim();
		String breed = et_bio_height.getText().toString().trim();
		String weight = et_bio_weight.getText().toString().trim();
		String age = et_bio_age.getText().toString().trim();
		String blood = et_bio_blood.getText().toString().trim();
		String sex = et_bio_m.getText().toString().trim();
		String condition = et_bio_color.getText().toString().trim();
		String description = et_bio_remark.getText().toString().trim();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("bid", bid);
			jsonObject.put("age", age);
			jsonObject.put("blood", blood);
			jsonObject.put("weight", weight);
			jsonObject.put("description", description);
			String jsonStr = jsonObject.toString();
			addRequest(jsonStr);
		} catch (Exception e) {

		}
	}

	@Override
	protected void initToolBar() {
		// The right-hand text is the submit button, handled by rightTextClick below.
		setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "生物信息", "确认", null, visible, visible,
				visible, gone);
		setToolbarClick(this);
	}

	/**
	 * Held as a field while the create call is queued; each submit replaces it.
	 */
	private Request<String> request;

	private void addRequest(String json) {
		request = NoHttp.createStringRequest(HttpServer.CreateBios(), RequestMethod.POST);
		// The app token goes in this header; PublishPicture sends the same header on every photo
		// upload.
		request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
		request.setDefineRequestBodyForJson(json);
		CallServer.getRequestInstance().add(this, 0, request, bioAddListener, true, true);
	}

	HttpListener<String> bioAddListener = new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			// Only a 200 counts as created; any other code is shown as an error using the body's
			// message field, or the default creation-failed text when the body has none.
			if (response.getHeaders().getResponseCode() == 200) {
				// A HEAD reply carries no body to parse.
				if (RequestMethod.HEAD != response.request().getRequestMethod()) {
					String jsonSTr = response.get();
					L.i(jsonSTr);
					handleBioAddData(jsonSTr);
				}
			} else {
				String jsonSTr = response.get();
				JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
				String msg = "创建失败";
				try {
					msg = jsonObject.optString("message", msg);
				} catch (Exception e) {

				}
				toastError(msg);
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
			if (response.getHeaders().getResponseCode() == 201) {

			}
		}
	};
	/**
	 * Server id of the created record; empty until a create reply arrives, and passed to the grid
	 * adapter on each rebuild.
	 */
	private String id = "";
	private ImageView imageView;

	/**
	 * More than one entry means at least one photo besides the placeholder. With photos the screen
	 * stays open until PublishPicture finishes; a reply without an id stops here and leaves the
	 * screen open. Without photos it posts EventBio and closes at once.
	 */
	private void handleBioAddData(String jsonStr) {
		if (paths_.size() > 1) {
			JSONObject jObject = JSON.j().baseparse(jsonStr);
			if (jObject.has("id")) {
				try {
					id = jObject.getString("id");
					uploadImage(id);
				} catch (JSONException e) {
				}
			}
		} else {
			EventBus.getDefault().post(new EventBio());
			finish();
		}
	}

	/**
	 * Reached only from handleBioAddData with more than one entry, so the check passes; the task
	 * gets the paths_ list object itself and runs on the shared thread pool.
	 */
	private void uploadImage(String id) {
		if (paths_.size() > 0) {
			PublishPicture picture = new PublishPicture(id, paths_);
			picture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void initData() {
		// On first run paths_ is empty, so the strip shows just the placeholder.
		setGridView();
	}

	@Override
	protected void clickListener(View view) {
		switch (view.getId()) {
		case R.id.rl_photo:
			// A full batch of three opens a preview of those photos instead of the picker;
			// mSelectPath is null before any pick and right after pickImage resets it.
			if (mSelectPath != null && mSelectPath.size() == 3) {
				Intent intent = new Intent(activity, PhotoPreviewActivity.class);
				intent.putExtra("photo_preview_paths", mSelectPath);
				startActivity(intent);
			} else {
				pickImage();
			}

			break;
		case R.id.imageView:
			pickImage();
			break;
		default:
			break;
		}
	}

	@Override
	public void leftImgClick() {
		finish();
	}

	@Override
	public void rightImgClick() {

	}

	@Override
	public void rightTextClick() {
		// The toolbar's text button submits the form.
		parseResult();
	}

	private void pickImage() {
		// The runtime check applies from Jelly Bean on; below it the picker opens directly.
		// Without the grant a rationale dialog is shown, and this call does not open the picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale),
						REQUEST_STORAGE_READ_ACCESS_PERMISSION);
			} else {
				mSelectPath = null;
				PhotoPicker.init(new UILImageLoader(activity), null);
				// Camera tile shown, GIFs hidden, a minSize filter of 2048, three grid columns,
				// multi-select of at most three, and no preselected paths since mSelectPath was
				// just cleared.
				PhotoSelectBuilder builder = PhotoPicker.load().showCamera(true)
						.filter(PhotoFilter.build().showGif(false).minSize(2048)).gridColumns(3).multi().maxPickSize(3)
						.selectedPaths(mSelectPath);
				builder.start(activity);
			}
		} else {
			mSelectPath = null;
			PhotoPicker.init(new UILImageLoader(activity), null);
			PhotoSelectBuilder builder = PhotoPicker.load().showCamera(true)
					.filter(PhotoFilter.build().showGif(false).minSize(2048)).gridColumns(3).multi().maxPickSize(3)
					.selectedPaths(mSelectPath);
			builder.start(activity);
		}
	}

	/**
	 * The system permission request happens only if the user presses OK; cancel just closes the
	 * dialog.
	 */
	protected void requestPermission(final String permission, String rationale, final int requestCode) {
		new AlertDialog.Builder(activity).setTitle(R.string.permission_dialog_title).setMessage(rationale)
				.setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
					}
				}).setNegativeButton(R.string.permission_dialog_cancel, null).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 201 is handled; the chosen paths come back under select_result.
		if (requestCode == 201) {
			if (resultCode == Activity.RESULT_OK) {
				mSelectPath = data.getStringArrayListExtra("select_result");
				for (int i = 0; i < mSelectPath.size(); i++) {
					String uri = mSelectPath.get(i);
					try {
						// Each picked image goes through revitionImageSize before its name is
						// added; a failure is only printed and the photo is still added.
						BitMapUtils.revitionImageSize(uri);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The placeholder is removed, new names are appended after earlier photos, then
				// setGridView restores it. E.g. [a, P] plus picks b and c becomes [a, b, c, P].
				paths_.remove(paths_.size() - 1);
				for (int i = 0; i < mSelectPath.size(); i++) {
					// Stores the picture name under path rather than the picker's own path; the
					// grid and PublishPicture read the file from there.
					String name = path + "/" + StringUtils.getPicName(mSelectPath.get(i));
					L.i(name);
					paths_.add(name);
				}
				setGridView();
			}
		}
	}

	private void beginCrop(Uri source) {
		// The square crop is written to a file named cropped in the cache directory.
		Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(activity);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			// On success the crop output is shown in imageView; result code 404 shows the crop
			// error's message instead.
			imageView.setImageURI(Crop.getOutput(result));
		} else if (resultCode == 404) {
			Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private AdapterPhotoGrid adapter = null;
	/**
	 * Photo paths shown in the strip, ending with the placeholder once setGridView has run;
	 * PublishPicture reads this same list.
	 */
	private ArrayList<String> paths_ = new ArrayList<String>();

	private void setGridView() {
		// the last entry is the "add photo" placeholder
		paths_.add(path + File.separator + "QUREX1BJQ19JQ09O12");

		// One row with one column per entry: items are 50 dp wide and the row gets 54 dp per
		// entry. E.g. two photos plus the placeholder at density 2.0 give size 3, a 324 px row and
		// 100 px columns.
		int size = paths_.size();
		int length = 50;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int gridviewWidth = (int) (size * (length + 4) * density);
		int itemWidth = (int) (length * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
		gridView.setLayoutParams(params);
		gridView.setColumnWidth(itemWidth);
		gridView.setHorizontalSpacing(5);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(size);
		// A new adapter is built on each call with the current id.
		adapter = new AdapterPhotoGrid(activity, id, paths_, true);
		gridView.setAdapter(adapter);
	}

	/**
	 * Sends each photo with its own PUT on a background thread, then posts EventBio and closes the
	 * screen on the main thread.
	 */
	public class PublishPicture extends AsyncTask<Void, Void, String> {
		private String bioId = "";
		/**
		 * The same list object as paths_, so it still ends with the placeholder.
		 */
		private ArrayList<String> paths;

		public PublishPicture(String id, ArrayList<String> paths_) {
			bioId = id;
			paths = paths_;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * This runs whether or not the uploads succeeded. A failed upload is told; the record is
		 * saved either way, so it always notifies listeners and closes the screen.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (!"OK".equals(result)) {
				toastError("图片上传失败");
			}
			EventBus.getDefault().post(new EventBio());
			AddBioActivity.this.finish();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays NO if any IOException occurs; the loop then ends and the remaining photos are
			// not sent.
			String rst = "NO";
			try {
				// The last entry is the add-photo placeholder, not a photo.
				for (int i = 0; i < paths.size() - 1; i++) {
					String boundary = "*****";
					// Reads paths_ directly; as it is the same list as paths, index i names the
					// same file.
					String imgPath = paths_.get(i).toString();
					String picName = StringUtils.getPicName(paths.get(i));
					// The target URL is built from the record id and the file's picture name.
					URL url = new URL(HttpServer.UploadBioImage(bioId, picName));
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("PUT");
					con.setRequestProperty("Connection", "Keep-Alive");
					String token = CamelApp.mInstance.token();
					con.setRequestProperty("X-Druid-Authentication", token);
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					DataOutputStream ds = null;
					FileInputStream fStream = null;
					InputStream is = null;
					try {
					ds = new DataOutputStream(con.getOutputStream());

					fStream = new FileInputStream(imgPath);
					// The file's raw bytes form the whole body, copied in 1 KB chunks.
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					while ((length = fStream.read(buffer)) != -1) {
						ds.write(buffer, 0, length);
					}
					fStream.close();
					ds.flush();
					// Reading the code completes the request and waits for the reply.
					int code = con.getResponseCode();
					String message = con.getResponseMessage();
					// Success codes are read from the input stream. Every other code is read from
					// the error stream.
					if (code >= 200 && code < 300) {
						is = con.getInputStream();
					} else {
						is = con.getErrorStream();
					}
					// The reply is read one byte per char and used only for the log line.
					StringBuffer b = new StringBuffer();
					int ch;
					if (is != null) {
						while ((ch = is.read()) != -1) {
							b.append((char) ch);
						}
					}
					ds.close();
					Log.i("OK", b.toString());
					} finally {
						// Runs even when a write or read throws, so streams are closed and the
						// connection dropped before the exception ends the loop.
						FileUtils.closeQuietly(fStream);
						FileUtils.closeQuietly(ds);
						FileUtils.closeQuietly(is);
						con.disconnect();
					}
				}
				// Reached only when every file was sent without an IOException; the reply codes do
				// not change the result.
				rst = "OK";
			} catch (IOException e) {

			}
			return rst;
		}
	}

}
