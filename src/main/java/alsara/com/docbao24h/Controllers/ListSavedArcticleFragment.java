/*
 * Shows the articles saved as a JSON array under the preference key "savedArc" in a list, and lets
 * the user open or clear them. onCreate sizes the thumbnails from the screen width, builds the
 * adapter over arrArticles and loads the stored array into it. onCreateView then attaches that
 * adapter to the ListView. Tapping a row opens a ViewDetail fragment for that article, and
 * deleteSavedArc empties both the stored value and the list.
 */
package alsara.com.docbao24h.Controllers;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import alsara.com.docbao24h.Adapter.CustomAdapter;
import alsara.com.docbao24h.Base.BaseFragment;
import alsara.com.docbao24h.Base.Common;
import alsara.com.docbao24h.Model.Article;
import alsara.com.docbao24h.R;

import java.util.ArrayList;

public class ListSavedArcticleFragment extends BaseFragment {

    /**
     * Backing list shared by the adapter and the click listener; a row position in the ListView
     * indexes directly into it.
     */
    private ArrayList<Article> arrArticles = new ArrayList<Article>();
    private CustomAdapter listArticlesAdapter;
    Gson gson = new Gson();
    Common common = new Common();
    MenuItem deleteItem;
    MenuItem saveItem;
    public ListSavedArcticleFragment() {
        isShowingDropDownActionBar = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        deleteItem = menu.findItem(R.id.btnDelete);
        saveItem = menu.findItem(R.id.btnSave);
        // findItem returns null when the inflated menu lacks the item, so each one is guarded;
        // this screen hides save and shows delete.
        if(saveItem != null) saveItem.setVisible(false);
        if(deleteItem != null) deleteItem.setVisible(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A retained instance keeps arrArticles and the adapter across configuration changes, so
        // onCreate, and with it the load from preferences, is not run again.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_list_saved_arcticle,
                container, false);

        ListView listArticles = (ListView) rootView
                .findViewById(R.id.listSavedArticles);
        // The adapter already exists here because onCreate runs before onCreateView.
        listArticles.setAdapter(listArticlesAdapter);
        listArticles.setOnItemClickListener(new ListViewClickLisenter());
        return listArticles;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = common.getDisplaySize(display);
        // The thumbnail size comes from the screen width alone: for a width of 1080, 1080/4.2
        // gives 257 and 1080/4.8 gives 225.
        int width = (int) (Math.floor(size.x/4.2));
        int height = (int) (Math.floor(size.x/4.8));
        Drawable placeholder = common.ResizeImage(getActivity(), R.mipmap.placeholder, width, height);
        listArticlesAdapter = new CustomAdapter(getActivity().getApplicationContext(),
                R.layout.activity_main, arrArticles);
        listArticlesAdapter.height = height;
        listArticlesAdapter.width = width;
        listArticlesAdapter.placeholder = placeholder;
        fillArctileToArrayList();
    }
    private void fillArctileToArrayList() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String olddata_json = settings.getString("savedArc",null);
        if(olddata_json != null){
            Article[] resultArcs = gson.fromJson(olddata_json , Article[].class);
            // Each stored entry is appended without clearing the list first, so this relies on
            // being called only once per instance.
            for(Article value : resultArcs){
                arrArticles.add(value);
            }
            listArticlesAdapter.notifyDataSetChanged();
        }
    }
    public void deleteSavedArc(){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        // Putting null removes the key, so a later load finds nothing; commit writes synchronously
        // before the in-memory list is cleared.
        editor.putString("savedArc", null);
        editor.commit();
        arrArticles.clear();
        listArticlesAdapter.notifyDataSetChanged();
    }
    public class ListViewClickLisenter implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            ViewDetail vDetail = new ViewDetail();
            // The detail content is fetched by the article id appended to the query string; the
            // position indexes arrArticles, which must match the adapter's rows.
            vDetail.setLoadUrl("http://news-api.example/api/get_noi_dung_tin?arcid="+ arrArticles.get(position).id);
            Log.d("CURRENT","http://news-api.example/api/get_noi_dung_tin?arcid="+ arrArticles.get(position).id);
            vDetail.setArticle(arrArticles.get(position));
            // Replacing the container and adding the change to the back stack lets Back return to
            // this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, vDetail, "viewArcFragment")
                    .addToBackStack(null).commit();

        }
    }
}
