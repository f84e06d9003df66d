/*
 * Fills a grid of fixed 60dp image cells, one for each string in the given list. When isAdd is
 * true, each string is a local file path and is shown directly through Universal Image Loader.
 * Otherwise each string is a file name under SDCardUtils.DOWNLOADPHOTO: any plain or ".nohttp"
 * copy already on disk is shown, and a LoaderImageTask is started for that position. Running tasks
 * sit in a static set; each task adds itself when it starts and removes itself when it finishes.
 */
package com.brivoro.cattle.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.brivoro.cattle.utils.loader.LoaderImageTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片的列表
 *
 */
public class AdapterPhotoGrid extends BaseAdapter {
	private Activity mContext;
	private LayoutInflater mInflater;
	private int selectIndex = -1;
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	String path = SDCardUtils.DOWNLOADPHOTO;

	//正在执行的图片加载任务
	public static Set<LoaderImageTask> taskCollection;
	// 实体类
	private ArrayList<String> beans;
	/**
	 * Fixed at construction and read on every getView call; true means the list holds full local
	 * paths rather than names under path.
	 */
	public boolean isAdd;
	// 窗口高度
	private int mScreenHeight;
	// 窗口宽度
	private int mScreenWidth;
	private String deviceId;

	public AdapterPhotoGrid(Activity context, String deviceId,ArrayList<String> beans,boolean isAdd) {
		this.mContext = context;
		this.deviceId = deviceId;
		this.beans = beans;
		this.isAdd =isAdd;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The static set is replaced on each construction, so a task started by an earlier adapter
		// removes itself from the new set, not the one it was added to.
		taskCollection = new HashSet<LoaderImageTask>();

		// Screen size is read once, at construction.
		Display display = context.getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		mScreenWidth = display.getWidth();
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		// Only freshly inflated cells are looked up and resized; recycled cells get their holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_photo_img, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);

			ViewGroup.LayoutParams para = holder.img.getLayoutParams();
			// Both sides are set to the same 60dp value, so every cell is square whatever the
			// layout file says.
			para.height = ScreenUtils.dp2px(mContext, 60.0F);
			para.width = ScreenUtils.dp2px(mContext, 60.0F);

			holder.img.setLayoutParams(para);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String id = beans.get(position);
		try {
			String imgPathNohttp;
			if(isAdd){
				imgPathNohttp = id;
				//本地图片
				String imgPath = "file://" + imgPathNohttp;
				ImageLoader.getInstance().displayImage(imgPath, holder.img);
			}else{
				String SchedulePath = path + "/" + id;
				//普通图片
				File bf = new File(SchedulePath);
				if(bf.exists()){
					//普通图片
					String imgPath = "file://" + SchedulePath;
					ImageLoader.getInstance().displayImage(imgPath, holder.img);
				}

				//图片不存在下载出来显示为no_http原图片占位
				imgPathNohttp = SchedulePath+".nohttp";
				// The ".nohttp" copy is requested after the plain file, for example
				// "a.jpg.nohttp". A download task is then started on every non-add bind, including
				// rebinds of recycled cells, with width 0.
				File file = new File(imgPathNohttp);
				if(file.exists()){
					//本地图片
					String imgPath = "file://" + imgPathNohttp;
					ImageLoader.getInstance().displayImage(imgPath, holder.img);
				}
				// 加载图片
				loadImage(deviceId,beans,mContext,0,position);
			}
		} catch (Exception e) {
		}
		// Any exception in the branch above is ignored, and the cell is returned with whatever
		// image it last showed.
		return convertView;
	}

	//加载指定位置的图片
	private void loadImage(String deviceId,ArrayList<String> dataList, Activity mContext, int w, int position) {
		final int p = position;
	    // The task gets the whole list, not a single name, and is given the position when
	    // executed, so it picks its own entry.
	    LoaderImageTask task = new LoaderImageTask(deviceId,dataList,mContext,w){
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(bitmap!=null) {
					//根据获取到的Bitmap大小按宽度比例计算高度
					double rita = bitmap.getWidth()/(w*1.0);
					// The height keeps the bitmap's aspect ratio for width w; for example, a
					// 200x100 bitmap with w = 100 gives ratio 2 and h = 50.
					int h = (int) (bitmap.getHeight()/rita);
				}
				// Runs whether or not a bitmap came back, so failed tasks also leave the set.
				taskCollection.remove(this);
			}
		};
		// Added before execute, so the task is in the set for its whole run.
		taskCollection.add(task);
		task.execute(p);

	}


	/**
	 * Caches the cell's ImageView so recycled views skip findViewById.
	 */
	private static class ViewHolder {
		private ImageView img;
	}
}
