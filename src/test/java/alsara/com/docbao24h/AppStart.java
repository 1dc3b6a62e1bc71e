/*
 * Runs the app against the default data file, launches it and prints each row of the first
 * category's list as "title | source". It asserts nothing beyond waitFor's timeout, so it fails
 * only if no rows load within ten seconds.
 */
package alsara.com.docbao24h;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import newsapi.NewsApiServer;

/**
 * The README's start: the news-API stand-in on its default data, MainActivity opened as the
 * launcher does, and the rows of the first category's list printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppFixture {

    @Test
    public void start() throws Exception {
        serve(NewsApiServer.DEFAULT_DATA);
        MainActivity activity = launch().get();
        // The ListView is read once right after launch, so it must already exist then. If it is
        // null, waitFor times out.
        ListView list = list(activity);
        waitFor(() -> list != null && list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(row(list, i));
        }
    }
}
