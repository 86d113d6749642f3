/*
 * Declares the diary REST endpoints as Retrofit calls that all return the raw response body, so
 * callers do their own JSON parsing. Paths are relative to the base URL, and parameters go into
 * the query string.
 */
package ru.obvevex.mydiary.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface MyDiaryAPI
{
	@Streaming
	@GET
	Call<ResponseBody> downloadFile(@Url String fileUrl);

	@GET("rest/check_food")
	Call<ResponseBody> getNutritionAvailability();

	@GET("rest/check_skud")
	Call<ResponseBody> getSkudAvailability();

	@POST("rest/login")
	Call<ResponseBody> login(@Body RequestBody body);

	@POST("rest/read_remark")
	Call<ResponseBody> markRemarkSeen(@Body RequestBody body);

	@GET("rest/logout")
	Call<ResponseBody> logout(@Query("deviceTokenAndroid") String token);

	@GET("rest/esia/mobile")
	Call<ResponseBody> checkEsia();

	@GET("rest/authorization_food")
	Call<ResponseBody>getNutritionUrl(@Query("pupil_id") long pupilId);

	@GET("rest/authorization_skud")
	Call<ResponseBody> getSkudUrl(@Query("pupil_id") long pupilId);

	@GET("rest/progress_average")
	Call<ResponseBody>getProgress(@Query("pupil_id") long pupilId, @Query("date") String date);

	@GET("rest/diary")
	Call<ResponseBody> getDiary(@Query("pupil_id") long pupilId, @Query("from_date") String fromDate, @Query("to_date") String toDate);

	@GET("rest/totals")
	Call<ResponseBody> getTotals(@Query("pupil_id") long pupilId, @Query("date") String date);

	/**
	 * lessonIds is one comma-separated string, e.g. "3,7".
	 */
	@GET("rest/additional_materials")
	Call<ResponseBody> getAdditionalMaterials(@Query("pupil_id") long pupilId, @Query("lesson_ids") String lessonIds);

	@GET("rest/school_meetings")
	Call<ResponseBody> getSchoolMeetings(@Query("pupil_id") long pupilId);

	@GET("rest/lessons_scores")
	Call<ResponseBody> getLessonScores(@Query("pupil_id") long pupilId, @Query("date") String date, @Query("subject") String subjectName);
}
