/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the launching intent, with a
 * "current/total" page label and a button that saves the shown image to the device's media store.
 * onCreate reads the extras, then initView wires the header, reload area and save button. initData
 * hands the list to refreshView, which installs the inner pager adapter and jumps to the requested
 * start page. The adapter loads each page through Universal Image Loader and tracks the centred
 * zoomable view, while onPageSelected keeps the 1-based pagerPosition that savePictoC uses to pick
 * the URL to download.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.MitoGroupBean;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.widget.GalleryArticleViewPager;
import com.jalvonex.kuaiyou.widget.TouchArticleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ArticleMitoDetailActivity extends BaseActivity implements View.OnTouchListener,GestureDetector.OnGestureListener {

	/**
	 * After initData runs this is the same list object as screenimages; the adapter and savePictoC
	 * both index into it.
	 */
	public ArrayList<String> picUrls=new ArrayList<String>();
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private static String TAG="ArticleMitoDetailActivity";//log

    private LayoutInflater mInflater;
    private  RelativeLayout mitodetailhead;
    private View loading;
	private View reload;

	private ImageView nodataornonet;
	private Button dlbtn;
	private GalleryArticleViewPager viewpager;
    /**
     * Static field, reassigned with a new adapter on each refreshView call.
     */
    public static ImagePagerAdapter pageAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
	private MitoGroupBean mgb = new MitoGroupBean();
	DisplayImageOptions options;

	/**
	 * 1-based index of the shown page, set by onPageSelected; savePictoC reads picUrls at
	 * pagerPosition - 1.
	 */
	private int pagerPosition=1;
	private String groupid;
	private TextView page_textview;
	private int currentID=0;
	private int viewpagercounts=0;
	private int newComments=1;
	private boolean onSingleTap=false;
	private int Current=0;
	private ArrayList<String> screenimages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.news_mitodetail);
	    this.mInflater = LayoutInflater.from(this);
	    this.groupid=this.getIntent().getStringExtra("groupid");
	    // Zero-based page to open first, 0 when the extra is absent; refreshView passes it to
	    // setCurrentItem.
	    this.Current=this.getIntent().getIntExtra("type",0);
	    // The image URL list must be present, because initData calls size() on it.
	    this.screenimages=this.getIntent().getStringArrayListExtra("picurls");
	    this.initView();
	    this.initData();
	    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	    // Display options use the no-data drawable for empty URIs and failures and a placeholder
	    // while loading, and they decode to RGB_565, which uses 2 bytes per pixel instead of 4.
	    options = new DisplayImageOptions.Builder()
	                .showImageForEmptyUri(R.drawable.req_net_no_data)
	                .showImageOnLoading(R.drawable.kuaiyou)
	                .showImageOnFail(R.drawable.req_net_no_data)
	                .bitmapConfig(Bitmap.Config.RGB_565)
	                .build();
	}

	private void initView() {
		 this.mitodetailhead=(RelativeLayout)this.findViewById(R.id.mitodetailhead);
		 // Alpha 205 of 255 gives a mostly opaque black header bar.
		 this.mitodetailhead.setBackgroundColor(Color.argb(205, 0, 0, 0));
		 // For any group id other than "0000" the header is raised above the pager so it stays
		 // visible over the images; groupid must be non-null here.
		 if(!this.groupid.equals("0000"))
		 {
		    this.mitodetailhead.bringToFront();
		 }
		 this.page_textview = (TextView) this.findViewById(R.id.page_textview);
		 this.loading=this.findViewById(R.id.loading);
		 this.reload=this.findViewById(R.id.reload);
		 // Reload only swaps the outer placeholder back to the spinner and starts no new request.
		 this.reload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArticleMitoDetailActivity.this.reload.setVisibility(View.GONE);
					ArticleMitoDetailActivity.this.loading.setVisibility(View.VISIBLE);
				}
			});
		 this.nodataornonet=(ImageView)reload.findViewById(R.id.nodataornonet);
		 this.dlbtn=(Button)this.findViewById(R.id.dlbtn);
		 this.dlbtn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				//保存到手机图库
				Toast.makeText(ArticleMitoDetailActivity.this, "图片已保存到手机图库", Toast.LENGTH_SHORT).show();
				// savePictoC does blocking network I/O, so it runs on a worker thread; the toast
				// appears before the save starts, and the thread first waits one second.
				new Thread(new Runnable(){
					public   void   run(){
		                 try   {
		                         Thread.sleep(1000);
		                 }   catch   (InterruptedException   e)   {
		                         e.printStackTrace();
		                 }
		                 //下载当前图片并存入媒体库
		                 savePictoC();
		         }
		        }).start();

			}
		});
		 this.viewpager = (GalleryArticleViewPager) findViewById(R.id.viewPager);
	}

	private void initData() {
		// No copy is made, so picUrls and screenimages point to the same list.
		this.picUrls=this.screenimages;
		this.refreshView(String.valueOf(picUrls.size()));
		loading.setVisibility(View.GONE);
	}
	public void refreshView(String totalcount) {
	    // The label starts at page 1; onPageSelected rewrites it whenever the pager reports a new
	    // selection.
	    this.page_textview.setText("1/" + totalcount);
	    // Keeps up to three pages on each side of the current one alive, so nearby images are not
	    // rebuilt on every swipe.
	    viewpager.setOffscreenPageLimit(3);
	    viewpager.setOnPageChangeListener(mOnPageChangeListener);
	    viewpager.setOnTouchListener(this);
	    this.pageAdapter = new ImagePagerAdapter(this.picUrls);
	    viewpager.setAdapter(pageAdapter);
	    viewpager.setCurrentItem(Current);

	}
	
    public void savePictoC(){
        byte[] data = null;
        try {
        	// pagerPosition is 1-based, so with the third page selected (position 2) pagerPosition
        	// is 3 and this reads picUrls.get(2).
        	String picurl=this.picUrls.get(this.pagerPosition-1);
        	URL  mapurl  =  new  URL(picurl);
            InputStream inStream= mapurl.openStream();
            // The whole response is read into memory before decoding.
            data = readInputStream(inStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure above leaves data null, so the method returns without touching the media
        // store.
        if (data == null)
        {
                return;
        }
        
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Inserts the decoded bitmap into the device's image collection with a fixed title and
        // description; the bitmap is recycled only after the insert has used it.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "KuaiGame", "下载");
        if (bitmap != null)
        {
                bitmap.recycle();
        }
    }

	
    /**
     * Copies the stream into a byte array in 4 KB chunks until read returns -1, then closes both
     * streams; an I/O error propagates to the caller, which savePictoC catches.
     */
    public static byte[] readInputStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[4 * 1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
			Log.i(TAG + "/mOnPageChangeListener" + "/onPageScrollStateChanged",
					state + "");
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			Log.i(TAG + "/mOnPageChangeListener" + "/onPageScrolled", position
					+ "/" + positionOffsetPixels);
		}

		// position is zero-based, and storing position + 1 gives the 1-based form that savePictoC
		// and the label expect; for example, position 0 shows "1/N".
		public void onPageSelected(int position) {
			ArticleMitoDetailActivity.this.pagerPosition=position + 1;
			ArticleMitoDetailActivity.this.page_textview.setText(position + 1 + "/"
					+ ArticleMitoDetailActivity.this.screenimages.size());
	    }
	};
	
	/**
	 * Builds one page per URL in mResources, each an inflated layout with a zoomable image, a page
	 * number and its own loading and reload placeholders.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		protected ArrayList<String> mResources;
		/**
		 * -1 matches no real position, so the first setPrimaryItem call always records a current
		 * view.
		 */
		protected int mCurrentPosition = -1;

		public ImagePagerAdapter(ArrayList<String> images) {
			mResources = images;
			inflater = getLayoutInflater();
		}

		/**
		 * Runs on every pager update, but only when the primary page changes. It then resets the
		 * zoom of the previously centred image and stores the new page's TouchArticleImageView as
		 * the container's mCurrentView, so the container must be a GalleryArticleViewPager.
		 */
		@SuppressLint("NewApi")
        public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			if (mCurrentPosition != position) {
				GalleryArticleViewPager galleryContainer = (GalleryArticleViewPager) container;
				if (galleryContainer.mCurrentView != null) {
					galleryContainer.mCurrentView.resetScale();
				}
				mCurrentPosition = position;
				galleryContainer.mCurrentView = (TouchArticleImageView) ((View) object)
						.findViewById(R.id.image);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The layout is inflated with attachToRoot false and added explicitly below, so the
			// returned layout is both the child view and the key that isViewFromObject matches.
			View imageLayout = inflater.inflate(R.layout.item_pager_article_image,
					view, false);
			TouchArticleImageView imageView = (TouchArticleImageView) imageLayout
					.findViewById(R.id.image);
			final TextView tv = (TextView) imageLayout.findViewById(R.id.text);
			tv.setText("" + (position + 1));
			// Gives the image view this activity and the group id; destroyItem clears both with
			// nulls.
			imageView.setActivity(ArticleMitoDetailActivity.this, groupid);
			final View loadingitem=imageLayout.findViewById(R.id.loading);
			final View reloaditem=imageLayout.findViewById(R.id.reload);
			final ImageView nodornon=(ImageView)reloaditem.findViewById(R.id.nodataornonet);
			// An empty click handler makes the per-page reload area take taps without retrying the
			// load.
			reloaditem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
	    	String picurl=mResources.get(position);        
	    	Log.i(TAG,"picurl==="+picurl);
	    	// Loads asynchronously, and the listener toggles this page's own placeholders: the
	    	// spinner shows on start, the no-data image and reload area show on failure, and the
	    	// spinner hides on success.
	    	imageLoader.displayImage(mResources.get(position), imageView, options, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					  loadingitem.setVisibility(View.VISIBLE);

				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					 loadingitem.setVisibility(View.GONE);
					 nodornon.setImageResource(R.drawable.req_net_no_data);
					 reloaditem.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(loadingitem.getVisibility()==View.VISIBLE)
					{
						 loadingitem.setVisibility(View.GONE);
					}
					loadingitem.setVisibility(View.GONE);
				}
			});

			// Index 0 places the new page first among the container's children.
			view.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			TouchArticleImageView iv = ((TouchArticleImageView) ((View) view)
					.findViewById(R.id.image));
			// Clears the references set in instantiateItem before the page view is removed.
			iv.setActivity(null, null);
			collection.removeView((View) view);
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			// Also records the count in viewpagercounts each time the pager asks for it.
			ArticleMitoDetailActivity.this.viewpagercounts=mResources.size();
			return mResources.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state to restore.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
	/**
	 * Toggles onSingleTap and closes the gallery; returning true reports the tap as handled.
	 */
	public boolean onSingleTapUpView(MotionEvent e) {
		    this.onSingleTap=!this.onSingleTap;
			finish();
		    return true;
	    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
    
}
