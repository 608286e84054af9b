package app.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.myauroraforecast.models.GalleryImage;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;

import adapters.SunImageAdapter;

/**
 * Images of the sun, each with its title and subtitle.
 */
public class GalleryFragment extends Fragment {

    private static final String[] IMAGE_IDS = {"1", "2", "3", "4"};
    private static final int[] TITLES = {R.string.gallery_title_1, R.string.gallery_title_2, R.string.gallery_title_3, R.string.gallery_title_4};
    private static final int[] SUBTITLES = {R.string.gallery_subtitle_1, R.string.gallery_subtitle_2, R.string.gallery_subtitle_3, R.string.gallery_subtitle_4};

    private SunImageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_images, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (adapter == null) {
            ArrayList<GalleryImage> images = new ArrayList<>();
            for (int i = 0; i < IMAGE_IDS.length; i++) {
                GalleryImage image = new GalleryImage();
                image.setImageID(Integer.parseInt(IMAGE_IDS[i]));
                image.setImageURL(ForecastImagesFragment.imageURL(getActivity(), IMAGE_IDS[i]));
                image.setGalleryTitle(getString(TITLES[i]));
                image.setGallerySubtitle(getString(SUBTITLES[i]));
                images.add(image);
            }
            adapter = new SunImageAdapter(getActivity(), images);
        }
        recyclerView.setAdapter(adapter);
        return rootView;
    }
}
