/*
 * Retrofit description of device registration with the vendor server: one form-encoded POST of
 * four fields, answered asynchronously through the callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {

	@FormUrlEncoded
	@POST("/registerdevice.php")
	void registerDevice(@Field("regId") String regId, @Field("packageName") String packageName,
			@Field("versionName") String versionName, @Field("deviceId") String deviceId, Callback<Response> callback);
}
