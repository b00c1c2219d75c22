/*
 * Starts MainActivity under Robolectric and checks that its first page shows one row per entry of
 * the datasettings raw resource, in the same order, each row's title matching that entry's
 * caption. The expected list is read with Simple XML's Persister in non-strict mode, so elements
 * the Settings class does not map are ignored rather than failing the read.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToTheProjectListOfDatasettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so rows added after setup are in the list
        // before it is counted.
        ShadowLooper.idleMainLooper();
        LinearLayout list = activity.findViewById(R.id.first_page);
        Settings settings = new Persister().read(Settings.class,
                activity.getResources().openRawResource(R.raw.datasettings), false);
        assertEquals(settings.data.size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(settings.data.get(i).caption,
                    ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
}
