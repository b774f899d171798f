/*
 * Retrofit endpoint fetching elevation statistics for one latitude,longitude pair, delivered once
 * as an RxJava Single list.
 */
package com.evnevo.fakegps_route.data;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Single;

public interface DataScienceToolkitInterface {
    @GET("coordinates2statistics/{latitude},{longitude}?statistics=elevation")
    Single<List<Coordinate>> coordinates(@Path("latitude") double latitude, @Path("longitude") double longitude);
}
