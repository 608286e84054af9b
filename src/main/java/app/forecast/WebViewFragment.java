/*
 * Builds a WebView for the clouds page, adding the saved custom location, or else the last device
 * fix, as query parameters. The host is picked by whether the backup host is in use at the moment
 * the view is created.
 */
package app.forecast;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;

/**
 * The clouds page of the app's web host for the saved or current location.
 */
public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        WebView webView = rootView.findViewById(R.id.webView);
        // Keeps links opening inside this WebView instead of handing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setUserAgentString("My Aurora Forecast Android");
        // The page needs JavaScript; the user agent names the app so the server can tell its
        // requests apart.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#16111C"));

        // The location goes as WebcamActivity sends it, the saved location first.
        String params = "";
        CustomLocation savedLocation = CountryCodeProvider.getCustomLocation(getActivity());
        Location currentLocation = CountryCodeProvider.getCurrentLocation();
        // With neither location known the page loads with no query string at all.
        if (savedLocation != null) {
            // The numbers go in as Java prints doubles, for example latitude 64.5 becomes "64.5".
            params = "?latitude=" + savedLocation.getLatitude() + "&longitude=" + savedLocation.getLongitude();
        } else if (currentLocation != null) {
            params = "?latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();
        }
        // Chosen each time the view is created, so a switch to the backup host applies from the
        // next creation on.
        String host = AuroraDataSync.isUsingBackupHost() ? "https://backup.northlight.example" : "https://www.northlight.example";
        webView.loadUrl(host + "/faqs/aurora-clouds/index.php" + params);
        return rootView;
    }
}
