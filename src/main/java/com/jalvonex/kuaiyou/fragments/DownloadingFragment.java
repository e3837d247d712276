/*
 * Shows the download tasks that are not finished in a list, and lets the user resume, pause or
 * delete them. onResume loads the tasks from the database into one list that the fragment and
 * ListItemAdapter share, then creates an UpdateReceiver, whose constructor registers it; onPause
 * unregisters it. Broadcasts from the download side change entries in that shared list and redraw
 * only the rows on screen, reaching the child views directly. User actions never change a task's
 * status here: they pass the task's appId, URL and an operation code to
 * AppContext.operateDownload, and statuses change only when a status broadcast arrives.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.animation.ViewExpandAnimation;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.selfViews.CircleProgress;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list, adapter and receiver are rebuilt on every resume, so any state they hold lasts for one
 * resumed period only.
 */
public class DownloadingFragment extends Fragment {
    
    private static final String TAG = "DownloadingFragment";
    /**
     * The same object the adapter holds, so adding or removing here changes what the adapter shows
     * and what setTotalDownNum counts.
     */
    private List<Downloads> list;
    /**
     * Created in onResume and unregistered in onPause; each resume makes a new one, so only one is
     * registered at a time.
     */
    private UpdateReceiver myReceiver;
    private ListItemAdapter adapter;
    private DatabaseOperator dutil;
    private AppContext application;
    private Activity activity;
    private ListView listView;
	/**
	 * Holds the appId of the task whose progress was last applied in updateProgress.
	 */
	private String appId;
	private Button totalDownload;
	private Button totalPause;
	private TextView totalDownloading;
	private int ANIM_VIEWPAGER_DELAY = 1000;
	private Handler handler = new Handler();
	private int mWidth;
	/**
	 * With mWidth, gives the exact width used to measure a row's hidden operations panel in
	 * getView.
	 */
	private float mDensity;
	CircleProgress circleProgress;
	
	public static DownloadingFragment newInstance(){
		return new DownloadingFragment();
	}
	
	
	
    /**
     * Runs before onCreateView and onResume, which both need the activity, the application and the
     * screen metrics set here.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
        application = (AppContext) activity.getApplicationContext();        
        dutil = DatabaseOperator.getInstance(activity);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mDensity = dm.density;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_downloading, container, false);
		listView = (ListView) view.findViewById(R.id.downloading_list);
		totalDownloading = (TextView)view.findViewById(R.id.total_downloading);
		totalPause = (Button)view.findViewById(R.id.total_pause);
		totalDownload = (Button)view.findViewById(R.id.total_download);
		// Resume all: any task that is failed, paused or waiting is sent the go operation;
		// downloading and other states are left alone.
		totalDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(Downloads app : list){
					if(app.getStatus() == Constants.STATUS_FAIL){
						downloads(app);
					}else if(app.getStatus() == Constants.STATUS_PAUSE){
						downloads(app);
					}else if(app.getStatus() == Constants.STATUS_WAITING){
						downloads(app);				
					}
				}
			}
		});
		
		// Pause all: waiting tasks are paused first, then downloading ones. The refresh after each
		// call redraws rows, but the list's statuses change only when onReceive handles a later
		// status broadcast.
		totalPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(Downloads app : list){
					if(app.getStatus() == Constants.STATUS_WAITING){
						pause(app);
						adapter.notifyDataSetChanged();
					}
				}
				for(Downloads app : list){
					if(app.getStatus() == Constants.STATUS_DOWNLOADING){
						pause(app);	
					    adapter.notifyDataSetChanged();		
					}
				}
			}
		});		
		return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Reloads from the database on each resume, so changes made while paused appear, and a new
     * adapter drops the views it had cached.
     */
    @Override  
    public void onResume(){
        super.onResume();
        list = DatabaseOperator.getInstance(activity).queryDownloads(Constants.QUERY_NOT_FINISHED);
        setTotalDownNum();
        adapter = new ListItemAdapter(activity,list);
        listView.setAdapter(adapter);
        // The constructor registers the receiver, so broadcasts start only after the list and
        // adapter exist for it to update.
        myReceiver = new UpdateReceiver();
    }

    @Override
    public void onPause(){
    	super.onPause();
        // Matches the registration made when onResume built myReceiver.
        activity.unregisterReceiver(myReceiver);
    }
    
    /**
     * Binds each Downloads entry to a row with its title, sizes, speed, progress, icon and buttons
     * that follow its status.
     */
    public class ListItemAdapter extends BaseAdapter {
    	/**
    	 * Caches the row view built for each position and reuses it the next time that same
    	 * position is drawn; convertView is not used.
    	 */
    	private Map<Integer,View> viewMap = new HashMap<Integer,View>();
    	/**
    	 * Shows the app logo while an icon loads, when its URL is empty and when loading fails,
    	 * with corners rounded by a radius of 20.
    	 */
    	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
    	.showImageForEmptyUri(R.drawable.kuaiyou)
    	.showImageOnLoading(R.drawable.kuaiyou)
    	.showImageOnFail(R.drawable.kuaiyou)
    	.displayer(new RoundedBitmapDisplayer(20)).build();
    	
    	private List<Downloads> list = new ArrayList<Downloads>();

        private LayoutInflater mInflater;
        ImageLoader imageLoader = ImageLoader.getInstance();

        public ListItemAdapter(Context context, List<Downloads> downloads) {
            mInflater = LayoutInflater .from(context);
            // Keeps the caller's list itself instead of the empty ArrayList above, so changes the
            // fragment makes are seen here.
            this.list = downloads;
        }


        public int getCount() { return list.size(); }

        public Object getItem(int position) { return list.get(position); }

        public long getItemId(int position) { return position; }

        /**
         * Each call binds every listener again and hides the operations panel again, so a row that
         * is drawn again comes back collapsed.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View contentView = viewMap.get(position);
            final ViewHolder viewHolder; 
            // A cached view with no holder tag is replaced by a newly inflated row.
            if((contentView != null)&&(contentView.getTag() != null)){
            	viewHolder = (ViewHolder)contentView.getTag();
            	
            }else{
            	viewHolder = new ViewHolder();
                contentView = mInflater.inflate( R.layout.downloading_list_item, null);  
                viewHolder.detail = (RelativeLayout) contentView.findViewById(R.id.detail);
                viewHolder.operations = (RelativeLayout) contentView .findViewById(R.id.operations);                
                viewHolder.icon = (RecyclingImageView) contentView .findViewById(R.id.itemIcon);                
                viewHolder.itemTitle = (TextView) contentView .findViewById(R.id.itemTitle);                
                viewHolder.size = (TextView) contentView.findViewById(R.id.size);                
                viewHolder.speed = (TextView) contentView.findViewById(R.id.speed);                
                viewHolder.progress = (ProgressBar) contentView .findViewById(R.id.progress);                
                viewHolder.operate = (Button) contentView .findViewById(R.id.operate);                
                viewHolder.operateing =  contentView.findViewById(R.id.operateing);
        		viewHolder.del = (Button)contentView.findViewById(R.id.del);
        		viewHolder.gameDetail = (Button)contentView.findViewById(R.id.content);
                
                contentView.setTag(viewHolder);
                            	
            }
            final Downloads app = list.get(position);
            viewMap.put(position, contentView);
            viewHolder.itemTitle.setText(app.getAppName());
            // Shows downloaded/total, each formatted by Utils.getSizeInUnit.
            viewHolder.size.setText(getInUnit(app.getDownLength())+ "/"+ getInUnit(app.getFileSize()));
            viewHolder.speed.setText(getInUnit(app.getSpeed())+"/s");
            final RelativeLayout operations = viewHolder.operations;
            // Measure the operations panel and hide it below the item until it is expanded
            int deviceWidth = (int)(mWidth - 10 * mDensity);
    		int widthSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY);
    		operations.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) operations.getLayoutParams();
    		layoutParams.bottomMargin = -operations.getMeasuredHeight();
    		operations.setVisibility(View.GONE);
    		// Tapping the row's detail area runs ViewExpandAnimation on this row's own operations
    		// panel, captured when the row was bound.
    		viewHolder.detail.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				ViewExpandAnimation expandAnimation = new ViewExpandAnimation(operations);
    				operations.startAnimation(expandAnimation);
    			}
    		});
    		
    		// Opens a confirmation dialog with the warm_prompt layout; only OK removes the task,
    		// and cancel just closes the dialog.
    		viewHolder.del.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				final AlertDialog dlg = new AlertDialog.Builder(activity).create();
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.warm_prompt);
					TextView text = (TextView)window.findViewById(R.id.qureydel);
					text.setText("你确定不下载了吗？");
					Button btnOk = (Button) window.findViewById(R.id.btn_ok);
					btnOk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Deletes any partial file, then asks the application to drop the
							// task.
							del(app);
							// The adapter's list is the same object as the fragment's list
							// (onResume passes it in), so this removal also changes the count
							// shown by setTotalDownNum. The task is removed by itself, as rows
							// may have moved since the dialog opened.
							list.remove(app);							
							adapter.notifyDataSetChanged();
						    setTotalDownNum();
							LogUtil.i(TAG, "删除下载任务成功"+app.getPackageName());
							dlg.dismiss();
						}
					});
					Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dlg.cancel();
						}
					});
    			}
    		});
    		
    		viewHolder.gameDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The detail screen gets the task's appId under the "appid" key.
					intent.putExtra("appid",app.getAppId());
       				intent.setClass(activity,HomeGameDetailActivity.class);
       				activity.startActivity(intent);
				}
			});
            
            // Downloading and waiting tasks show the status view with a text label; every other
            // status shows the operate button, whose look setByStatus sets.
            if(app.getStatus() == Constants.STATUS_DOWNLOADING){
            	viewHolder.operate.setVisibility(View.INVISIBLE);
            	viewHolder.operateing.setVisibility(View.VISIBLE);
            	Button button = (Button)viewHolder.operateing.findViewById(R.id.statusbutton);
            	button.setText("下载中");
            }
            else if (app.getStatus() == Constants.STATUS_WAITING){
            	viewHolder.operate.setVisibility(View.INVISIBLE);
            	viewHolder.operateing.setVisibility(View.VISIBLE);
            	Button button = (Button)viewHolder.operateing.findViewById(R.id.statusbutton);
            	button.setText("等待中");     
            }
            else{
            	viewHolder.operate.setVisibility(View.VISIBLE);
            	viewHolder.operateing.setVisibility(View.INVISIBLE);
            	application.setByStatus(app.getStatus(), viewHolder.operate);
            }
            
            // Downloading or waiting means pause, paused or failed means resume, and any other
            // status does nothing.
            viewHolder.operate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                	
                	switch (app.getStatus()) {
                	case Constants.STATUS_DOWNLOADING:
                		pause(app);
                		break;
                	case Constants.STATUS_WAITING:
                		pause(app);
                	    break;
                	case Constants.STATUS_PAUSE:
                        downloads(app);
                	    break;
                	case Constants.STATUS_FAIL:
                        downloads(app);
                	    break;  
                	}
                }
            });
            
            // The status view takes the same actions as the operate button, so a tap works
            // whichever of the two is showing.
            viewHolder.operateing.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                	
                	switch (app.getStatus()) {
                	case Constants.STATUS_DOWNLOADING:
                		pause(app);
                		break;
                	case Constants.STATUS_WAITING:
                		pause(app);
                	    break;
                	case Constants.STATUS_PAUSE:
                        downloads(app);
                	    break;
                	case Constants.STATUS_FAIL:
                        downloads(app);
                	    break;  
                	}
                }
            });
            
            // Example: 512 of 2048 bytes gives f = 0.25 and progress 25; a file size of 0 shows 0
            // rather than the cast of a division by zero.
            float f = (float)app.getDownLength() / (float)app.getFileSize();
            viewHolder.progress.setProgress(app.getFileSize() == 0 ? 0 : (int) (100 * f));
            imageLoader.displayImage(app.getImageUrl(), viewHolder.icon,
					defaultOptions);
            return contentView;
        }

        class ViewHolder {
			RelativeLayout detail;
        	RelativeLayout operations;
            TextView itemTitle;
            TextView size;
            TextView speed;
            ProgressBar progress;
            Button operate;
            Button del;
            Button gameDetail;
            View operateing;
            RecyclingImageView icon;            
        }
    }
    
    /**
     * Fills the string resource with the task count and colours part of it red.
     */
    private void setTotalDownNum(){
    	SpannableString ss = new SpannableString(getString(R.string.total_downloading, list.size()));
    	ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
    	// The red span runs from index 1 up to end: with 7 tasks it covers indices 1–2, and with
    	// 10 or more tasks it covers indices 1–3.
    	int end = list.size() >= 10 ? 4 : 3; 
    	ss.setSpan(colorSpan, 1, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	totalDownloading.setText(ss);
    }
    
    
    /**
     * Applies download broadcasts to the shared list, matching a task by the intent's "appId"
     * extra. Only the first match is changed.
     */
    class UpdateReceiver extends BroadcastReceiver {

        /**
         * Registers itself while it is being built, so the fragment's activity must already be
         * set.
         */
        public UpdateReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.UPDATE_PROGRESS_ACTION);
            intentFilter.addAction(Constants.SET_FIELSIZE_ACTION);
            intentFilter.addAction(Constants.SET_STATUS_ACTION);
            intentFilter.addAction(Constants.ADD_TASK_ACTION);
            activity.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the new file size on the entry and, if its row is showing, rewrites that
            // row's size text.
            if (Constants.SET_FIELSIZE_ACTION.equals(intent.getAction())) {
                for (int i = 0, len = list.size(); i < len; i++) {
                    Downloads app = list.get(i);
                    if (app.getAppId().equals(intent.getStringExtra("appId"))) {
                        updateFileSize(intent, app, i);
                        break;
                    }
                }
            }

            if (Constants.SET_STATUS_ACTION.equals(intent.getAction())) {
                for (int i = 0, len = list.size(); i < len; i++) {
                	Downloads app = list.get(i);
                    // A status extra that is missing reads as STATUS_NONE, which updateStatus then
                    // treats like any other status that is not downloading or waiting.
                    int status = intent.getIntExtra("status", Constants.STATUS_NONE);
                    if (app.getAppId().equals(intent.getStringExtra("appId"))) {
                    	// A finished task leaves this list: the entry is removed and the list and
                    	// count are redrawn instead of the row being restyled.
                    	if(Constants.STATUS_FINISH == status){
                    		list.remove(i);
                    		adapter.notifyDataSetChanged();
                    		setTotalDownNum();
                    		break;
                    	}
                  Log.i("DownloadingFragment/onReceive==>for：",i+"");
                        updateStatus(app, i, status);
                        break;
                    }
                }
            }
            
            // The new task is read back from the database by appId and appended only if a row
            // exists for it.
            if(Constants.ADD_TASK_ACTION.equals(intent.getAction())){
            	Downloads down = dutil.isDownExsit(intent.getStringExtra("appId"));
            	if(down != null){
            		list.add(down);
            		adapter.notifyDataSetChanged();
            	}
            }
            
            // Progress updates change only the matched entry, and the screen only if its row is
            // visible.
            if (Constants.UPDATE_PROGRESS_ACTION.equals(intent.getAction())) {
                for (int i = 0, len = list.size(); i < len; i++) {
                    Downloads app = list.get(i);
                    if (app.getAppId().equals(intent.getStringExtra("appId"))) {
                        updateProgress(intent, app, i);
                        break;
                    }
                }
            }
        }

        private void updateFileSize(Intent intent, Downloads app, int i) {
            app.setFileSize(intent.getIntExtra("fileSize", 0));
            if (isItemVisible(i)) {
                TextView size = (TextView) getItemView(i).findViewById(R.id.size);
                // Shows only the total size; the next progress update or a new binding writes
                // downloaded/total again.
                size.setText(getInUnit(app.getFileSize()));
            }
        }

        /**
         * Sets the new status on the entry, then restyles the visible row with the same rules as
         * getView so the two stay consistent.
         */
        private void updateStatus(Downloads app, int i, int status) {
          Log.i("DownloadingFragment/updateStatus：",i+"");
          app.setStatus(status);
          if (isItemVisible(i)) {
                        View view =  getItemView(i);
                         Button operate = (Button) view.findViewById(R.id.operate);
                         View operateing = view.findViewById(R.id.operateing);
                         if(status == Constants.STATUS_DOWNLOADING){
                         	operate.setVisibility(View.INVISIBLE);
                         	operateing.setVisibility(View.VISIBLE);
                         	Button button = (Button)operateing.findViewById(R.id.statusbutton);
                         	button.setText("下载中");
                         }
                         else if (status == Constants.STATUS_WAITING){
                         	operate.setVisibility(View.INVISIBLE);
                         	operateing.setVisibility(View.VISIBLE);
                         	Button button = (Button)operateing.findViewById(R.id.statusbutton);
                         	button.setText("等待中");     
                         }
                         else{
                         	operate.setVisibility(View.VISIBLE);
                         	operateing.setVisibility(View.INVISIBLE);
                         	application.setByStatus(status, operate);
                         }
          }
          }

        /**
         * Missing extras read as 0 for both the downloaded length and the speed.
         */
        private void updateProgress(Intent intent, Downloads app, int i) {
            int downlen = intent.getIntExtra("downloadLength", 0);
            int speed = intent.getIntExtra("speed", 0);
            app.setSpeed(speed);
            app.setDownLength(downlen);
            appId = app.getAppId();
            if (isItemVisible(i)) {
                View view = getItemView(i);
                TextView size = (TextView) view.findViewById(R.id.size);
                size.setText(getInUnit(app.getDownLength()) + "/" + getInUnit(app.getFileSize()));
                TextView speed1 = (TextView) view.findViewById(R.id.speed);
                speed1.setText(getInUnit(app.getSpeed()) + "/s");
                // Same percentage as in getView: 300 of 1200 bytes gives 25. The bar also shows 0
                // when the size is 0.
                float f = (float) app.getDownLength() / (float) app.getFileSize();
                int progress = (int) (100 * f);
                LogUtil.w(TAG, progress+ "/" + f + "/ "+i);
                ProgressBar mProgressbar = (ProgressBar) view.findViewById(R.id.progress);
                mProgressbar.setProgress(app.getFileSize() == 0 ? 0 : progress);
                View operateing = view.findViewById(R.id.operateing);
                circleProgress =(CircleProgress)operateing.findViewById(R.id.downprogress);
                circleProgress.setMainProgress(progress);
            }
        }
     
        /**
         * Adds the header count to turn a list index into an adapter position and checks it
         * against the visible range.
         */
        private boolean isItemVisible(int i) {
            return i + listView.getHeaderViewsCount() >= listView.getFirstVisiblePosition() && i + listView.getHeaderViewsCount() <= listView.getLastVisiblePosition();
        }

        /**
         * Child index is the adapter position minus the first visible position, for example item 5
         * with no headers and first visible 3 gives child 2. Call only after isItemVisible returns
         * true.
         */
        private View getItemView(int i) {
            return listView.getChildAt(i + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        }
    }
    /**
     * Formatting for sizes and speeds; the int values passed in widen to float.
     */
    private String getInUnit(final float num) {
    	return Utils.getSizeInUnit(num);
    }
    
    private void pause(final Downloads app){
    	application.operateDownload(app.getAppId(), app.getUrl(), Constants.OPERATION_PAUSE);
    }
    /**
     * The file is deleted only when a path is recorded; the application is asked to delete the
     * task in either case.
     */
    private void del(final Downloads app){
    	if(app.getFilePath() != null){
    		File file = new File(app.getFilePath());
    		file.delete();
    	}
    	application.operateDownload(app.getAppId(), app.getUrl(), Constants.OPERATION_DEL);
    }
    /**
     * Used both to resume a paused task and to retry a failed or waiting one; they all send the
     * same go operation.
     */
    private void downloads(final Downloads app){
    	application.operateDownload(app.getAppId(), app.getUrl(), Constants.OPERATION_GONO);
    }
    
}
