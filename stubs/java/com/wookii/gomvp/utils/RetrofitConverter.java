/* Stand-in for GoMVP's RetrofitConverter. */
package com.wookii.gomvp.utils;

import retrofit2.Retrofit;

public interface RetrofitConverter {
    Retrofit createRetrofit();

    String host();
}
