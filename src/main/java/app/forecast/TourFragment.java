/*
 * Shows aurora tour entries one at a time, each with a title, description and header image, with
 * previous and next arrows, and lets the user open or share the current entry's URL.
 * onActivityCreated builds the entry list once from a country code and a language string. The list
 * is kept in the fragment together with tourIndex, the position of the entry on screen.
 * onCreateView must run before the other code because it looks up the views that
 * onActivityCreated, showTour, showPrevious and showNext write to. onDestroyView clears only those
 * view references, so a recreated view resumes at the same entry. The arrows, the open button and
 * the share menu item all act on tours.get(tourIndex).
 */
package app.forecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.aurora.sync.CountryCodeProvider;

import com.evlalor.myauroraforecast.models.Tour;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;

/**
 * Holds the tour list and the current index across view recreation; only the view fields are tied
 * to one view's lifetime.
 */
public class TourFragment extends Fragment {

    /**
     * Inflated layout from onCreateView; it is set to null in onDestroyView together with the
     * child views found in it.
     */
    private View rootView;
    /**
     * Host activity, set by either onAttach overload and cleared in onDestroy.
     */
    private Activity activity;

    private TextView titleView;
    private TextView descriptionView;
    private ImageView tourImage;
    private ImageView prevButton;
    private ImageView nextButton;
    private Button tourButton;
    /**
     * Stays null until the first onActivityCreated, which fills it with three or five entries
     * depending on the country code; later calls reuse it unchanged.
     */
    private ArrayList<Tour> tours;
    /**
     * Index into tours of the entry on screen; it starts at 0 and is only moved within
     * 0..tours.size()-1 by showPrevious and showNext.
     */
    private int tourIndex;

    /**
     * Writes entry i into the title, description and image views; i must be a valid index and the
     * views must exist, so it runs only after onCreateView.
     */
    private void showTour(int i) {
        Tour t = tours.get(i);
        titleView.setText(t.getTourTitle());
        descriptionView.setText(t.getTourDescription());
        // Keeps tourIndex equal to the shown entry, so share and open act on what the user sees.
        tourIndex = i;
        // Picks the header image from the tour id in the URL
        if (t.getUrl().contains("id=11"))
            tourImage.setImageResource(R.drawable.tour11);
        else if (t.getUrl().contains("id=10"))
            tourImage.setImageResource(R.drawable.tour10);
        else if (t.getUrl().contains("id=12"))
            tourImage.setImageResource(R.drawable.tour12);
        else
            tourImage.setImageResource(R.drawable.tour1);
    }

    /**
     * Offers the current entry's URL as plain text through the system chooser, with a fixed
     * subject string.
     */
    private void shareTour() {
        try {
            // Reads the entry by tourIndex at tap time, not at the time the listener was set, so
            // it follows the arrows.
            Tour t = tours.get(tourIndex);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tour_title));
            sendIntent.putExtra(Intent.EXTRA_TEXT, t.getUrl());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.tour_share)));
        } catch (Exception e) {
            // Any failure, such as no app to receive the chooser, is only printed and the screen
            // stays as it is.
            e.printStackTrace();
        }
    }

    /**
     * Steps back one entry if there is one. At index 0 nothing moves, but the next arrow is still
     * made visible. Example with three tours at index 1: the index becomes 0, entry 0 is shown,
     * the previous arrow is hidden, and the next arrow is shown.
     */
    public void showPrevious() {
        if (tourIndex > 0) {
            --tourIndex;
            showTour(tourIndex);
            // Hides the arrow only on reaching the first entry, so it cannot be tapped past the
            // start.
            if (tourIndex == 0)
                prevButton.setVisibility(View.INVISIBLE);
        }
        // Once a step back has been taken there is always an entry after the current one, so the
        // next arrow is shown.
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showPrevious. Example with five tours at index 3: the index becomes 4, the last
     * entry is shown, the next arrow is hidden, and the previous arrow is made visible.
     */
    public void showNext() {
        // The bound is size - 1 so that tours.get never goes past the end.
        if (tourIndex < tours.size() - 1) {
            ++tourIndex;
            showTour(tourIndex);
            if (tourIndex == tours.size() - 1)
                nextButton.setVisibility(View.INVISIBLE);
        }
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreateView, so the view fields it uses are already set. It builds the list on
     * the first call only, then restores the arrows, wires the listeners, and shows the entry at
     * tourIndex.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not called and the share item
        // never appears.
        setHasOptionsMenu(true);
        // A null check and not an empty check: the list is built once per fragment instance, so a
        // recreated view keeps the entries and tourIndex it had.
        if (tours == null) {
            tours = new ArrayList<>();
            // Appended as the l= query parameter of every URL below, so each link carries the
            // app's language string.
            String language = getString(R.string.tour_language);
            String countryCode = CountryCodeProvider.getCountryCode();
            // A missing country code is treated as an empty string so that the equals checks below
            // cannot throw; it then matches no code and falls into the final branch.
            if (countryCode == null)
                countryCode = "";
            // Each branch adds entries in a fixed order, and that order is the arrow order. Codes
            // IS, SE, NO and FI get three entries; US and CA, and any other code, get five.
            if (countryCode.equals("IS")) {
                // These three entries take their text from string resources. Their URLs carry ids
                // 4, 5 and 6, none of which showTour matches, so all three show the tour1 image.
                Tour t1 = new Tour();
                t1.setTourTitle(getString(R.string.tour_title_4));
                t1.setTourDescription(getString(R.string.tour_description_4));
                t1.setUrl("https://aurora-tours.example/tours/?id=4&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle(getString(R.string.tour_title_5));
                t2.setTourDescription(getString(R.string.tour_description_5));
                t2.setUrl("https://aurora-tours.example/tours/?id=5&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle(getString(R.string.tour_title_6));
                t3.setTourDescription(getString(R.string.tour_description_6));
                t3.setUrl("https://aurora-tours.example/tours/?id=6&l=" + language);
                tours.add(t1);
                tours.add(t2);
                tours.add(t3);
            } else if (countryCode.equals("SE")) {
                // The ids here are 12, 10 and 7; showTour gives 12 and 10 their own images, and 7
                // falls back to tour1.
                Tour t1 = new Tour();
                t1.setTourTitle("Aurora Tours in Abisko, Sweden");
                t1.setTourDescription("Polar Glow Excursions is the leader in helping guests experience and photograph the aurora in Abisko National Park. We offer a range of exciting adventures such as our Ultimate Aurora Photo Adventure, Abisko Aurora Chase, Explore the Icehotel and many more. We are proud of the fact that we have earned us over 1100 five-star reviews on Tripadvisor for our tours – more than all of our competitors combined! Experience the northern lights with the most respected aurora photo tour provider in Lapland!");
                t1.setUrl("https://aurora-tours.example/tours/?id=12&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle("Aurora Safari Camps in Tromsø");
                t2.setTourDescription("Join us in Tromsø for an amazing northern lights chase by bus to our several camps! Daily from October to March, searching for clear ski, to maximize chances of seeing the northern lights! This gives a hit rate of 85% (from the last seasons). A professional English-speaking guide is included, as well as warm shelters, toilets, thermal winter suits, hot drinks, soup or a stew and a sweet local cake (lefse).");
                t2.setUrl("https://aurora-tours.example/tours/?id=10&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle("Spectacular Aurora Hunt in Norway");
                t3.setTourDescription("This trip is to the wilderness of the north, on a quest for the best spot to see the Aurora. We will drive away from the Tromsø city lights to different destinations. In the region there are many different microclimates, so you can find clear skies even when it is cloudy in Tromsø. While waiting for their appearance, we can make a bonfire, have a warm home-made meal and enjoy the amazing northern lights in the sky.");
                t3.setUrl("https://aurora-tours.example/tours/?id=7&l=" + language);

                tours.add(t1);
                tours.add(t2);
                tours.add(t3);

            } else if (countryCode.equals("NO")) {

                // These are the same three entries as the SE branch, in the order 10, 7, 12.
                Tour t1 = new Tour();
                t1.setTourTitle("Aurora Safari Camps in Tromsø");
                t1.setTourDescription("Join us in Tromsø for an amazing northern lights chase by bus to our several camps! Daily from October to March, searching for clear ski, to maximize chances of seeing the northern lights! This gives a hit rate of 85% (from the last seasons). A professional English-speaking guide is included, as well as warm shelters, toilets, thermal winter suits, hot drinks, soup or a stew and a sweet local cake (lefse).");
                t1.setUrl("https://aurora-tours.example/tours/?id=10&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle("Spectacular Aurora Hunt in Norway");
                t2.setTourDescription("This trip is to the wilderness of the north, on a quest for the best spot to see the Aurora. We will drive away from the Tromsø city lights to different destinations. In the region there are many different microclimates, so you can find clear skies even when it is cloudy in Tromsø. While waiting for their appearance, we can make a bonfire, have a warm home-made meal and enjoy the amazing northern lights in the sky.");
                t2.setUrl("https://aurora-tours.example/tours/?id=7&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle("Aurora Tours in Abisko, Sweden");
                t3.setTourDescription("Polar Glow Excursions is the leader in helping guests experience and photograph the aurora in Abisko National Park. We offer a range of exciting adventures such as our Ultimate Aurora Photo Adventure, Abisko Aurora Chase, Explore the Icehotel and many more. We are proud of the fact that we have earned us over 1100 five-star reviews on Tripadvisor for our tours – more than all of our competitors combined! Experience the northern lights with the most respected aurora photo tour provider in Lapland!");
                t3.setUrl("https://aurora-tours.example/tours/?id=12&l=" + language);

                tours.add(t1);
                tours.add(t2);
                tours.add(t3);

            } else if (countryCode.equals("FI")) {

                // These are the same three entries again, in the order 10, 12, 7.
                Tour t1 = new Tour();
                t1.setTourTitle("Aurora Safari Camps in Tromsø");
                t1.setTourDescription("Join us in Tromsø for an amazing northern lights chase by bus to our several camps! Daily from October to March, searching for clear ski, to maximize chances of seeing the northern lights! This gives a hit rate of 85% (from the last seasons). A professional English-speaking guide is included, as well as warm shelters, toilets, thermal winter suits, hot drinks, soup or a stew and a sweet local cake (lefse).");
                t1.setUrl("https://aurora-tours.example/tours/?id=10&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle("Aurora Tours in Abisko, Sweden");
                t2.setTourDescription("Polar Glow Excursions is the leader in helping guests experience and photograph the aurora in Abisko National Park. We offer a range of exciting adventures such as our Ultimate Aurora Photo Adventure, Abisko Aurora Chase, Explore the Icehotel and many more. We are proud of the fact that we have earned us over 1100 five-star reviews on Tripadvisor for our tours – more than all of our competitors combined! Experience the northern lights with the most respected aurora photo tour provider in Lapland!");
                t2.setUrl("https://aurora-tours.example/tours/?id=12&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle("Spectacular Aurora Hunt in Norway");
                t3.setTourDescription("This trip is to the wilderness of the north, on a quest for the best spot to see the Aurora. We will drive away from the Tromsø city lights to different destinations. In the region there are many different microclimates, so you can find clear skies even when it is cloudy in Tromsø. While waiting for their appearance, we can make a bonfire, have a warm home-made meal and enjoy the amazing northern lights in the sky.");
                t3.setUrl("https://aurora-tours.example/tours/?id=7&l=" + language);

                tours.add(t1);
                tours.add(t2);
                tours.add(t3);

            } else if (countryCode.equals("US") || countryCode.equals("CA")) {
                Tour t1 = new Tour();
                t1.setTourTitle("Yukon Aurora Borealis Tour");
                t1.setTourDescription("To the north an eerie, sulphurous-green sheen begins to ripple into the night sky, arcing itself into an ebb and flow. Slowly growing, it suddenly bursts across the full expanse of the night sky, waving and dancing as if it were happy. Viewings of the spectacular and mystical Northern Lights are commonplace in the Yukon, and most often take place just outside of the city. Here, a heated, cozy cabin or wall tent is available for your comfort.");
                t1.setUrl("https://aurora-tours.example/tours/?id=11&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle(getString(R.string.tour_title_4));
                t2.setTourDescription(getString(R.string.tour_description_4));
                t2.setUrl("https://aurora-tours.example/tours/?id=1&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle("Aurora Safari Camps in Tromsø");
                t3.setTourDescription("Join us in Tromsø for an amazing northern lights chase by bus to our several camps! Daily from October to March, searching for clear ski, to maximize chances of seeing the northern lights! This gives a hit rate of 85% (from the last seasons). A professional English-speaking guide is included, as well as warm shelters, toilets, thermal winter suits, hot drinks, soup or a stew and a sweet local cake (lefse).");
                t3.setUrl("https://aurora-tours.example/tours/?id=10&l=" + language);

                Tour t4 = new Tour();
                t4.setTourTitle("Spectacular Aurora Hunt in Norway");
                t4.setTourDescription("This trip is to the wilderness of the north, on a quest for the best spot to see the Aurora. We will drive away from the Tromsø city lights to different destinations. In the region there are many different microclimates, so you can find clear skies even when it is cloudy in Tromsø. While waiting for their appearance, we can make a bonfire, have a warm home-made meal and enjoy the amazing northern lights in the sky.");
                t4.setUrl("https://aurora-tours.example/tours/?id=7&l=" + language);

                Tour t5 = new Tour();
                t5.setTourTitle("Aurora Tours in Abisko, Sweden");
                t5.setTourDescription("Polar Glow Excursions is the leader in helping guests experience and photograph the aurora in Abisko National Park. We offer a range of exciting adventures such as our Ultimate Aurora Photo Adventure, Abisko Aurora Chase, Explore the Icehotel and many more. We are proud of the fact that we have earned us over 1100 five-star reviews on Tripadvisor for our tours – more than all of our competitors combined! Experience the northern lights with the most respected aurora photo tour provider in Lapland!");
                t5.setUrl("https://aurora-tours.example/tours/?id=12&l=" + language);

                tours.add(t1);
                tours.add(t2);
                tours.add(t3);
                tours.add(t4);
                tours.add(t5);
            } else {
                // This branch also covers the empty string from a null country code. It holds the
                // same five entries as the US/CA branch, starting with id 10 instead of 11.
                Tour t1 = new Tour();
                t1.setTourTitle("Aurora Safari Camps in Tromsø");
                t1.setTourDescription("Join us in Tromsø for an amazing northern lights chase by bus to our several camps! Daily from October to March, searching for clear ski, to maximize chances of seeing the northern lights! This gives a hit rate of 85% (from the last seasons). A professional English-speaking guide is included, as well as warm shelters, toilets, thermal winter suits, hot drinks, soup or a stew and a sweet local cake (lefse).");
                t1.setUrl("https://aurora-tours.example/tours/?id=10&l=" + language);

                Tour t2 = new Tour();
                t2.setTourTitle(getString(R.string.tour_title_4));
                t2.setTourDescription(getString(R.string.tour_description_4));
                t2.setUrl("https://aurora-tours.example/tours/?id=1&l=" + language);

                Tour t3 = new Tour();
                t3.setTourTitle("Aurora Tours in Abisko, Sweden");
                t3.setTourDescription("Polar Glow Excursions is the leader in helping guests experience and photograph the aurora in Abisko National Park. We offer a range of exciting adventures such as our Ultimate Aurora Photo Adventure, Abisko Aurora Chase, Explore the Icehotel and many more. We are proud of the fact that we have earned us over 1100 five-star reviews on Tripadvisor for our tours – more than all of our competitors combined! Experience the northern lights with the most respected aurora photo tour provider in Lapland!");
                t3.setUrl("https://aurora-tours.example/tours/?id=12&l=" + language);

                Tour t4 = new Tour();
                t4.setTourTitle("Yukon Aurora Borealis Tour");
                t4.setTourDescription("To the north an eerie, sulphurous-green sheen begins to ripple into the night sky, arcing itself into an ebb and flow. Slowly growing, it suddenly bursts across the full expanse of the night sky, waving and dancing as if it were happy. Viewings of the spectacular and mystical Northern Lights are commonplace in the Yukon, and most often take place just outside of the city. Here, a heated, cozy cabin or wall tent is available for your comfort.");
                t4.setUrl("https://aurora-tours.example/tours/?id=11&l=" + language);

                Tour t5 = new Tour();
                t5.setTourTitle("Spectacular Aurora Hunt in Norway");
                t5.setTourDescription("This trip is to the wilderness of the north, on a quest for the best spot to see the Aurora. We will drive away from the Tromsø city lights to different destinations. In the region there are many different microclimates, so you can find clear skies even when it is cloudy in Tromsø. While waiting for their appearance, we can make a bonfire, have a warm home-made meal and enjoy the amazing northern lights in the sky.");
                t5.setUrl("https://aurora-tours.example/tours/?id=7&l=" + language);

                tours.add(t1);
                tours.add(t2);
                tours.add(t3);
                tours.add(t4);
                tours.add(t5);
            }


        }

        // Each button is hidden when there is no tour on its side of the kept tourIndex, so a
        // recreated view shows the same buttons as before.
        prevButton.setVisibility(tourIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        // Example: with three tours and tourIndex 2 after recreation, 2 < 2 fails, so the next
        // arrow stays hidden.
        nextButton.setVisibility(tourIndex < tours.size() - 1 ? View.VISIBLE : View.INVISIBLE);

        // The listener calls showPrevious, which reads tourIndex when tapped, so the same listener
        // works for every entry.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        // Fills the new view with the current entry. On a recreated view this is what restores the
        // text and image, since onCreateView only inflates the empty layout.
        showTour(tourIndex);

        // Opens the current entry's URL with ACTION_VIEW.
        tourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Tour t = tours.get(tourIndex);
                    // Uri.parse accepts any string; a failure only shows up when startActivity
                    // runs.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(t.getUrl()));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If no activity can handle the link, or anything else in the try block
                    // throws, the code falls back to the share chooser so the URL still reaches
                    // the user.
                    shareTour();
                }
            }
        });
    }

    /**
     * Stores the host only when the context is an Activity; other contexts leave the field as it
     * was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items of menu_share; the share item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only inflates the layout and looks up views. It fills no content, which is left to
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tours, container, false);
        titleView = rootView.findViewById(R.id.tourTitle);
        descriptionView = rootView.findViewById(R.id.tourDescription);
        tourImage = rootView.findViewById(R.id.tourImage);
        // The left and right ids become the previous and next arrows used by showPrevious and
        // showNext.
        prevButton = rootView.findViewById(R.id.left);
        nextButton = rootView.findViewById(R.id.right);
        tourButton = rootView.findViewById(R.id.tourButton);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host reference once the fragment itself is destroyed, which happens after the
        // view is gone.
        activity = null;
    }

    @Override
    public void onDestroyView() {
        // Releases every view found in onCreateView, while tours and tourIndex stay. No code here
        // may touch these fields until onCreateView runs again.
        rootView = null;
        titleView = null;
        descriptionView = null;
        tourImage = null;
        tourButton = null;
        prevButton = null;
        nextButton = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item triggers an action.
        if (item.getItemId() == R.id.share)
            shareTour();
        // Returns true for every item, including ones this fragment does not act on.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Older overload kept for platform versions before M.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity field is set here only below M; from M on, the field comes from
        // onAttach(Context).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            this.activity = activity;
    }
}
