/*
 * Builds the startup request and hands its response to a StartupController. onCreateDownloadJob
 * forms the URL from the configured host, a fixed kit version and screen size, and the URL-encoded
 * device maker, model and Android release. onFinishDownload passes the finished job to
 * processResponse, which unpacks a gzip body when detected and calls onStartupReady with the
 * stream.
 */
package ru.yandex;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.utils.Utils;

public class StartupDownloadHandler implements DownloadHandler {
	private StartupController controller;

	public StartupDownloadHandler(StartupController controller) {
		this.controller = controller;
	}

	public boolean processResponse(DownloadJob job) {

		// Only a 200 response with a body is handed over; the stream is closed in both outcomes,
		// and any failure in the controller returns false.
		if (job.getResponseCode() == 200 && job.getData() != null) {
			InputStream responseStream = null;
			InputStream in = new ByteArrayInputStream(job.getData());
			try {
				if (job.getData() != null) {
					if (Utils.isGzipped(job.getData())) {
						responseStream = new GZIPInputStream(in);
					} else {
						responseStream = in;
					}
					controller.onStartupReady(responseStream);
				}
			} catch (Throwable t) {
				try {
					if (responseStream != null) {
						responseStream.close();
					}
				} catch (IOException e) {

				}
				return false;
			}
			try {
				if (responseStream != null) {
					responseStream.close();
				}
			} catch (IOException e) {

			}
			return true;
		}

		return false;

	}

	@Override
	public void onStartDownload(int purpose) {
	}

	@Override
	public boolean onFinishDownload(DownloadJob job, boolean success) {

		if (processResponse(job)) {
			return true;
		}

		// A body that could not be processed still counts as handled when the download itself
		// succeeded.
		if (success) {
			return true;
		}

		return false;
	}

	@Override
	public DownloadJob onCreateDownloadJob(int purpose) {

		String host = MapKitConfig.getHost();
		String deviceCompany = Utils.urlEncode(Utils.getManufacturer());
		String deviceModel = Utils.urlEncode(Build.MODEL);
		String androidVersion = Utils.urlEncode(Build.VERSION.RELEASE);
		String ymmVersion = "200";

		return new DownloadJob(Integer.MIN_VALUE, host + "/startup/?"
				+ "ymk_version=" + ymmVersion + "&app_platform=android&screen_w=400&screen_h=800&manufacturer="
				+ deviceCompany + "&model=" + deviceModel + "&os_version=" + androidVersion
				+ "&utf", this);
	}

}
