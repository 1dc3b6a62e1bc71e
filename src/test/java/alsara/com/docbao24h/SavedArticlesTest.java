/*
 * Tests for saved articles. They cover saving from the article screen and opening the saved list
 * from the menu, with the drop-down hidden and only delete shown. They also cover opening a saved
 * article and returning to that list, deleting everything, and the case with nothing saved.
 */
package alsara.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alsara.com.docbao24h.Controllers.ListSavedArcticleFragment;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesTest extends AppFixture {

    private MainActivity activity;

    /**
     * Article 2 is inserted last at index 0, so row 0 is article 2 and row 1 is article 1.
     */
    private void launchWithTwoArticles() throws Exception {
        addArticle(0, "1", "1");
        addArticle(0, "2", "1");
        serveArticles();
        activity = loaded(launch().get(), 2);
    }

    /**
     * Opens the article at that position and saves it, then goes back. It waits for the category
     * list's two rows again so the next step starts from the list.
     */
    private void save(int position) {
        tap(activity, list(activity), position);
        shadowOf(activity).clickMenuItem(R.id.btnSave);
        activity.onBackPressed();
        loaded(activity, 2);
    }

    private ListView openSaved() {
        // The menu item replaces the container's fragment and puts the change on the back stack.
        shadowOf(activity).clickMenuItem(R.id.btnSavedList);
        waitFor(() -> shown(activity) instanceof ListSavedArcticleFragment);
        return (ListView) activity.findViewById(R.id.listSavedArticles);
    }

    @Test
    public void theMenuItemOpensTheSavedArticlesInTheOrderSavedWithoutTheDropDown() throws Exception {
        launchWithTwoArticles();
        // Article 1 is saved before article 2, and the saved list keeps that order, oldest save
        // first.
        save(1);
        save(0);
        // Kept to check that back returns this same fragment instance rather than a new one.
        Fragment categoryList = shown(activity);
        ListView saved = openSaved();
        assertEquals(2, saved.getCount());
        assertEquals("Tin 1 | Nguồn 1", row(saved, 0));
        assertEquals("Tin 2 | Nguồn 2", row(saved, 1));
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.btnDelete).isVisible());
        assertFalse(menu.findItem(R.id.btnSave).isVisible());

        // Back pops the saved list, and the category list's resume brings the drop-down back.
        activity.onBackPressed();
        loaded(activity, 2);
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getActionBar().getNavigationMode());
        assertSame(categoryList, shown(activity));
    }

    @Test
    public void tappingASavedArticleOpensItAndBackReturnsToTheSavedList() throws Exception {
        launchWithTwoArticles();
        save(1);
        // Row 0 of the saved list is article 1, the only one saved.
        tap(activity, openSaved(), 0);
        TextView text = (TextView) activity.findViewById(R.id.id_html);
        waitFor(() -> text.getText().toString().contains("Nội dung 1"));

        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof ListSavedArcticleFragment);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listSavedArticles)).getCount());
    }

    @Test
    public void deleteEmptiesTheSavedArticles() throws Exception {
        launchWithTwoArticles();
        save(0);
        save(1);
        ListView saved = openSaved();
        // Delete clears everything in one step, and the open saved list shows 0 rows without any
        // wait.
        shadowOf(activity).clickMenuItem(R.id.btnDelete);
        assertEquals(0, saved.getCount());

        activity.onBackPressed();
        loaded(activity, 2);
        // Reopening builds a new saved list, which shows the deletion was stored and not only
        // removed from the view.
        assertEquals(0, openSaved().getCount());
    }

    @Test
    public void withNothingSavedTheSavedListIsEmpty() throws Exception {
        launchWithTwoArticles();
        // With nothing saved, the list still opens, with no rows.
        assertEquals(0, openSaved().getCount());
    }
}
