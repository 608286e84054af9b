/*
 * Reuses ForecastImagesFragment's view and adapter but builds gallery images, each carrying a
 * title and subtitle, so the adapter shows those text rows too.
 */
package app.forecast;

import com.evlalor.myauroraforecast.models.GalleryImage;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;

/**
 * Images of the sun, each with its title and subtitle.
 */
public class GalleryFragment extends ForecastImagesFragment {

    /**
     * The three arrays are parallel: index i of each describes the same image, so they must keep
     * the same length and order.
     */
    private static final String[] IMAGE_IDS = {"1", "2", "3", "4"};
    private static final int[] TITLES = {R.string.gallery_title_1, R.string.gallery_title_2, R.string.gallery_title_3, R.string.gallery_title_4};
    private static final int[] SUBTITLES = {R.string.gallery_subtitle_1, R.string.gallery_subtitle_2, R.string.gallery_subtitle_3, R.string.gallery_subtitle_4};

    @Override
    ArrayList<GalleryImage> images() {
        ArrayList<GalleryImage> images = new ArrayList<>();
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            GalleryImage image = new GalleryImage();
            image.setImageID(Integer.parseInt(IMAGE_IDS[i]));
            image.setImageURL(imageURL(getActivity(), IMAGE_IDS[i]));
            // Resources are read through the fragment, so images() needs it attached to an
            // activity.
            image.setGalleryTitle(getString(TITLES[i]));
            image.setGallerySubtitle(getString(SUBTITLES[i]));
            images.add(image);
        }
        return images;
    }
}
