/*
 * Tests for the category list screen. They cover the first load at launch behind a progress
 * dialog, switching categories through the drop-down, and row content. They check that each list
 * is cached in shared preferences under its URL and shown from that cache when loading fails. They
 * also cover pull-to-refresh merging new articles on top, paging near the end of the list, opening
 * an article, the rating dialog, and the restart when a list has lost its URL.
 */
package alsara.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import alsara.com.docbao24h.Controllers.ListViewArcticle;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends AppFixture {
    /**
     * These must equal the first two entries of category_urls, since tests compare them with the
     * shown fragment's base_url.
     */
    private static final String CATEGORY_1 = "http://news-api.example/api/get_danh_sach_tin?catid=1";
    private static final String CATEGORY_2 = "http://news-api.example/api/get_danh_sach_tin?catid=2";

    private void addArticles(String catid, int from, int to) {
        for (int id = from; id <= to; id++) {
            // Each id is inserted at index 0, so from 1 to 3 leaves the list as 3, 2, 1, with the
            // highest id newest and shown first.
            addArticle(0, String.valueOf(id), catid);
        }
    }

    // What a pull on the list calls.
    private static SwipeRefreshLayout.OnRefreshListener refresher(MainActivity activity) throws Exception {
        // The listener is private inside SwipeRefreshLayout. Reading mListener by reflection lets
        // a test trigger a refresh without simulating a pull.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.fragment_main_swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }

    @Test
    public void launchOpensTheFirstCategoryWhileAProgressDialogShows() throws Exception {
        addArticles("1", 1, 3);
        serveArticles();
        MainActivity activity = launch().get();

        assertEquals(CATEGORY_1, ((ListViewArcticle) shown(activity)).base_url);
        // Read right after launch, so this is the dialog shown for the first load, and it must be
        // gone once the rows arrive.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        loaded(activity, 3);
        assertFalse(progress.isShowing());
        Menu menu = menu(activity);
        // On a category list none of the article or saved-list actions may be visible.
        for (int item : new int[]{R.id.btnSave, R.id.btnShare, R.id.btnDelete}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }

    @Test
    public void theDropDownListsTheCategoriesAndChoosingOneShowsItsList() throws Exception {
        addArticles("1", 1, 3);
        addArticles("2", 10, 11);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 3);
        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        // The category drop-down has four entries, from category_names.
        assertEquals(4, actionBar.getNavigationItemCount());

        // Selecting position 1 reaches onNavigationItemSelected, which replaces the list with
        // category 2's.
        actionBar.setSelectedNavigationItem(1);
        waitFor(() -> CATEGORY_2.equals(((ListViewArcticle) shown(activity)).base_url));
        loaded(activity, 2);
        // Category 2 holds articles 10 and 11. Article 11 was inserted last, so it heads the list.
        assertEquals("Tin 11 | Nguồn 11", row(list(activity), 0));
    }

    @Test
    public void rowsShowTitleSourceAndThumbnailAndTheListIsCached() throws Exception {
        addArticles("1", 1, 2);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 2);
        ListView list = list(activity);
        assertEquals("Tin 2 | Nguồn 2", row(list, 0));
        View row = list.getAdapter().getView(0, null, list);
        // This checks only that some drawable is set, either the placeholder or the loaded
        // thumbnail.
        assertTrue(((ImageView) row.findViewById(R.id.imageviewThumb)).getDrawable() != null);
        // The list's JSON is stored with its URL as the key, and both articles are included.
        String cached = PreferenceManager.getDefaultSharedPreferences(activity).getString(CATEGORY_1, null);
        assertTrue(cached.contains("\"id\":\"2\"") && cached.contains("\"id\":\"1\""));
    }

    @Test
    public void aFailedFirstLoadToastsAndShowsTheCachedList() throws Exception {
        addArticles("1", 1, 2);
        serveArticles();
        loaded(launch().get(), 2);
        // With the server stopped, the second launch's download is refused, so its rows can only
        // come from the cache the first launch wrote.
        server.stop();

        MainActivity activity = loaded(launch().get(), 2);
        assertTrue(ShadowToast.showedToast("Không tải được dữ liệu"));
        assertEquals("Tin 2 | Nguồn 2", row(list(activity), 0));
    }

    @Test
    public void refreshPutsNewArticlesOnTopAndFiftyNewOnesReplaceTheList() throws Exception {
        addArticles("1", 1, 2);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 2);
        SwipeRefreshLayout.OnRefreshListener refresh = refresher(activity);

        // Nothing was added yet, so this refresh finds no newer article and the count stays at 2.
        refresh.onRefresh();
        waitFor(() -> ShadowToast.showedToast("Chưa có tin mới hơn"));
        assertEquals(2, list(activity).getCount());

        // Article 3 is newer than the top row, so the refresh puts it on top, giving 3 rows with
        // article 3 first.
        addArticles("1", 3, 3);
        serveArticles();
        refresh.onRefresh();
        waitFor(() -> list(activity).getCount() == 3);
        assertEquals("Tin 3 | Nguồn 3", row(list(activity), 0));
        assertTrue(ShadowToast.showedToast("Dữ liệu đã được cập nhật"));

        // Fifty new articles with ids 100 to 149 are served, none known to the list. The list is
        // then replaced rather than extended, leaving exactly 50 rows with 149 first.
        articles.clear();
        addArticles("1", 100, 149);
        serveArticles();
        refresh.onRefresh();
        waitFor(() -> list(activity).getCount() == 50);
        assertEquals("Tin 149 | Nguồn 149", row(list(activity), 0));
    }

    @Test
    public void anEmptyAnswerToARefreshOrAFirstLoadToastsAndKeepsTheList() throws Exception {
        addArticles("1", 1, 2);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 2);
        // From here every request gets an empty 200 body. The download reports that as success
        // with an empty string, and the screen must still toast the failure.
        answer("", new CountDownLatch(0));

        refresher(activity).onRefresh();
        waitFor(() -> "Không tải được dữ liệu".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list(activity).getCount());

        // The count is taken before the second launch, so exactly one more toast, the failure one,
        // is expected from its first load.
        int toasts = ShadowToast.shownToastCount();
        MainActivity again = launch().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        // Unlike the refused connection in the cache test, the empty answer leaves the new
        // activity's list with no rows.
        assertEquals(0, list(again).getCount());
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageWithoutDuplicates() throws Exception {
        addArticles("1", 1, 60);
        serveArticles();
        // Sixty articles load as one page of 50 rows, ids 60 down to 11.
        MainActivity activity = loaded(launch().get(), 50);
        // A new article on top moves article 11 from the first page to the second.
        addArticles("1", 61, 61);
        serveArticles();

        // Selecting row 49, the last loaded, is near enough to the end to fetch the next page.
        // Counted from the new top article 61, that page starts with 11 again, and 11 must not be
        // added twice.
        list(activity).setSelection(49);
        waitFor(() -> list(activity).getCount() == 60);
        // The 50 first-page rows plus articles 10 down to 1 give 60 rows, with article 1 last;
        // article 61 is never added by paging.
        assertEquals("Tin 1 | Nguồn 1", row(list(activity), 59));
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgainAtTheNextScroll() throws Exception {
        addArticles("1", 1, 60);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 50);
        // The next-page request now fails against the stopped server.
        server.stop();

        list(activity).setSelection(49);
        waitFor(() -> ShadowToast.showedToast("Không tải được dữ liệu"));
        // This is a new server on the same data file, and its port replaces the proxy setting.
        serve(data);
        // A different selection fires the scroll callback again. The failed page was not counted
        // as loaded, so it is requested again here.
        list(activity).setSelection(48);
        waitFor(() -> list(activity).getCount() == 60);
    }

    @Test
    public void tappingAnArticleOpensItsArticleScreen() throws Exception {
        addArticles("1", 1, 2);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 2);
        // Every fifth tap also asks for an interstitial, which never fills.
        for (int tap = 1; tap <= 5; tap++) {
            // Position 1 is article 1, the older of the two.
            assertEquals("http://news-api.example/api/get_noi_dung_tin?arcid=1",
                    tap(activity, list(activity), 1).getLoadUrl());
            // Back pops the article screen, and the list is looked up again because its view is
            // rebuilt.
            activity.onBackPressed();
            waitFor(() -> shown(activity) instanceof ListViewArcticle && list(activity) != null);
        }
    }

    @Test
    public void theRateDialogShowsAfterTheThirdSuccessfulFirstLoad() throws Exception {
        // There is one article in each category, so every first load yields one row.
        addArticles("1", 1, 1);
        addArticles("2", 2, 2);
        serveArticles();
        MainActivity activity = loaded(launch().get(), 1);
        activity.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> CATEGORY_2.equals(((ListViewArcticle) shown(activity)).base_url));
        loaded(activity, 1);
        // After two successful first loads the latest dialog is still a progress dialog, so no
        // rating prompt has appeared yet.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // Position 0 differs from the selected category 1, so a new list is created. Its first
        // load is the third success, and it is followed by the rating dialog.
        activity.getActionBar().setSelectedNavigationItem(0);
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rateTitle), shadowOf(rate).getTitle().toString());
        assertEquals(activity.getString(R.string.rateNotNow),
                rate.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void aListRecreatedWithoutItsUrlRestartsTheApp() throws Exception {
        addArticles("1", 1, 1);
        serveArticles();
        ActivityController<MainActivity> controller = launch();
        loaded(controller.get(), 1);

        // recreate destroys and rebuilds the activity. The restored list fragment has no base_url,
        // which must lead to a restart.
        controller.recreate();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // makeRestartActivityTask sets the clear-task flag, so the old task is wiped when the
        // launcher screen starts again.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
