package com.lannorix.alib.activity;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Base application: keeps the single instance, the HTTP worker pool and the SSL trust of the API server,
 * and initialises Universal Image Loader.
 */
public class JBaseApplication extends Application {
	private static final String TAG = JBaseApplication.class.getSimpleName();

	/** Password of the PKCS12 truststores in res/raw */
	private static final String KEYSTORE_PASSWORD = "changeit";

	private static JBaseApplication instance;

	private final ExecutorService requestQueue = Executors.newCachedThreadPool();
	private SSLSocketFactory sslSocketFactory;

	public static JBaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Trust the server certificate held in the raw keystore (PKCS12) for the HTTPS requests of this app.
	 */
	public void configSSLServerCert(int rawId) {
		try (InputStream in = getResources().openRawResource(rawId)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			sslSocketFactory = context.getSocketFactory();
		} catch (Exception e) {
			Log.e(TAG, "SSL server certificate not loaded", e);
		}
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
	}

	public ExecutorService getRequestQueue() {
		return requestQueue;
	}
}
