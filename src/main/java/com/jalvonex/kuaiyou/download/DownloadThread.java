/*
 * Downloads one file over HTTP into a RandomAccessFile, resuming from a stored byte offset with a
 * Range header. A fresh task (fileSize 0) first asks the server for the length, picks a storage
 * folder with room, preallocates the file and broadcasts the size; a resumed task reuses the
 * stored path or rebuilds it under a kuaiyou folder. The read loop writes each chunk, saves
 * progress to the database and stops at end of stream or when the shared DownloadFileService.Flag
 * is set, while a timer broadcasts progress and speed every second. On finish or failure it
 * records the status, broadcasts it and posts what 1 to the service handler so the next queued
 * download can start.
 */
package com.jalvonex.kuaiyou.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class DownloadThread extends Thread {

	private String urlStr;

	private static final String TAG = "DownloadThread";

	private int fileSize;

	/**
	 * Each read writes and records at most 10240 bytes.
	 */
	private static final int BUFFER_SIZE = 10240;

	private RandomAccessFile accessFile;

	/**
	 * Bytes already in the file, used as the seek offset and Range start, and sent by the timer as
	 * progress.
	 */
	private int downloadLength;

	private File saveFile;

	private Handler mHandler;

	private Context context;

	private String appId;

	private DownloadFileService.Flag flag;

	private DatabaseOperator databaseUtil;

	private Boolean isFinished = false;

	private String filePath;
	
	/**
	 * Created in run and cancelled in finally, so no progress broadcast follows the end of the
	 * task.
	 */
	Timer timer;
	
	/**
	 * The timer sends this as speed and then resets it, so with one-second ticks it is bytes per
	 * second.
	 */
	private int countBuffer; //用来计算下载的速度

	public DownloadThread(String urlStr, Handler handler, String appId,
			Context context, DownloadFileService.Flag flag) {
		super();
		this.urlStr = urlStr;
		this.mHandler = handler;
		this.context = context;
		this.flag = flag;
		this.appId = appId;
	}

	/**
	 * Resume constructor: filePath, fileSize and downLength come from the stored download row.
	 */
	public DownloadThread(String urlStr, String filePath, String appId,
			int fileSize, int downLength, Handler handler, Context context,
			DownloadFileService.Flag flag) {
		super();
		this.urlStr = urlStr;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.downloadLength = downLength;
		this.context = context;
		this.mHandler = handler;
		this.flag = flag;
		this.appId = appId;
	}

	@Override
	public void run() {
		timer = new Timer();
		// Runs on the Timer's own thread, reading downloadLength and countBuffer as the read loop
		// changes them.
		final TimerTask task = new TimerTask(){ //用来定时让主线程画速度

			@Override
			public void run() {
				sendBroadcastUpdateProgress(downloadLength, countBuffer, appId);
				countBuffer = 0; //1秒画一次速度，同时countBuffer清零
			}};
		
		databaseUtil = DatabaseOperator.getInstance(context);
		try {
			// A size of 0 means nothing is stored yet, so the length is fetched and a new file is
			// created.
			if (fileSize == 0) {
				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(20000);
				if (conn.getResponseCode() != HttpStatus.SC_OK) {
					databaseUtil.updateDownStatus(appId,
							Constants.STATUS_FAIL);
					sendBroadcastUpdateStatus(
							Constants.STATUS_FAIL, appId);
					handlerProcess();
					throw new HttpResponseException(conn.getResponseCode(),
							"获取文件长度失败");
				}
				fileSize = conn.getContentLength();
				File path = setSaveFilePath();
				// The name is the MD5 of the URL, so the same URL gives the same file name within
				// a folder.
				saveFile = new File(path, Utils.encodeMD5String(urlStr) + ".apk");// 可以设置前缀名,扩展名
				LogUtil.i(TAG, saveFile.getAbsolutePath());
				// Preallocates the full length; the handle is closed here and reopened in "rwd"
				// mode below.
				accessFile = new RandomAccessFile(saveFile, "rws");
				accessFile.setLength(fileSize);
				accessFile.close();
				sendBroadcastUpdateFileSize();
			} else {
				saveFile = new File(filePath);
				// When the stored file is gone, the download restarts from byte 0 in a newly
				// chosen folder, keeping the stored file name.
				if (!saveFile.exists()) {
					downloadLength = 0;
					File path = setSaveFilePath();
					saveFile = new File(path, filePath
							.substring(filePath.lastIndexOf(File.separator) + 1));
				}
			}
			// Size, path and DOWNLOADING status are saved before any data is read, so a later
			// resume has them.
			databaseUtil.updateFile(appId, fileSize, saveFile.getAbsolutePath(),
					Constants.STATUS_DOWNLOADING);
			accessFile = new RandomAccessFile(saveFile, "rwd");
			accessFile.seek(downloadLength);
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("GET");
			// Requests from the current offset; for example, after 4096 bytes of a 100000-byte
			// file the header is bytes=4096-100000.
			conn.setRequestProperty("Range", "bytes=" + downloadLength + "-"
					+ fileSize);
			if (conn.getResponseCode() != HttpStatus.SC_PARTIAL_CONTENT &&
					conn.getResponseCode() != HttpStatus.SC_OK) {
				LogUtil.i(TAG, conn.getResponseMessage());
				LogUtil.i(TAG, Integer.toString(conn.getResponseCode()));
				LogUtil.i(TAG,"线程：" + urlStr + " 没开始下载");
				databaseUtil.updateDownStatus(appId,
						Constants.STATUS_FAIL);
				sendBroadcastUpdateStatus(
						Constants.STATUS_FAIL, appId);
				handlerProcess();
				throw new HttpResponseException(conn.getResponseCode(), "文件没有下载");
			}
			if (conn.getResponseCode() == HttpStatus.SC_OK) { // 服务器不支持断点，整个文件从头写
				downloadLength = 0;
				accessFile.seek(downloadLength);
			}
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			// The first tick comes one second after the body starts arriving, then one follows
			// each second.
			timer.schedule(task, 1000, 1000);
			sendBroadcastUpdateStatus(Constants.STATUS_DOWNLOADING, appId);
			int len;
			// The Flag is set by the service's remove(appId, flag) and is checked once per buffer,
			// so a pause takes effect after the current read returns.
			while (!isInterrupted() && flag.isPause == 0) {
				if ((len = inStream.read(buffer)) != -1) {
					accessFile.write(buffer, 0, len);
					downloadLength += len;
					// Progress is stored after every chunk, so a resume continues from the last
					// written byte.
					databaseUtil.updateDownProgress(appId, downloadLength, -1);
					countBuffer += len;
				} else {
					break;
				}
			}
			// A loop stopped by the Flag leaves downloadLength short, so a paused task only logs
			// and sends no status or handler message.
			if (fileSize + 1 == downloadLength || fileSize == downloadLength) {
				isFinished = true;
				databaseUtil.updateDownStatus(appId,
						Constants.STATUS_FINISH);
				sendBroadcastUpdateStatus(Constants.STATUS_FINISH, appId);
				handlerProcess();
				((AppContext)context.getApplicationContext()).installApp(saveFile.getAbsolutePath(), appId);
				LogUtil.i(TAG,"线程：" + appId + " 下载完毕");
			} else {
				LogUtil.i(TAG,"线程：" + appId + " 未下载完！");
			}
		} catch (Exception e) {
			LogUtil.e(TAG,urlStr + "下载失败",e);
			databaseUtil.updateDownStatus(appId, Constants.STATUS_FAIL);
			sendBroadcastUpdateStatus(Constants.STATUS_FAIL,
					appId);
			handlerProcess();
		}finally{
			timer.cancel();
			try {
				if (accessFile != null) {
					accessFile.close();
				}
			} catch (IOException e) {
				// 已写入的数据不受影响
			}
		}
	}

	/**
	 * Uses external storage when the file is smaller than Utils.getSDAvailableSize, then the
	 * package path if it fits there, and otherwise posts what 2 and throws MemoryLackException.
	 * mkdirs returns false for an existing folder, so isDirectory decides whether that counts as a
	 * failure.
	 */
	private File setSaveFilePath() throws MemoryLackException, IOException {
		String path;
		if (fileSize < Utils.getSDAvailableSize()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/kuaiyou/";
		} else if (fileSize < Utils.getSystemAvailableSize()) {
			path = Utils.getPackagePath(context) + "/kuaiyou/";
		} else {
			handlerProcess(2);/*内存不足提示*/
			throw new MemoryLackException("存储空间不足");
		}
		File filePath = new File(path);
		if (!filePath.mkdirs() && !filePath.isDirectory()) {
			throw new IOException("创建目录失败");
		}
		return filePath;
	}

	/**
	 * 更新总文件大小
	 */
	private void sendBroadcastUpdateFileSize() {
		Intent intent = new Intent();
		intent.setAction(Constants.SET_FIELSIZE_ACTION);
		intent.putExtra("fileSize", fileSize);
		intent.putExtra("appId", appId);
		context.sendBroadcast(intent);
	}

	/**
	 * Posts what 1, which the service treats as the end of the task.
	 */
	private void handlerProcess() {
		handlerProcess(1);
	}

	private void handlerProcess(int what) {
		// obj carries appId so the service knows which entries to clear.
		Message msg = new Message();
		msg.what = what;
		msg.obj = appId;
		mHandler.sendMessage(msg);
	}

	public Boolean isFinished() {
		return isFinished;
	}

	/**
	 * 更新下载进度
	 * 
	 * @param downloadLength
	 * @param appId
	 */
	private void sendBroadcastUpdateProgress(int downloadLength, int speed,
			String appId) {
		Intent intent = new Intent();
		intent.setAction(Constants.UPDATE_PROGRESS_ACTION);
		intent.putExtra("downloadLength", downloadLength);
		intent.putExtra("appId", appId);
		intent.putExtra("speed", speed);
		context.sendBroadcast(intent);
	}

	/**
	 * 更新下载状态
	 * 
	 * @param status
	 * @param appId
	 */
	private void sendBroadcastUpdateStatus(int status, String appId) {
		Intent intent = new Intent();
		intent.setAction(Constants.SET_STATUS_ACTION);
		intent.putExtra("status", status);
		intent.putExtra("appId", appId);
		context.sendBroadcast(intent);
	}
}
