/*
 * Binds a list of ForecastImage rows in a RecyclerView, showing a title and subtitle only for
 * GalleryImage rows. A bind that finds no bitmap, or finds the image's id flagged, starts a
 * background thread that fills the bitmap from a file in the cache dir or from the network. That
 * thread then posts back to the main thread to clear the in-flight mark and rebind the row. The
 * in-flight set is touched only from binds and from that posted callback, so it stays on the main
 * thread.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.myauroraforecast.models.ForecastImage;
import com.evlalor.myauroraforecast.models.GalleryImage;
import com.evlalor.myauroraforecastpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows forecast and gallery images. Each image is downloaded once and kept in the cache dir
 * through ForecastImage's serialization; an image whose id AuroraDataSync flagged in the
 * "ImageInvalidation" preferences is downloaded again and the flag cleared.
 */
public class SunImageAdapter extends RecyclerView.Adapter<SunImageAdapter.ViewHolder> {

    /**
     * Shared by every adapter instance, so all image downloads reuse one client.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final List<? extends ForecastImage> images;
    /**
     * Images with a load in progress; keeps repeated binds of the same row from starting a second
     * thread while one is running.
     */
    private final Set<ForecastImage> loading = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        ViewHolder(View row) {
            super(row);
            image = row.findViewById(R.id.image);
            title = row.findViewById(R.id.title);
            subtitle = row.findViewById(R.id.subtitle);
        }
    }

    public SunImageAdapter(Context context, List<? extends ForecastImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The image object is shared with the loader thread, which sets its bitmap in place; the
        // rebind then reads that new bitmap here.
        final ForecastImage image = images.get(position);
        // Also passes null, which clears a recycled row that still shows another image's bitmap.
        holder.image.setImageBitmap(image.getData());
        boolean gallery = image instanceof GalleryImage;
        holder.title.setVisibility(gallery ? View.VISIBLE : View.GONE);
        holder.subtitle.setVisibility(gallery ? View.VISIBLE : View.GONE);
        if (gallery) {
            holder.title.setText(((GalleryImage) image).getGalleryTitle());
            holder.subtitle.setText(((GalleryImage) image).getGallerySubtitle());
        }
        // add returns false while an equal image is already loading, so at most one thread runs
        // per image; after a successful download the flag is removed, so the rebind this triggers
        // does not start another load.
        if ((image.getData() == null || isInvalidated(image)) && loading.add(image)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(image);
                }
            }).start();
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    private SharedPreferences invalidation() {
        return context.getSharedPreferences("ImageInvalidation", Context.MODE_PRIVATE);
    }

    /**
     * Flags are keyed by the image id as text, for example id 5 under "5"; a missing key means not
     * flagged.
     */
    private boolean isInvalidated(ForecastImage image) {
        return invalidation().getBoolean(String.valueOf(image.getImageID()), false);
    }

    /**
     * Runs off the main thread: takes the cached copy unless the image is flagged, else downloads
     * it, caches it and clears the flag. The row is rebound only when new data was set, so a failed
     * download keeps the old image and the flag until the next bind.
     */
    private void load(final ForecastImage image) {
        // Remembered by reference so the posted callback can tell whether this load put a
        // different bitmap in place.
        final Bitmap shown = image.getData();
        // One file per image id, for example id 5 is kept as image_5.ser.
        File cache = new File(context.getCacheDir(), "image_" + image.getImageID() + ".ser");
        try {
            boolean invalidated = isInvalidated(image);
            // A flagged image skips the cache file, because that copy is the one the flag marks as
            // out of date.
            if (!invalidated && image.getData() == null && cache.exists()) {
                try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(cache))) {
                    image.setData(((ForecastImage) input.readObject()).getData());
                }
            }
            // Also reached when the cache file was missing or could not be read, in which case the
            // download is the only source.
            if (invalidated || image.getData() == null) {
                try (Response response = client.newCall(new Request.Builder().url(image.getImageURL()).build()).execute()) {
                    byte[] bytes = response.body().bytes();
                    // A non-success status or bytes that do not decode give null, which leaves the
                    // bitmap, cache file and flag as they were.
                    Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                    if (bitmap != null) {
                        image.setData(bitmap);
                        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(cache))) {
                            output.writeObject(image);
                        }
                        // Cleared only after the new copy is in memory and on disk, so a failure
                        // anywhere before leaves the image flagged for the next bind.
                        invalidation().edit().remove(String.valueOf(image.getImageID())).apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading.remove(image);
                // Looked up again at post time, as the list position found at bind time may no
                // longer hold this image.
                int position = images.indexOf(image);
                // Reference comparison: for example a bitmap read from the cache replaces null, so
                // the row is rebound, while a failed download leaves the same bitmap and no
                // rebind.
                if (position >= 0 && image.getData() != shown) {
                    notifyItemChanged(position);
                }
            }
        });
    }
}
