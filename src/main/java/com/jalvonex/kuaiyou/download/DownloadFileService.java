/*
 * Runs app downloads one at a time on a single-thread executor, driven by start intents whose
 * "flag" extra selects start, pause, delete or resume. Each submitted download is tracked by appId
 * in requestMap (its Future) and in map (its Flag, which the DownloadThread polls to stop), while
 * downloading marks that a task is running. Pausing or deleting sets the Flag, cancels the Future
 * and updates the database row. A thread that finishes or fails posts what 1 to mhandler, which
 * calls remove(appId) to clear the entries and start the next WAITING row from the database.
 * Status changes go out as SET_STATUS_ACTION broadcasts carrying status and appId.
 */
package com.jalvonex.kuaiyou.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadFileService extends Service{
	/**
	 * One worker thread, and new tasks are only submitted while downloading is false; other
	 * requests wait in the database as STATUS_WAITING.
	 */
	private ExecutorService limitedTaskExecutor = Executors.newFixedThreadPool(1); 
	/**
	 * appId to the Future of its submitted task; an entry here makes a second start or resume for
	 * that appId do nothing.
	 */
	private ConcurrentMap<String, Future<?>> requestMap = new ConcurrentHashMap<String, Future<?>>();
	/**
	 * appId to the Flag shared with its DownloadThread; a nonzero isPause makes the thread leave
	 * its read loop.
	 */
	private ConcurrentMap<String,Flag> map =  new ConcurrentHashMap<String, Flag>();
	private Map<String,Thread> threadmap = new HashMap<String, Thread>();
	/**
	 * True while a submitted task is running; it stops a second task from being submitted.
	 */
	private boolean downloading = false;
	private List<Downloads> list;
	private final String TAG = "DownloadFileService";
	private Flag flag = new Flag();
	private DatabaseOperator dbo = null;
	public DownloadFileService() {
		dbo = DatabaseOperator.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fileUrl = intent.getStringExtra("fileUrl");
		LogUtil.i(TAG,"下载任务文件保存路径："+fileUrl);
		String appId = intent.getStringExtra("appId");
		int operation = intent.getIntExtra("flag", Constants.OPERATION_START);
		if(operation == Constants.OPERATION_START){
			// A start is ignored when the appId already has a task or already has a database row.
			if(!requestMap.containsKey(appId) && dbo.isDownExsitByAppId(appId) == null){  
				String appName = intent.getStringExtra("appName");
				String packageName = intent.getStringExtra("packageName");
				String type = intent.getStringExtra("type");
				String imageUrl = intent.getStringExtra("imageUrl");
				String downloadCount = intent.getStringExtra("downloadCount");
				String hotResCategory = intent.getStringExtra("hotResCategory");
				int versionCode = intent.getIntExtra("versionCode", 0);
				// ifCanDown returns 1 only on a 2G/3G network with the Allow2G3GDL preference off;
				// the request is then dropped before any row is written.
				if(ifCanDown() == 1){
					Toast.makeText(this, "当前设置不允许非wifi状态下载",Toast.LENGTH_SHORT).show();
					return START_NOT_STICKY;
				}
				dbo.insertDown(fileUrl, packageName, appName, type, imageUrl, versionCode, appId,downloadCount,hotResCategory);
				sendBroadcastUpdateStatus(Constants.STATUS_WAITING, appId);
				// While another download runs, the new row stays WAITING and is picked up later by
				// remove(appId).
				if(!downloading){
					downloading = true;
					Flag flag = new Flag();
					map.put(appId, flag);
					Future<?> future = limitedTaskExecutor.submit(
							new DownloadThread(fileUrl, mhandler,appId,this,flag));
					requestMap.put(appId, future);
				}
			}
		}else if(operation == Constants.OPERATION_PAUSE){
			remove(appId,1);
		}else if(operation == Constants.OPERATION_DEL){
			remove(appId,2);
		}else if(operation == Constants.OPERATION_GONO){
			// Resume passes the stored size, length and path so DownloadThread can continue with a
			// Range request; with no stored row they stay 0, 0 and null and the thread fetches the
			// size itself.
			if(!requestMap.containsKey(appId)){
				if(ifCanDown() == 1){
					Toast.makeText(this, "当前设置不允许非wifi状态下载",Toast.LENGTH_SHORT).show();
					return START_NOT_STICKY;
				}
				int fileSize = 0;
				int downLength = 0;
				String filePath = null;
				Downloads down = dbo.isDownExsit(appId);
				if(down != null){
					fileSize = down.getFileSize();
					downLength = down.getDownLength();
					// An empty stored path falls back to the app name.
					if(Utils.isEmpty(down.getFilePath())){
						filePath = down.getAppName();
					}else{
						filePath = down.getFilePath();
					}
				}
				sendBroadcastUpdateStatus(Constants.STATUS_WAITING, appId);
				if(!downloading){
					downloading = true;
					Flag flag = new Flag();
					map.put(appId, flag);
					Future<?> future = limitedTaskExecutor.submit(
							new DownloadThread(fileUrl, filePath, appId, fileSize, downLength, mhandler,this,flag));
					requestMap.put(appId, future);
				}
				
				// The WAITING status lets remove(appId) pick this row up if it was not submitted
				// now.
				dbo.updateDownStatus(appId, Constants.STATUS_WAITING);
			}
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Stop signal shared between the service and one DownloadThread: 0 keeps it running, 1 means
	 * pause and 2 means delete, as set by remove(appId, flag).
	 */
	public class Flag{
		public int isPause = 0;
	}

	/**
	 * Clears the entries of a task that ended and, once no task is tracked, submits the first
	 * WAITING unfinished row from the database. Called by mhandler on what 1 and at the end of
	 * remove(appId, flag).
	 */
	private void remove(String appId) {
		// For example, deleting a WAITING row that was never submitted finds no map entry and
		// keeps downloading true for the running task.
		downloading = downloading && !map.containsKey(appId); // 只有正在下载的任务结束时才清除
		requestMap.remove(appId);
		map.remove(appId);
		if(map.isEmpty()){
			list = DatabaseOperator.getInstance(this).queryDownloads(Constants.QUERY_NOT_FINISHED);
			for(int i=0;i<list.size();i++){
				Downloads downs = list.get(i);
				if(!requestMap.containsKey(appId) && downs.getStatus() == Constants.STATUS_WAITING && !downloading){
					downloading = true;
					Flag flag = new Flag();
					Future<?> future = limitedTaskExecutor.submit(
							new DownloadThread(downs.getUrl(), downs.getFilePath(),downs.getAppId(), downs.getFileSize(), downs.getDownLength(), mhandler, this, flag));
					requestMap.put(downs.getAppId(), future);
					map.put(downs.getAppId(), flag);
					// Only the first WAITING row is submitted; later rows wait for the next
					// remove.
					break;
				}  
			}
		}
	}
	
	/**
     * @param appId
     * @param flag  为1时表示是暂停该线程；为2时表示是删除该线程
     */
    private void remove(String appId,int flag) {
    	// Clears downloading if this appId is the tracked task; the remove(appId) call at the end
    	// then finds map empty and may start the next waiting row.
    	downloading = downloading && !map.containsKey(appId);
    	Flag downloadFlag = map.get(appId);
    	if(downloadFlag != null){
    		// The DownloadThread sees a nonzero isPause at its next loop check, leaves the read
    		// loop and, being incomplete, ends without a finish status.
    		downloadFlag.isPause = flag;
    	}
    	Future<?> future = requestMap.get(appId);
    	if(future != null){
    		// cancel(true) also drops a task that is still queued and has not started.
    		future.cancel(true);
    	}
    	if(flag == 1){
    		dbo.updateDownStatus(appId, Constants.STATUS_PAUSE);
    		sendBroadcastUpdateStatus(Constants.STATUS_PAUSE, appId);
    	}else{
    		// Delete removes the partial file named in the row, then the row itself, and
    		// broadcasts STATUS_NONE.
    		Downloads down = dbo.isDownExsit(appId);
    		if(down != null && down.getFilePath() != null)
                {
                    File file = new File(down.getFilePath());
                    if(file.exists())
                            file.delete();
                }
    		dbo.deleteDown(appId);
    		sendBroadcastUpdateStatus(Constants.STATUS_NONE, appId);
    	}
    	remove(appId);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns 0 when Utils.getNetworkType gives 0, 1 when it gives 2 or 3 and Allow2G3GDL is
	 * false, and 2 otherwise; callers block only on 1.
	 */
	private int ifCanDown(){
		int allowType = Utils.getNetworkType(this);
		if(allowType == 0){
			return 0;
		}else if(allowType == 2 || allowType ==3){
			if(getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).getBoolean("Allow2G3GDL", false)){
				return 2;
			}else{
				return 1;
			}
		}else{
			return 2;
		}
	}
	
	/**
	 * Receives DownloadThread messages: what 1 when a thread ends by finishing or failing, and
	 * what 2 when setSaveFilePath finds no room.
	 */
	private final Handler mhandler = new Handler() { 
    	@Override 
        public void handleMessage(Message msg) { 
    		switch(msg.what){
    			case 1: { //线程终止
    				remove(msg.obj.toString());
    				break;
    			}
    			case 2: { //内存不足
    				Toast.makeText(DownloadFileService.this, "存储空间不足", Toast.LENGTH_SHORT).show();
    				break;
    			}
    			default:
    				break;
    		}
        } 
    };
	
	/**
	 * 更新下载状态
	 * @param status
	 * @param appId
	 */
	private void sendBroadcastUpdateStatus(int status,String appId){
        Intent intent = new Intent();
        intent.setAction(Constants.SET_STATUS_ACTION);
		intent.putExtra("status", status);
		intent.putExtra("appId", appId);
		sendBroadcast(intent);
	}
}
