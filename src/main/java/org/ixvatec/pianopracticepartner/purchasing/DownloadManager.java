/*
 * Sends products to a bound DownloadService through one lazily made shared instance. When the
 * binder is held, a product goes straight to it. Otherwise the product is queued and a single bind
 * is started. The connection callback passes each queued product to the binder in the order asked,
 * then empties the queue. A disconnection drops the binder, so the next download binds again.
 */
package org.ixvatec.pianopracticepartner.purchasing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.service.DownloadService;

/**
 * Hands products to the DownloadService, binding it on first use. Products asked for before the
 * service is bound wait here.
 */
public class DownloadManager implements ServiceConnection {

	private static DownloadManager sCurrent;

	private DownloadService.DownloadServiceBinder mBinder;
	/**
	 * Holds bindService's result until the service disconnects, so calls made while a bind is
	 * pending only add to the queue.
	 */
	private boolean mBinding = false;
	private List<BaseProduct> mWaiting = new ArrayList<>();

	public static DownloadManager getCurrent() {
		if (sCurrent == null) {
			sCurrent = new DownloadManager();
		}
		return sCurrent;
	}

	public void download(BaseProduct product) {
		if (mBinder != null) {
			mBinder.startDownload(product);
			return;
		}
		mWaiting.add(product);
		if (!mBinding) {
			Context context = PracticePartnerApplication.sContext;
			mBinding = context.bindService(new Intent(context, DownloadService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (DownloadService.DownloadServiceBinder) service;
		for (BaseProduct product : mWaiting) {
			mBinder.startDownload(product);
		}
		mWaiting.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBinder = null;
		mBinding = false;
	}
}
