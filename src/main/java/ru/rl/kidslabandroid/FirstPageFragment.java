/*
 * Builds a scrolling list with one tappable row per Settings page, in list order. Each row shows
 * the page caption, background color, icon and image. A tap on a row goes to MainActivity, and the
 * page's secondForm picks which screen opens. Settings arrive only through newInstance, and the
 * retained instance keeps them when the activity is recreated.
 */
package ru.rl.kidslabandroid;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.rl.releonkidslab3.R;

public class FirstPageFragment extends android.support.v4.app.Fragment {

    /**
     * Set only by newInstance; it is not saved in arguments or instance state.
     */
    private Settings settings;
    public static FirstPageFragment newInstance(Settings settings) {
        FirstPageFragment result = new FirstPageFragment();
        result.settings = settings;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView result = (ScrollView) inflater.inflate(R.layout.first_page, container, false);
        LinearLayout layout = result.findViewById(R.id.first_page);
        // Without settings, the inflated layout is shown with no rows.
        if(settings == null)
            return result;
        for(int i = 0; i < settings.data.size(); i ++) {
            // Final so that each row's click listener keeps its own page.
            final Settings.SettingsPage page = settings.data.get(i);
            // Inflated with attachToRoot false so the row gets the parent's layout params but is
            // added by hand at the end of the loop.
            LinearLayout line = (LinearLayout) inflater.inflate(R.layout.first_page_row, layout, false);
            ((TextView) line.findViewById(R.id.title)).setText(page.caption);
            // background must be a string that Color.parseColor accepts, such as #RRGGBB. The icon
            // and image drawables are looked up by name, so a page1Icon of "a" loads pic_page1_a,
            // and getIdentifier yields 0 when no drawable has that name.
            line.setBackgroundColor(Color.parseColor(page.background));
            ((ImageView) line.findViewById(R.id.icon)).setImageResource(
                    getResources().getIdentifier("pic_page1_" + page.page1Icon, "drawable", getContext().getPackageName())
            );
            ((ImageView) line.findViewById(R.id.image)).setImageResource(
                    getResources().getIdentifier("pic_page1_" + page.page1Image, "drawable", getContext().getPackageName())
            );
            // "ListWindow" opens the home screen, "BLEWindow" the config screen, and every other
            // value opens this page's connect screen. Taps do nothing unless getActivity() is a
            // MainActivity.
            if(settings.data.get(i).secondForm.equals("ListWindow"))
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity() instanceof MainActivity)
                          ((MainActivity) getActivity()).showHomeScreen();
                    }
                });
            else
            if(settings.data.get(i).secondForm.equals("BLEWindow"))
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showConfigScreen();
                    }
                });
            else
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showConnectScreen(page);
                    }
                });
            layout.addView(line);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across activity recreation, so settings is not lost.
        setRetainInstance(true);
    }
}
