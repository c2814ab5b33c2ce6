/*
 * Drives one status-bar notification for a download. A caller stores a state and a percentage with
 * setStatusAndProgress, then posts this object to a Handler. run reads those fields and updates or
 * removes the notification. The constructor builds the notification and its custom RemoteViews
 * layout once, and each run reuses them.
 */
package com.brivolix.app.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.brivolix.app.MyActivity;

/**
 * 下载通知管理
 */
public class DownloadNotification implements Runnable {
	/**
	 * Fixed ID, so every update replaces the same notification and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	private int state;
	private int progress;
	
	private NotificationManager manager = null;
	private Notification notification = null;
	private RemoteViews remoteViews = null;
	
	private MyActivity activity = null;
	
	public DownloadNotification(MyActivity activity) {
		this.activity = activity;
		this.manager = (NotificationManager)(this.activity.getSystemService(Context.NOTIFICATION_SERVICE));// 实例化通知管理器
        this.notification = new Notification();
		this.notification.icon = activity.getResourceId("drawable", "app_logo");
        this.notification.tickerText = activity.getResources().getString(activity.getResourceId("string", "app_name"));
        this.remoteViews = new RemoteViews(activity.getPackageName(), activity.getResourceId("layout", "app_download_nitification"));// 设置通知显示样式（类似于显示一组widget视图）
        this.remoteViews.setImageViewResource(this.activity.getResourceId("id", "id_download_icon"), this.activity.getResourceId("drawable", "app_logo"));
	}
	
	/**
	 * status is one of the DownloadTask notification constants; progress is a percentage measured
	 * against the bar's maximum of 100.
	 */
	public void setStatusAndProgress(int status, int progress) {
		this.state = status;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		switch(this.state) {
			case DownloadTask.NOTIFICATION_PROGRESS_UPDATE:
				this.remoteViews.setTextViewText(this.activity.getResourceId("id", "id_download_textview"), "正在下载更新 : " + this.progress + " %");
				this.remoteViews.setProgressBar(this.activity.getResourceId("id", "id_download_progressbar"), 100, this.progress, false);
				this.notification.contentView = this.remoteViews;
				this.manager.notify(NOTIFICATION_ID, this.notification);
				break;
			// Shows a full bar and the completion text, then cancels the same ID at once, so the
			// notification is removed right away.
			case DownloadTask.NOTIFICATION_PROGRESS_SUCCEED:
				this.remoteViews.setTextViewText(this.activity.getResourceId("id", "id_download_textview"), "下载更新完成!");
				this.remoteViews.setProgressBar(this.activity.getResourceId("id", "id_download_progressbar"), 100, 100, false);
				this.notification.contentView = this.remoteViews;
				this.manager.notify(NOTIFICATION_ID, this.notification);
				this.manager.cancel(NOTIFICATION_ID);
				break;
			// Failure only removes the notification; any other state value makes run do nothing.
			case DownloadTask.NOTIFICATION_PROGRESS_FAILED:
				this.manager.cancel(NOTIFICATION_ID);
				break;
		}
	}
}
