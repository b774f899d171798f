package com.evnevo.fakegps_route;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderHelper {
    protected static String TAG = "GeocoderHelper";
    /** The geocoding service, ending in a slash. */
    public static String baseUrl = "https://nominatim.openstreetmap.org/";
    private static final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(GeocoderHelper.class.getName());
    private String query;
    private Context context;
    private String resultAddress = "";
    private LatLng defaultLatLng = null;

    /**
     * Search location based on query lat-lng or name or address.
     *
     * @return The first location found, or the default location.
     */
    private LatLng searchLocation() {
        LatLng foundLatLng = null;
        DefaultHttpClient httpclient = null;
        try {
            // The query is URL-encoded as UTF-8, and limit=1 asks Nominatim for at most one match.
            // Results come back in the device's default language.
            String geocodeUrl = baseUrl + "search?q="
                    + URLEncoder.encode(query, "UTF-8")
                    + "&format=json&polygon=0&addressdetails=1&limit=1&accept-language=" + Locale.getDefault().getLanguage();

            // Instantiate a HTTP client in attempting to get a response from the URL
            String userAgent = UserAgentProvider.getUserAgent();
            HttpGet httpGet = new HttpGet(geocodeUrl);
            HttpParams httpParameters = new BasicHttpParams();
            // The user agent is set on the request's own params, not on httpParameters, so it
            // travels with this request alone.
            HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 5000;
            // Connecting waits at most 5000 ms; a timeout throws and falls through to the catch
            // below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;
            // Each read waits at most 5000 ms for data before throwing.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httpclient = new DefaultHttpClient(httpParameters);
            // Both the constructor and setParams receive the same params object, so the timeouts
            // above apply to every execute call.
            httpclient.setParams(httpParameters);

            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws on any status of 300 or
            // above, which lands in the catch below.
            String jsonText = httpclient.execute(httpGet, responseHandler);
            // Search returns a JSON array; an empty array skips the loop and leaves foundLatLng
            // null.
            JSONArray jsonArray = new JSONArray(jsonText);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject resultObject = (JSONObject) jsonArray.get(0);
                double lat = 0;
                if (resultObject.has("lat")) {
                    lat = Double.parseDouble(resultObject.get("lat").toString());
                }
                double lon = 0;
                if (resultObject.has("lon")) {
                    lon = Double.parseDouble(resultObject.get("lon").toString());
                }
                // A result whose lat or lon is missing or exactly 0 is not accepted.
                if (lat != 0 && lon != 0) {
                    foundLatLng = new LatLng(lat, lon);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GeoCoderHelper", e.toString());
            // On any network or parse failure the caller gets defaultLatLng instead of a partial
            // result.
            foundLatLng = defaultLatLng;
        } finally {
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }

        return foundLatLng;
    }


    private String reverseGeocode(double lat, double lon) {
        resultAddress = "";
        DefaultHttpClient httpclient = null;
        try {
            // The zoom is drawn from AppUtils.randomInRange(16, 18), so repeated lookups of one
            // point may return addresses at different levels of detail.
            String geocodeUrl = baseUrl + "reverse?lat=" + lat + "&lon=" + lon + "&zoom=" + AppUtils.randomInRange(16, 18) +
                    "&format=json&polygon=0&addressdetails=1&limit=1&accept-language=" + Locale.getDefault().getLanguage();

            // Instantiate a HTTP client in attempting to get a response from the URL
            String userAgent = UserAgentProvider.getUserAgent();
            HttpGet httpGet = new HttpGet(geocodeUrl);
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpclient = new DefaultHttpClient(httpParameters);
            httpclient.setParams(httpParameters);

            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String jsonText = httpclient.execute(httpGet, responseHandler);
            // Reverse lookup returns a single JSON object, not an array.
            JSONObject jsonResult = new JSONObject(jsonText);
            try {
                if (jsonResult.has("address")) {
                    JSONObject addressJsonObject = jsonResult.getJSONObject("address");
                    // Each missing address part becomes an empty string, so the joined address
                    // keeps its single-space separators.
                    String houseNumber = addressJsonObject.has("house_number") ? addressJsonObject.getString("house_number") : "";
                    String pedestrian = addressJsonObject.has("pedestrian") ? addressJsonObject.getString("pedestrian") : "";
                    String roadName = addressJsonObject.has("road") ? addressJsonObject.getString("road") : "";
                    String city = addressJsonObject.has("city") ? addressJsonObject.getString("city") : "";
                    String postcode = addressJsonObject.has("postcode") ? addressJsonObject.getString("postcode") : "";
                    String state = addressJsonObject.has("state") ? addressJsonObject.getString("state") : "";
                    String country = addressJsonObject.has("country") ? addressJsonObject.getString("country") : "";

                    // All parts are joined with single spaces whether empty or not. For example,
                    // only road "Main St" and country "X" gives " " + " " + "Main St" + "    " +
                    // "X".
                    resultAddress = "" + pedestrian + " " + houseNumber + " " + roadName + " " + city + " " + postcode + " " + state + " " + country;
                }
            } catch (Exception e) {
                // If reading the address parts fails, the whole display_name string is used
                // instead.
                if (jsonResult.has("display_name")) {
                    resultAddress = jsonResult.getString("display_name");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the method returns "".
            Log.e("GeoCoderHelper", e.toString());
        } finally {
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }

        return resultAddress;
    }

    /**
     * Returns true only if the whole string matches "latitude, longitude", with optional signs and
     * spaces around the comma. "12.5, -45.25" matches, but "abc" does not.
     */
    public static boolean isCoordinates(String coordinates) {
        String LATLNG_REGEX = "[+-]?(90(\\.0+)?|[1-8]?\\d(\\.\\d+)?)\\s*,\\s*[+-]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)";
        return Pattern.matches(LATLNG_REGEX, coordinates);
    }

    /**
     * Returns the location acquired from given location search query.
     *
     * @param context The application's environment.
     * @param query   Location query.
     * @return The location acquired.
     */
    public LatLng geocode(final Context context, String query) {
        // searchLocation reads the query from this field, so it must be set first.
        this.query = query;
        this.context = context;

        LatLng latLng = null;

        try {
            latLng = searchLocation();
        } catch (Exception e) {
            // searchLocation catches its own exceptions, so this branch is a second guard that
            // also returns defaultLatLng.
            latLng = defaultLatLng;
        }

        return latLng;
    }

    /**
     * Returns the address found at the given coordinates.
     *
     * @param context The application's environment.
     * @param lat     latitude.
     * @param lon     longitude.
     * @return The address acquired.
     */
    public String getAddress(final Context context, double lat, double lon) {
        this.context = context;
        String address = "";
        try {
            // A failed lookup gives "".
            address = reverseGeocode(lat, lon);
        } catch (Exception e) {
            address = resultAddress;
        }

        return address;
    }


}
