/*
 * Fetches additional lesson materials for one pupil and turns the reply into a
 * ResultAdditionalMaterials. makeNetworkRequest sends the pupil id with the lesson ids joined by
 * commas. parseJSON then fills either the "kind" string or a map from lesson id to that lesson's
 * materials, and passes an unsuccessful reply to setError.
 */
package ru.obvevex.mydiary.api;

import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.AdditionalMaterial;

public class RequestAdditionalMaterials extends SupportRequest
{
	private static final String TAG = "RequestAdditionalMaterials";

	private final int pupilId;
	private final List<Integer> lessonIds;

	public RequestAdditionalMaterials(int pupilId, List<Integer> lessonIds)
	{
		super();
		this.pupilId = pupilId;
		this.lessonIds = lessonIds;
	}

	@Override
	protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException
	{
		// A null list sends an empty lesson_ids value; [3, 7] sends "3,7". A new ApiImp is made
		// for each request.
		return new ApiImp().getApi(hostURL).getAdditionalMaterials(pupilId, lessonIds == null ? "" : TextUtils.join(",", lessonIds)).execute();
	}

	@Override
	protected ResultAdditionalMaterials parseJSON(JSONObject jsonData) throws JSONException
	{
		ResultAdditionalMaterials result = new ResultAdditionalMaterials();

		if (jsonData.optBoolean("success", false))
		{
			// When "kind" is present it takes precedence, and the data array is not read.
			if(jsonData.has("kind"))
			{
				result.setKind(jsonData.getString("kind"));
			}
			else
			{
				Map<Integer, List<AdditionalMaterial>> materials = new HashMap<>();
				JSONArray data = jsonData.getJSONArray("data");
				for (int i = 0; i < data.length(); i++)
				{
					JSONArray lessonMaterials = data.getJSONArray(i);
					List<AdditionalMaterial> lessonAdditionalMaterials = new ArrayList<>();
					// Stays -1 for a lesson with no files; otherwise it ends as the id of the last
					// file, and the whole group is keyed by that id.
					int lessonId = -1;
					for (int j = 0; j < lessonMaterials.length(); j++)
					{
						JSONObject file = lessonMaterials.getJSONObject(j);
						lessonId = file.optInt("lesson_id", -1);
						String fileName = file.optString("name", "");
						AdditionalMaterial additionalMaterial = new AdditionalMaterial(lessonId, fileName, null);
						// Ссылки приходят либо массивом "files", либо одной строкой "file"
						JSONArray fileArray = file.optJSONArray("files");
						if (fileArray != null)
						{
							for (int k = 0; k < fileArray.length(); k++)
							{
								String fileUrl = fileArray.optString(k, "");
								if (fileUrl.length() > 0)
								{
									additionalMaterial.addUrl(fileUrl);
								}
							}
						}
						else
						{
							// optString yields "" for a missing key, so a file with no link keeps
							// an empty URL list.
							String fileUrl = file.optString("file");
							if (fileUrl != null && fileUrl.length() > 0)
							{
								additionalMaterial.addUrl(fileUrl);
							}
						}
						lessonAdditionalMaterials.add(additionalMaterial);
					}
					// A repeated lesson id replaces the earlier list. For example,
					// [[{lesson_id:5},{lesson_id:5}]] maps 5 to two materials. If data is empty,
					// setMaterials is never called.
					materials.put(lessonId, lessonAdditionalMaterials);
					result.setMaterials(materials);
				}
			}
		}
		else
		{
			setError(result, jsonData);
		}
		return result;
	}

	@Override
	Result getResultForError()
	{
		return new ResultAdditionalMaterials();
	}
}
