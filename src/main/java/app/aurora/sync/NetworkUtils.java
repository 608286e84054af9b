package app.aurora.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NetworkUtils {

    /**
     * True when there is an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The whole body of a response, or null when reading it fails: a body cut short is a failed
     * request, so it is handed to the callback's onFailure first.
     */
    public static String bodyOrFailure(Callback callback, Call call, Response response) {
        try {
            return response.body().string();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return null;
        }
    }
}
