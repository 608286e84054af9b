/*
 * Turns coordinates or a place name into lists of android Address objects. It tries the platform
 * Geocoder first and, when that gives nothing, a JSON lookup on the app's own server through a
 * shared OkHttp client. getAddress makes the HTTP call and maps each JSON result to an Address
 * with a locality, a street line and coordinates. Each lookup catches a failure of the platform
 * step and falls through to the backup.
 */
package com.evlalor.myauroraforecast.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomGeocoder {

    public static final String TAG = "CustomGeocoder";

    private Geocoder geocoder;
    private Context context;

    /* Backup lookup used when the platform geocoder returns no results */
    static OkHttpClient client = new OkHttpClient();

    /**
     * Returns null when the request or the top-level JSON parse fails, an empty list when status
     * is not "OK", and at most maxResults addresses otherwise; a JSON error inside the loop keeps
     * the addresses already added.
     */
    private static List<Address> getAddress(String url, int maxResults){
        Request request = new Request.Builder()
                .url(url)
                .build();

        List<Address> possibleMatch = null;

        Response response = null;
        try {
            response = CustomGeocoder.client.newCall(request).execute();
            // The body is read into a string before the response is closed, because closing
            // releases the body stream.
            String jsonString = response.body().string();

            try {
                response.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            JSONObject json = new JSONObject(jsonString);

            Address addr;
            possibleMatch = new ArrayList<Address>();

            if ("OK".equalsIgnoreCase(json.getString("status"))) {

                JSONArray results = json.getJSONArray("results");

                if (results.length() > 0) {
                    int rlen = results.length();
                    for (int i = 0; i < rlen && i < maxResults; i++) { // parse addresses
                        JSONObject result = results.getJSONObject(i);

                        addr = new Address(Locale.getDefault());

                        JSONArray components = result.getJSONArray("address_components");
                        // Both street parts default to empty, so a result with neither gives the
                        // address line " ".
                        String streetNum = "", streetName = "";
                        // Each component may carry several types; locality, street_number and
                        // route are picked out and the others are ignored.
                        for (int j=0, jlen=components.length(); j<jlen; ++j) {
                            JSONObject component = components.getJSONObject(j);
                            JSONArray types = component.getJSONArray("types");
                            for (int i2 = 0; i2 < types.length(); i2++) {
                                String type = types.getString(i2);
                                if (type.equals("locality"))
                                    addr.setLocality(component.getString("long_name"));
                                else if (type.equals("street_number"))
                                    streetNum = component.getString("long_name");
                                else if (type.equals("route"))
                                    streetName = component.getString("long_name");
                            }
                        }
                        // For example, route "Main Street" and street_number "12" give "Main
                        // Street 12".
                        addr.setAddressLine(0, streetName + " " + streetNum);

                        double lat = result.getJSONObject("geometry").getJSONObject("location")
                                        .getDouble("lat");
                        double lng = result.getJSONObject("geometry").getJSONObject("location")
                                        .getDouble("lng");

                        addr.setLatitude(lat);
                        addr.setLongitude(lng);

                        possibleMatch.add(addr);
                    }
                }
            }

        } catch (IOException e) {

        } catch (JSONException e) {
        }

        return possibleMatch;
    }

    /**
     * Returns the country code of the first platform match, or null when there is no match or the
     * lookup throws.
     */
    public String getCountryCodeFromLocation(double lat, double lng) {

        try {
            List<Address> addr = geocoder.getFromLocation(lat, lng, 1);
            if (addr != null && addr.size() > 0)
                return addr.get(0).getCountryCode();
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }

    public CustomGeocoder(Context context){
        try{
            this.context = context;
            this.geocoder = new Geocoder(context, Locale.getDefault());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The platform geocoder is asked for one result, and only the backup lookup uses maxResults.
     * The result is empty when both find nothing, and null when the backup request or its parse
     * fails.
     */
    public List<Address> getFromLocation(double lat, double lng, int maxResults) {

        List<Address> possibleMatch = null;
        try {
            possibleMatch = geocoder.getFromLocation(lat, lng, 1);
        }catch(Exception e){
            e.printStackTrace();
        }

        if (possibleMatch == null)
            possibleMatch = new ArrayList<Address>();

        if (possibleMatch.size() == 0){

            // Locale.US keeps a decimal point in the numbers, and %f gives six decimals, so 64.1
            // becomes "64.100000".
            String urlString = String.format(Locale.US, "https://www.northlight.example/app-apis/data/g.php?la=%1$f&lo=%2$f", lat, lng);

            try{
                possibleMatch = getAddress(urlString, maxResults);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return possibleMatch;

    }



    /**
     * Follows the same flow as getFromLocation, with the name URL-encoded as UTF-8 for the backup
     * query, so a space becomes "+".
     */
    public List<Address> getFromLocationName(String name, int maxResults) {

        List<Address> possibleMatch = null;
        try {
            possibleMatch = geocoder.getFromLocationName(name, 1);
        }catch(Exception e){
            e.printStackTrace();
        }

        if (possibleMatch == null)
            possibleMatch = new ArrayList<Address>();

        if (possibleMatch.size() == 0){

            String urlString;
            try {
                urlString = "https://www.northlight.example/app-apis/data/g.php?loc=" +
                        URLEncoder.encode(name, "UTF-8");

                try{
                    possibleMatch = getAddress(urlString, maxResults);
                }catch(Exception e){
                    e.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

        return possibleMatch;


    }

}
