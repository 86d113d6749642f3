/*
 * Builds Retrofit clients for the diary REST API and adds session headers to outgoing requests. An
 * instance is itself the OkHttp interceptor: getApi lazily builds one Retrofit whose client runs
 * intercept, which adds the device uid, stored cookies, a cached User-Agent and fixed connection
 * and encoding headers. The static download path builds a separate client whose interceptor adds
 * only the uid and cookies. clearCacheDir prunes the files in a directory by age.
 */
package ru.obvevex.mydiary.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;

public class ApiImp implements Interceptor
{
	/**
	 * Seconds, used for both the connect and read timeouts in the API and download clients.
	 */
	private static final int TIMEOUT_NETWORK = 30;
	private static final String HEADER_DEVICE_ID = "deviceID";

	private Retrofit retrofit;
	private String userAgent;

	private Retrofit getRetrofit(String protocolAndHost) throws CertificateException
	{
		// Built once per instance, so the host given on the first call stays the base URL and
		// later hosts are ignored. Retrofit needs that URL to end with "/" for the relative
		// "rest/..." paths to resolve.
		if (retrofit == null)
		{
			retrofit = new Retrofit.Builder()
					.client(getHttpClient())
					.addConverterFactory(GsonConverterFactory.create())
					.baseUrl(protocolAndHost)
					.build();
		}
		return retrofit;
	}

	private OkHttpClient getHttpClient()
	{
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.connectTimeout(TIMEOUT_NETWORK, TimeUnit.SECONDS);
		httpClient.readTimeout(TIMEOUT_NETWORK, TimeUnit.SECONDS);
		httpClient.addInterceptor(this);
		return httpClient.build();
	}

	public MyDiaryAPI getApi(String protocolAndHost) throws CertificateException
	{
		return getRetrofit(protocolAndHost).create(MyDiaryAPI.class);
	}

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request.Builder builder = chain.request().newBuilder();

		String uid = UserInfoManager.getUid();
		if (!TextUtils.isEmpty(uid))
		{
			// Skipped when the uid is null or empty.
			builder.addHeader(HEADER_DEVICE_ID, uid);
		}

		String cookies = AuthManager.getCookies();
		if (cookies != null)
		{
			builder.addHeader("Cookie", cookies);
		}

		// Built on first use and kept in the field, so package info is read once per instance.
		if (TextUtils.isEmpty(userAgent))
		{
			userAgent = buildUserAgent(App.context);
		}
		builder.addHeader("User-Agent", userAgent);

		builder.addHeader("Connection", "close");

		// Once any Accept-Encoding is set, OkHttp no longer adds gzip itself, so bodies arrive
		// uncompressed and are not transparently decoded.
		builder.addHeader("Accept-Encoding", "identity");

		return chain.proceed(builder.build());
	}

	private String buildUserAgent(Context context)
	{
		String appVersion;
		String appVersionCode;
		try
		{
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			appVersion = "nameNotFound";
		}
		try
		{
			appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			appVersionCode = "versionCodeNotFound";
		}
		// Locale.US keeps the SDK number in ASCII digits, giving e.g. "pkg / 1.2(12); (maker;
		// model; SDK 29; Android 10)".
		return String.format(Locale.US, "%s / %s(%s); (%s; %s; SDK %d; Android %s)",
				context.getPackageName(),
				appVersion,
				appVersionCode,
				Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
	}

	private static Retrofit getDownloadRetrofit(String protocolAndHost, OkHttpClient httpClient) throws CertificateException
	{
		return new Retrofit.Builder()
				.client(httpClient == null ? getDownloadHttpClient().build() : httpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.baseUrl(protocolAndHost)
				.build();
	}

	/**
	 * Returns the builder unbuilt so callers can add settings before build(). Its interceptor
	 * sends only the uid and cookies, with no User-Agent or connection and encoding headers.
	 */
	public static OkHttpClient.Builder getDownloadHttpClient()
	{
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.connectTimeout(TIMEOUT_NETWORK, TimeUnit.SECONDS);
		httpClient.readTimeout(TIMEOUT_NETWORK, TimeUnit.SECONDS);
		httpClient.addInterceptor(new Interceptor()
		{
			@Override
			public Response intercept(Chain chain) throws IOException
			{
				Request.Builder builder = chain.request().newBuilder();

				String cookies = AuthManager.getCookies();
				String uid = UserInfoManager.getUid();
				if (!TextUtils.isEmpty(uid))
				{
					builder.addHeader(HEADER_DEVICE_ID, uid);
				}
				if (cookies != null)
				{
					builder.addHeader("Cookie", cookies);
					return chain.proceed(builder.build());
				}
				else
				{
					return chain.proceed(builder.build());
				}
			}
		});
		return httpClient;
	}

	public static MyDiaryAPI getDownloadApi(String protocolAndHost, OkHttpClient httpClient) throws CertificateException
	{
		return getDownloadRetrofit(protocolAndHost, httpClient).create(MyDiaryAPI.class);
	}

	/**
	 * Deletes only plain files directly inside dir, never subdirectories or their contents. A
	 * null, non-directory or unlistable dir does nothing, and a failed delete is only logged.
	 */
	public static void clearCacheDir(File dir, long expireTimeMillis)
	{
		if (dir == null)
		{
			return;
		}
		if (!dir.isDirectory())
		{
			return;
		}

		//получу имена всех файлов в папке
		String[] fileNames = dir.list();
		if (fileNames == null)
		{
			return;
		}
		//создам из файлов полные пути
		for (String name : fileNames)
		{
			File f = new File(dir, name);
			if (f.isFile())
			{
				//если времени "жизни" файла нет или его дата изменения меньше чем текущая дата - время жизни
				if (expireTimeMillis <= 0 || (f.lastModified() + expireTimeMillis) < System.currentTimeMillis())
				{
					if (!f.delete())
					{
						Logger.d("ApiImpl", "error delete file");
					}
				}
			}
		}
	}
}
