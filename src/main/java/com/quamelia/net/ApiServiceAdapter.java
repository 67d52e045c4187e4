package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

	/** The API on the vendor server, through Retrofit's default client. */
	public static ApiService getInstanceWithoutClient() {
		return new RestAdapter.Builder().setEndpoint(NetUtils.getBaseURL()).build().create(ApiService.class);
	}
}
