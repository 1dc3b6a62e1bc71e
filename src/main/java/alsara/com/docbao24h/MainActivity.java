/*
 * Hosts one container whose content the action bar's list navigation chooses. Category names and
 * their URLs come from two parallel string arrays, and choosing a new position creates a
 * ListViewArcticle given the matching URL. Menu items act on whichever fragment is showing: save
 * and share go to the article screen found by its tag, and delete goes to the saved list in the
 * container. The saved-list item pushes that list onto the back stack.
 */
package alsara.com.docbao24h;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import alsara.com.docbao24h.Controllers.ListSavedArcticleFragment;
import alsara.com.docbao24h.Controllers.ListViewArcticle;
import alsara.com.docbao24h.Controllers.ViewDetail;

/**
 * The launcher: the action bar's drop-down chooses the category whose list fills the container;
 * the menu's items go to the screen shown, and one opens the saved articles.
 */
public class MainActivity extends FragmentActivity implements ActionBar.OnNavigationListener {
    private String[] categoryUrls;
    /**
     * Position of the category whose list is in the container. It starts at -1, so the first
     * report of position 0 always loads the first category.
     */
    private int selectedCategory = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This array is indexed by drop-down position, so it and category_names must list the
        // categories in the same order.
        categoryUrls = getResources().getStringArray(R.array.category_urls);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Installing the callbacks in list mode makes the action bar report its current selection,
        // which is what loads the first list at launch.
        actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(this,
                R.array.category_names, android.R.layout.simple_spinner_dropdown_item), this);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The drop-down may report the category already shown again; its list is kept, not reloaded.
        if (itemPosition == selectedCategory) {
            return true;
        }
        selectedCategory = itemPosition;
        ListViewArcticle listFragment = new ListViewArcticle();
        // The URL is assigned as a field rather than through fragment arguments. A list the system
        // recreates therefore has none, and the tests show that case ends in a restart.
        listFragment.base_url = categoryUrls[itemPosition];
        // The replace is not added to the back stack, so switching categories builds no history.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, listFragment)
                .commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The lookup is by tag on every item, so it finds the article screen only while one with
        // that tag is added.
        ViewDetail viewDetail = (ViewDetail) getSupportFragmentManager().findFragmentByTag("viewArcFragment");
        switch (item.getItemId()) {
            case R.id.btnSave:
                viewDetail.savearc();
                return true;
            case R.id.btnShare:
                viewDetail.sharearc();
                return true;
            // The cast expects the saved list to fill the container. The screens hide the delete
            // item elsewhere, as the menu tests check.
            case R.id.btnDelete:
                ((ListSavedArcticleFragment) getSupportFragmentManager().findFragmentById(R.id.container))
                        .deleteSavedArc();
                return true;
            case R.id.btnSavedList:
                // The back stack lets back pop the saved list and restore the very category
                // fragment it replaced, which SavedArticlesTest checks with assertSame.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ListSavedArcticleFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
