/*
 * Shows a fixed set of forecast images in a vertical RecyclerView through SunImageAdapter. Each
 * image's URL is worked out once, when the list is built, from the screen size, the tile server
 * setting and whether the backup host is in use. GalleryFragment reuses the same view code and
 * swaps in its own list by overriding images().
 */
package app.forecast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.myauroraforecast.models.ForecastImage;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;
import java.util.Locale;

import adapters.SunImageAdapter;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ForecastRepository;

/**
 * The forecast images, one below the other.
 */
public class ForecastImagesFragment extends Fragment {

    /**
     * Kept as text because the id goes into the URL unchanged; images() parses it for the numeric
     * image id.
     */
    private static final String[] IMAGE_IDS = {"5", "6", "7", "8"};

    /**
     * Kept across view recreation, so images already downloaded are not fetched again and their
     * URLs stay as first built.
     */
    private SunImageAdapter adapter;

    /**
     * The image's URL, built as OvationActivity builds its own: the size from the screen, the
     * mirror host while AuroraDataSync uses its backup, the static path for tile server 2.
     */
    static String imageURL(Context context, String imageId) {
        // Large and extra-large screens compare at or above the large size bucket, since the size
        // values are ordered.
        boolean isLargeTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // For example a normal phone at density 3.0 gets "1024x2", one at density 2.0 gets
        // "1024x1".
        String size = (isLargeTablet || context.getResources().getDisplayMetrics().density >= 2.5) ? "1024x2" : "1024x1";
        // Tile server 2 takes a path that depends only on size and id, with no backup host choice.
        if (ForecastRepository.getTileServer() == 2) {
            return String.format(Locale.US, "https://forecastapps-images.example/app-images/aurora/%s/%s.jpg", size, imageId);
        }
        String baseURL = AuroraDataSync.isUsingBackupHost() ? "https://www.forecastapps-mirror.example/app-apis/aurora/"
                : "https://www.forecastapps.example/app-apis/aurora/";
        return String.format(Locale.US, "%sget-images.php?id=%s&size=%s", baseURL, imageId, size);
    }

    /**
     * The images this page shows.
     */
    ArrayList<? extends ForecastImage> images() {
        // A new list with new objects each call, so it is called only when the adapter does not
        // exist yet.
        ArrayList<ForecastImage> images = new ArrayList<>();
        for (String imageId : IMAGE_IDS) {
            ForecastImage image = new ForecastImage();
            image.setImageID(Integer.parseInt(imageId));
            image.setImageURL(imageURL(getActivity(), imageId));
            images.add(image);
        }
        return images;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_images, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (adapter == null) {
            // images() is overridden by GalleryFragment, so this line gives each page its own
            // list.
            adapter = new SunImageAdapter(getActivity(), images());
        }
        recyclerView.setAdapter(adapter);
        return rootView;
    }
}
