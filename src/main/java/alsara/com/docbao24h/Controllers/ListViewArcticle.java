/*
 * Shows a scrollable list of news articles for one feed address, base_url, which must be set
 * before onCreate. Each download is an XMLParser task whose JSON result Gson parses into
 * arrArticles, the list that CustomAdapter draws. onCreate builds the adapter and starts the first
 * download. onCreateView wires the list, swipe-to-refresh and a scroll listener that asks for the
 * next page near the bottom. Every result goes through fillArctileToArrayList, which skips ids
 * already shown and then either appends or, on refresh, prepends or replaces. A failed first load
 * falls back to the copy saved in shared preferences, and every fifth tapped row starts an
 * interstitial ad.
 */
package alsara.com.docbao24h.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.transition.ChangeBounds;
import android.transition.Slide;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tjeannin.apprate.AppRate;

import alsara.com.docbao24h.Base.BaseFragment;
import alsara.com.docbao24h.Base.Common;
import alsara.com.docbao24h.Base.XMLParser;
import alsara.com.docbao24h.Model.Article;
import alsara.com.docbao24h.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 */
public class ListViewArcticle extends BaseFragment implements AdListener, InterstitialAdListener {
    Common common = new Common();
    private ListView listViewArticle;
    private CustomAdapter listViewAdapter;
    /**
     * Holds only the most recent download task. Each request overwrites it, so stopTask can cancel
     * only the latest one.
     */
    XMLParser XMLParserTask;
    public String base_url;

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The same list object is handed to CustomAdapter, so changing it and then calling
     * notifyDataSetChanged is how rows change on screen. Reassigning this field would leave the
     * adapter drawing the old list.
     */
    private ArrayList<Article> arrArticles = new ArrayList<Article>();
    Gson gson = new Gson();

    /**
     * These three native ads all use the same placement. getView picks one for each ad slot, and
     * each is drawn only once its social context is non-null.
     */
    private NativeAd nativeAd;
    private NativeAd nativeAd_2x;
    private NativeAd nativeAd_3x;

    private InterstitialAd interstitial;
    private AdRequest adRequest;

    private boolean isIntertitialLoading = false;// trạng thái check đã khởi tạo play ads hay chưa?
    private int countArcViewed = 0; // Biến đếm số tin đã đọc, nếu số tin đọc đc chia hết cho timeToShowInterstitial thì hiển thị quảng cáo
    public int timeToShowInterstitial = 5; // Thời gian giữa các lần hiện quảng cáo - Biến tomọc theo số tin đã đọc
    /**
     * Gates only the Google interstitial in displayInterstitial. The Facebook interstitial path
     * does not read it.
     */
    public boolean isShowInterstitial = true;

    public ListViewArcticle() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listview_arcticle, null);
        listViewArticle = (ListView) v.findViewById(R.id.listArticles);
        // The adapter is built in onCreate, which runs before this method, so it is already
        // non-null here.
        listViewArticle.setAdapter(listViewAdapter);
        listViewArticle.setOnItemClickListener(new ListViewClickLisenter());
        // The listener copies base_url now, so changing base_url afterwards does not change the
        // address used for paging.
        listViewArticle.setOnScrollListener(new EndlessScrollListener(this.base_url));
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshList();
            }
        });

        // The flag stops a rebuilt view from creating a second Google interstitial while one is
        // still pending. displayInterstitial clears it after showing, so the next view creation
        // loads a fresh one.
        if (!isIntertitialLoading) {//nếu là chưa tạo mới
            isIntertitialLoading = true;
            // Create the interstitial.
            interstitial = new InterstitialAd(this.getActivity());
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            // Create ad request.
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
        }
        return v;
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }


    /**
     * Opens the tapped article in a detail fragment and counts taps to pace interstitial ads.
     */
    public class ListViewClickLisenter implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Khúc show quảng cáo ở đây
            countArcViewed += 1;
            // With timeToShowInterstitial at 5, taps 5, 10 and 15 start an ad. A value of 0 would
            // make this modulo throw ArithmeticException.
            if (countArcViewed % timeToShowInterstitial == 0) {
                loadInterstitialAd();
            }

            ViewDetail vDetail = new ViewDetail();
            Slide slideTransition = new Slide(Gravity.RIGHT);
            slideTransition.setDuration(getResources().getInteger(R.integer.anim_duration_medium));
            ChangeBounds changeBoundsTransition = new ChangeBounds();
            changeBoundsTransition.setDuration(getResources().getInteger(R.integer.anim_duration_medium));


            vDetail.setEnterTransition(slideTransition);
            vDetail.setAllowEnterTransitionOverlap(false);
            vDetail.setAllowReturnTransitionOverlap(false);
            vDetail.setSharedElementEnterTransition(changeBoundsTransition);

            // Position i indexes arrArticles directly because the adapter is backed by that list.
            // A row drawn as an ad still maps to the article at the same index.
            vDetail.setLoadUrl("http://news-api.example/api/get_noi_dung_tin?arcid=" + arrArticles.get(i).id);
            vDetail.setArticle(arrArticles.get(i));
            // Replace whatever is in the container view with this fragment,
            // and add the transaction to the back stack

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, vDetail, "viewArcFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Pages through the feed. When the user scrolls near the end, the next page is requested using
     * the nextpage token of an article already in the list.
     */
    public class EndlessScrollListener implements ListView.OnScrollListener {

        /**
         * The number of rows left below the visible ones at which the next page is requested.
         */
        private int visibleThreshold = 5;
        /**
         * The row count seen when the last request's rows arrived. Growth past it means that
         * request has finished.
         */
        private int previousTotal = 0;
        private boolean loading = true;
        private String loadUrl;

        public EndlessScrollListener(String url){
            this.loadUrl = url;
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // loading starts true and clears when totalItemCount grows past previousTotal, or when a
            // page download fails. So a new page is asked for only after the previous one has added
            // rows or failed.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }

            }
            // Example: with 20 rows, 6 visible and the first visible at 9, 20 - 6 = 14 is at most
            // 9 + 5 = 14, so a page is requested. Lists under 10 rows never page.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)
                    && totalItemCount >= 10) {
                loading = true;

                //Run xml parser here:
                String url = "";
                // Adds the page parameter with & when the feed address already has a query string,
                // and with ? otherwise.
                if(loadUrl.contains("?")){
                    url = loadUrl + "&page=";
                }
                else{
                    url = loadUrl + "?page=";
                }
                try{
                    // The token is read from the article five rows from the end. With 20 rows,
                    // that is index 15. Any exception while building the address or the task leads
                    // to RestartApp and a return without starting a download.
                    XMLParserTask = new XMLParser(url + arrArticles.get(totalItemCount-5).nextpage);
                }
                catch(Exception ex){
                    RestartApp();
                    return;
                }

                // A successful page goes through the append path. The added rows raise
                // totalItemCount, and that clears loading on a later scroll.
                XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {
                    @Override
                    public void dataDownloadedSuccessfully(String data) {
                        //Update Your Views here
                        fillArctileToArrayList(data, false);
                    }

                    @Override
                    public void dataDownloadFailed() {
                        // No rows came, so the flag is cleared here for the next scroll to ask again.
                        loading = false;
                        ShowToast("Không tải được dữ liệu");
                    }

                    @Override
                    public void dataStartDownload() {
                        ShowToast("Đang tải thêm dữ liệu");
                    }
                });
                XMLParserTask.execute();
            }
        }


    }

    /**
     * Starts three native ad loads and the first article download before any view exists. All of
     * their callbacks come back to this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nativeAd = new NativeAd(getActivity(), getString(R.string.facebook_native_ad));
        nativeAd.setAdListener(this);
        nativeAd.loadAd();

        nativeAd_2x = new NativeAd(getActivity(), getString(R.string.facebook_native_ad));
        nativeAd_2x.setAdListener(this);
        nativeAd_2x.loadAd();

        nativeAd_3x = new NativeAd(getActivity(), getString(R.string.facebook_native_ad));
        nativeAd_3x.setAdListener(this);
        nativeAd_3x.loadAd();

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = common.getDisplaySize(display);

        // Both thumbnail sides come from the screen width. For a width of 1080 px, height is
        // floor(1080 / 4.8) = 225 and width is floor(1080 / 4.2) = 257.
        int height = (int) Math.floor(size.x / 4.8);
        int width = (int) Math.floor(size.x / 4.2);

        // The placeholder is resized once to the thumbnail size and shared by every row.
        Drawable placeholder = common.ResizeImage(getActivity(), R.mipmap.placeholder, width, height);

        // The layout passed here is not what rows use, because getView inflates its own row
        // layouts.
        listViewAdapter = new CustomAdapter(getActivity().getApplicationContext(), R.layout.activity_main, arrArticles);
        listViewAdapter.height = height;
        listViewAdapter.width = width;
        listViewAdapter.placeholder = placeholder;


        // The callbacks of this download touch listViewAdapter, so the adapter has to be set
        // before this call.
        populateFirstArticlesData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the delete action, since a menu shared with other screens may contain it.
        MenuItem deleteItem = menu.findItem(R.id.btnDelete);
        if (deleteItem != null) {
            deleteItem.setVisible(false);
        }
    }

    /**
     * Runs the first download with a progress dialog. On success it fills the list and runs the
     * rating prompt. On failure it shows the list saved by an earlier run instead.
     */
    private void populateFirstArticlesData() {
        try{
            XMLParserTask = new XMLParser(this.base_url);
        }
        catch(Exception ex){
            RestartApp();
            return;
        }

        XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                // Update Your Views here
                fillArctileToArrayList(data, false);
                DismissProgressDialog();
                rateApp();
            }

            @Override
            public void dataDownloadFailed() {
                DismissProgressDialog();
                ShowToast("Không tải được dữ liệu");

                // Falls back to whatever list the last successful first load or page load saved
                // under this feed address.
                displayOldData();
            }

            @Override
            public void dataStartDownload() {
                ShowProgressDialog("Đang tải dữ liệu");
            }
        });
        XMLParserTask.execute();

    }

    /**
     * Downloads the first page again for swipe-to-refresh and merges it through the refresh path
     * of fillArctileToArrayList.
     */
    public void refreshList() {
        // Run xml parser here:
        try{
            XMLParserTask = new XMLParser(this.base_url);
        }
        catch(Exception ex){
            RestartApp();
            return;
        }
        XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                //Update Your Views here
                mSwipeRefreshLayout.setRefreshing(false);

                fillArctileToArrayList(data, true);
            }

            @Override
            public void dataDownloadFailed() {
                mSwipeRefreshLayout.setRefreshing(false);
                ShowToast("Không tải được dữ liệu");
            }

            @Override
            public void dataStartDownload() {
                ShowToast("Đang tải dữ liệu");
            }
        });
        XMLParserTask.execute();
    }

    /**
     * Parses a JSON array of articles and keeps only those whose id is not already in arrArticles.
     * The isRefresh flag picks how they are merged: false appends and saves, true puts new items
     * at the top or replaces the list.
     */
    private void fillArctileToArrayList(String jsonString, boolean isRefresh) {
        if (!isRefresh) {
            Article[] resultArcs;
            try {
                // An empty answer parses to null and counts as a failed one.
                resultArcs = Objects.requireNonNull(gson.fromJson(jsonString, Article[].class));
            } catch (Exception e) {
                ShowToast("Không tải được dữ liệu");
                return;
            }


            // Check trùng các tin cũ
            ArrayList<Article> tmp = new ArrayList<Article>();
            // Each new id is compared against every existing id, so the cost is the response size
            // times the list size. Ids repeated within one response are not checked against each
            // other, so both copies are kept.
            for (Article value : resultArcs) {
                boolean found = false;
                for (Article checkvalue : arrArticles) {
                    if (value.id.compareTo(checkvalue.id) == 0) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    tmp.add(value);
                }
            }

            //Add ArrayList mới vào
            for (Article newarc : tmp) {
                arrArticles.add(newarc);
            }

            //Save danh sách dữ liệu tải về vào bộ nhớ trong
            saveCurrentList(this.base_url, this.arrArticles);
        } else {
            Article[] refreshArcList;
            try {
                refreshArcList = Objects.requireNonNull(gson.fromJson(jsonString, Article[].class));
            } catch (Exception e) {
                ShowToast("Không tải được dữ liệu");
                return;
            }
            // Check trùng các tin cũ
            ArrayList<Article> tmp = new ArrayList<Article>();
            for (Article value : refreshArcList) {
                boolean found = false;
                for (Article checkvalue : arrArticles) {
                    if (value.id.compareTo(checkvalue.id) == 0) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    tmp.add(value);
                }
            }

            // When exactly 50 articles in the refresh are unseen, the whole list is replaced by
            // the response, older articles are dropped and the view jumps to the top. Any other
            // count is merged into the existing list.
            if (tmp.size() == 50) {// xóa toàn bộ dữ liệu cũ để đổ mới dữ liệu
                arrArticles.clear();
                //Add ArrayList mới vào
                Collections.addAll(arrArticles, refreshArcList);

                listViewArticle.setSelection(0);
            } else {
                for (Article newarc : tmp) {
                    // Inserting each item at index 0 in turn reverses their order. Unseen items A,
                    // B, C end up at the top as C, B, A.
                    arrArticles.add(0, newarc);
                }
            }
            // The message depends only on how many unseen articles the refresh brought, including
            // the 50-item replace case.
            if (tmp.size() == 0) {
                ShowToast("Chưa có tin mới hơn");
            } else {
                ShowToast("Dữ liệu đã được cập nhật");
            }
        }

        // A single notify covers both paths. The early returns on parse failure skip it, since the
        // list has not changed.
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * The list is stored as JSON text under the given key. commit writes it synchronously before
     * returning.
     */
    private void saveCurrentList(String title, ArrayList<Article> arl) {

        String saveJson = gson.toJson(arl);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(title, saveJson).commit();

    }

    private void displayOldData() {
        // Reads the list saved under the current feed address, or null when nothing was saved
        // before.
        String olddata_json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(this.base_url, null);

        if (olddata_json != null) {
            Article[] article = gson.fromJson(olddata_json, Article[].class);

            // The saved articles are appended to whatever arrArticles already holds, without the
            // id check used for downloads.
            Collections.addAll(arrArticles, article);
            listViewAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Draws each article row with a thumbnail loaded by Picasso, and turns every eighth position
     * into a native ad when the chosen ad has loaded.
     */
    public class CustomAdapter extends ArrayAdapter<Article> {
        private static final int AD_INDEX = 2;
        private NativeAd ad;
        private Context context;
        /**
         * Holds the article bound by the latest getView call. It is overwritten on every call.
         */
        Article article;
        ArrayList<Article> array;
        public int width;
        public int height;
        public Drawable placeholder;

        public CustomAdapter(Context context, int resource, ArrayList<Article> array) {
            super(context, resource, array);

            this.array = array;
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Even and odd positions are reported as separate view types. getView still inflates a
            // new layout for every non-null article, so a recycled view is replaced either way.
            return (position % 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This view is returned only when the article at this position is null. Every other
            // branch inflates its own layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.my_grid,null);
            }

            article = array.get(position);


            if (article != null) {

                // Example: positions 8, 16, 24 and so on become ad slots. Position 0 is always an
                // article.
                if (position % 8 == 0 && position > 0) {
                    LayoutInflater inflater = LayoutInflater.from(context);

                    convertView = inflater.inflate(R.layout.native_facebook, null);
                    // The ad is chosen from position / 9. Position 8 gives 0, so nativeAd_3x. 16
                    // gives 1, so nativeAd. 24 gives 2, so nativeAd_2x. 32 gives 3, so nativeAd_3x
                    // again. 40 gives 4, so nativeAd_2x.
                    int x = position / 9;
                    if (x % 3 == 0) {
                        // Add the Native Ad to the native container

                        if (nativeAd_3x.getAdSocialContext() != null) {
                            // A non-null social context is taken as the sign this ad has loaded.
                            // Otherwise the slot falls back to a normal article row.
                            LinearLayout facebookAdView = (LinearLayout) convertView.findViewById(R.id.ad_unit);
                            ImageView nativeAdIcon = (ImageView) facebookAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = (TextView) facebookAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = (TextView) facebookAdView.findViewById(R.id.native_ad_body);
                            MediaView nativeAdMedia = (MediaView) facebookAdView.findViewById(R.id.native_ad_media);
                            TextView nativeAdSocialContext = (TextView) facebookAdView.findViewById(R.id.native_ad_social_context);
                            Button nativeAdCallToAction = (Button) facebookAdView.findViewById(R.id.native_ad_call_to_action);

                            // Setting the Text
                            nativeAdSocialContext.setText(nativeAd_3x.getAdSocialContext());
                            nativeAdCallToAction.setText(nativeAd_3x.getAdCallToAction());
                            nativeAdTitle.setText(nativeAd_3x.getAdTitle());
                            nativeAdBody.setText(nativeAd_3x.getAdBody());

                            // Download and Dispaly native ad's icon
                            NativeAd.Image adIcon = nativeAd_3x.getAdIcon();
                            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                            nativeAdMedia.setNativeAd(nativeAd_3x);
                            nativeAdMedia.setAutoplay(true);

                            // Register the ad view for click listener
                            nativeAd_3x.registerViewForInteraction(facebookAdView);


                            nativeAdCallToAction.setVisibility(View.VISIBLE);
                        } else {
                            convertView = LayoutInflater.from(context).inflate(R.layout.my_grid,null);
                            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
                            TextView tvSource = (TextView) convertView.findViewById(R.id.source);


                            tvTitle.setText(article.title);

                            tvSource.setText(article.source);
                            ImageView imageviewThumb = (ImageView) convertView.findViewById(R.id.imageviewThumb);
                            // Picasso resizes the thumbnail to the size computed in onCreate and
                            // shows the shared placeholder until the image arrives.
                            Picasso.with(context)
                                    .load(article.thumb)
                                    .resize(width, height)
                                    .placeholder(placeholder)
                                    .into(imageviewThumb);
                        }

                    } else if (x % 2 == 0) {

                        // Same binding as the block above, using the second native ad.
                        if (nativeAd_2x.getAdSocialContext() != null) {
                            LinearLayout facebookAdView = (LinearLayout) convertView.findViewById(R.id.ad_unit);
                            ImageView nativeAdIcon = (ImageView) facebookAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = (TextView) facebookAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = (TextView) facebookAdView.findViewById(R.id.native_ad_body);
                            MediaView nativeAdMedia = (MediaView) facebookAdView.findViewById(R.id.native_ad_media);
                            TextView nativeAdSocialContext = (TextView) facebookAdView.findViewById(R.id.native_ad_social_context);
                            Button nativeAdCallToAction = (Button) facebookAdView.findViewById(R.id.native_ad_call_to_action);

                            // Setting the Text
                            nativeAdSocialContext.setText(nativeAd_2x.getAdSocialContext());
                            nativeAdCallToAction.setText(nativeAd_2x.getAdCallToAction());

                            nativeAdTitle.setText(nativeAd_2x.getAdTitle());

                            nativeAdBody.setText(nativeAd_2x.getAdBody());

                            // Download and Dispaly native ad's icon
                            NativeAd.Image adIcon = nativeAd_2x.getAdIcon();
                            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                            nativeAdMedia.setNativeAd(nativeAd_2x);
                            nativeAdMedia.setAutoplay(true);

                            // Register the ad view for click listener
                            nativeAd_2x.registerViewForInteraction(facebookAdView);


                            nativeAdCallToAction.setVisibility(View.VISIBLE);
                        } else {
                            convertView = LayoutInflater.from(context).inflate(R.layout.my_grid,null);
                            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
                            TextView tvSource = (TextView) convertView.findViewById(R.id.source);


                            tvTitle.setText(article.title);

                            tvSource.setText(article.source);
                            ImageView imageviewThumb = (ImageView) convertView.findViewById(R.id.imageviewThumb);
                            Picasso.with(context)
                                    .load(article.thumb)
                                    .resize(width, height)
                                    .placeholder(placeholder)
                                    .into(imageviewThumb);
                        }
                    } else {
                        // Same binding as the blocks above, using the first native ad.
                        if (nativeAd.getAdSocialContext() != null) {
                            LinearLayout facebookAdView = (LinearLayout) convertView.findViewById(R.id.ad_unit);
                            ImageView nativeAdIcon = (ImageView) facebookAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = (TextView) facebookAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = (TextView) facebookAdView.findViewById(R.id.native_ad_body);
                            MediaView nativeAdMedia = (MediaView) facebookAdView.findViewById(R.id.native_ad_media);
                            TextView nativeAdSocialContext = (TextView) facebookAdView.findViewById(R.id.native_ad_social_context);
                            Button nativeAdCallToAction = (Button) facebookAdView.findViewById(R.id.native_ad_call_to_action);

                            // Setting the Text
                            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                            nativeAdTitle.setText(nativeAd.getAdTitle());

                            nativeAdBody.setText(nativeAd.getAdBody());

                            // Download and Dispaly native ad's icon
                            NativeAd.Image adIcon = nativeAd.getAdIcon();
                            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                            nativeAdMedia.setNativeAd(nativeAd);
                            nativeAdMedia.setAutoplay(true);

                            // Register the ad view for click listener
                            nativeAd.registerViewForInteraction(facebookAdView);

                            nativeAdCallToAction.setVisibility(View.VISIBLE);
                        } else {
                            convertView = LayoutInflater.from(context).inflate(R.layout.my_grid,null);
                            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
                            TextView tvSource = (TextView) convertView.findViewById(R.id.source);


                            tvTitle.setText(article.title);

                            tvSource.setText(article.source);
                            ImageView imageviewThumb = (ImageView) convertView.findViewById(R.id.imageviewThumb);
                            Picasso.with(context)
                                    .load(article.thumb)
                                    .resize(width, height)
                                    .placeholder(placeholder)
                                    .into(imageviewThumb);
                        }
                    }

                } else {
                    // The normal article row, used for every position that is not an ad slot.
                    convertView = LayoutInflater.from(context).inflate(R.layout.my_grid,null);
                    TextView tvTitle = (TextView)convertView.findViewById(R.id.title);
                    TextView tvSource = (TextView)convertView.findViewById(R.id.source);


                    tvTitle.setText(article.title);

                    tvSource.setText(article.source);
                    ImageView imageviewThumb =(ImageView)convertView.findViewById(R.id.imageviewThumb);
                    Picasso.with(context)
                            .load(article.thumb)
                            .resize(width, height)
                            .placeholder(placeholder)
                            .into(imageviewThumb);
                }
            }

            return convertView;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here keeps a running download from delivering its result after the fragment is
        // no longer visible.
        stopTask();
    }

    public void stopTask() {
        // Only a running task is cancelled. A finished or pending one is left as it is.
        if(XMLParserTask!=null && XMLParserTask.getStatus() == AsyncTask.Status.RUNNING){
            XMLParserTask.cancel(true);
        }
    }

    /**
     * Called after each successful first load. The custom dialog is handed to AppRate with prompt
     * rules of at least three launches and no minimum days.
     */
    private void rateApp() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rateTitle))
                .setMessage(getString(R.string.rateMessage))
                .setPositiveButton(getString(R.string.rateYes), null)
                .setNegativeButton(getString(R.string.rateNo), null)
                .setNeutralButton(getString(R.string.rateNotNow), null);

        new AppRate(getActivity())
                .setCustomDialog(dialog)
                .setMinDaysUntilPrompt(0)
                .setMinLaunchesUntilPrompt(3)
                .init();
    }

    /**
     * Shows the Google interstitial only when it has loaded and isShowInterstitial allows it.
     * Clearing the flag lets the next onCreateView load a new one.
     */
    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded() && isShowInterstitial) {
            interstitial.show();
            isIntertitialLoading = false;
        }
    }

    private com.facebook.ads.InterstitialAd interstitialAdFacebook;

    /**
     * Builds a new Facebook interstitial on each call, with this fragment as listener. The ad is
     * shown from onAdLoaded once its load completes.
     */
    private void loadInterstitialAd() {
        // Instantiate a Facebook InterstitialAd object.
        interstitialAdFacebook = new com.facebook.ads.InterstitialAd(getActivity(), "YOUR_PLACEMENT_ID");
        interstitialAdFacebook.setAdListener(this);

        // Load ads into Interstitial Ads
        interstitialAdFacebook.loadAd();
        // Show the ad

        if(interstitialAdFacebook != null){
            if (interstitialAdFacebook.isAdLoaded()) {
                interstitialAdFacebook.show();
            }
        }
        else{
            displayInterstitial();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * This fragment also listens to the three native ads, so their loads arrive here too. The
     * interstitial is shown only when that object exists and reports itself loaded.
     */
    @Override
    public void onAdLoaded(Ad ad) {

        if (interstitialAdFacebook != null) {
            if (interstitialAdFacebook.isAdLoaded()) {
                interstitialAdFacebook.show();
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Releasing the ad and nulling the field stops later native ad loads from showing an
        // interstitial again through onAdLoaded.
        interstitialAdFacebook.destroy();
        interstitialAdFacebook=null;
    }
}
