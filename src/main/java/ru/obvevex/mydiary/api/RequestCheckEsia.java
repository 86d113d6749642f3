/*
 * Asks the server which login modes and interface options apply, and overrides execute with its
 * own handling. A maintenance status goes through setMaintenanceError, and any other non-success
 * status yields a result with ESIA off. A body is parsed by parseJSON, while an exception or a
 * missing body returns null. The running call is kept in curRequest so that cancelExecute can
 * abort it.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.net.SocketException;
import java.security.cert.CertificateException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class RequestCheckEsia extends SupportRequest
{
	private static final String TAG = "REQUEST";

	@Override
	public ResultCheckEsia execute()
	{
		Logger.e(this.getClass().getSimpleName(), "------- проверка на ЕСИА --------" + hostURL);
		try
		{
			Response<ResponseBody> response = getResponse();
			if (response != null)
			{
				if(response.code()==ERROR_CODE_MAINTENANCE)
				{
					return (ResultCheckEsia) setMaintenanceError(getResultForError());
				}
				if (!response.isSuccessful())
				{
					Logger.e(this.getClass().getSimpleName(),
							"------- проверка на ЕСИА - ошибка " + response.code() + " --------" + hostURL);
					ResultCheckEsia result = new ResultCheckEsia();
					result.setEsia(false);
					return result;
				}
				if (response.body() != null)
				{
					JSONObject jsonObject = new JSONObject(response.body().string());
					return parseJSON(jsonObject);
				}
			}
		}
		catch (SocketException ex)
		{
			Tools.logError(ex);
		}
		catch (Exception ex)
		{
			Tools.logError(ex);
		}
		Logger.e(this.getClass().getSimpleName(), "------- проверка на ЕСИА - ошибка --------" + hostURL);
		// Reached after a caught exception, a null response or an empty body, so callers must
		// handle null.
		return null;
	}

	// Текущий запрос, чтобы его можно было отменить
	private Call<ResponseBody> curRequest;

	@Override
	protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException
	{
		curRequest = new ApiImp().getApi(hostURL).checkEsia();
		return curRequest.execute();
	}

	public void cancelExecute()
	{
		if(curRequest!=null)
		{
			Logger.e(this.getClass().getSimpleName(), "------- отмена проверки на ЕСИА --------" + hostURL);
			curRequest.cancel();
		}
	}

	@Override
	protected ResultCheckEsia parseJSON(JSONObject jsonData) throws JSONException
	{
		// These defaults cover missing keys: ESIA off, ESIA-only off, old interface, advertising
		// on.
		ResultCheckEsia result = new ResultCheckEsia();

		result.setEsia(false);
		result.setEsiaOnly(false);
		result.setNewInterface(false);
		result.setAdvertising(true);

		// Matching ignores case, so "ok" also enables ESIA; any other value or a missing key
		// leaves it off.
		String esia = jsonData.optString("result", "NO");
		if (esia.equalsIgnoreCase("OK"))
		{
			result.setEsia(true);
		}

		String esiaOnly = jsonData.optString("esia_only", "NO");
		if (esiaOnly.equalsIgnoreCase("OK"))
		{
			result.setEsiaOnly(true);
		}

		String start_interface = jsonData.optString("start_interface", "");
		if (start_interface.equalsIgnoreCase("new"))
		{
			result.setNewInterface(true);
		}

		// Only a case-insensitive "False" turns advertising off. For example,
		// {"result":"ok","advertising":"false"} gives esia true and advertising false, with the
		// other flags at their defaults.
		String advertising = jsonData.optString("advertising", "True");
		if (advertising.equalsIgnoreCase("False"))
		{
			result.setAdvertising(false);
		}

		return result;
	}

	@Override
	Result getResultForError()
	{
		return new ResultCheckEsia();
	}
}
