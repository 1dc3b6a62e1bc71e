/*
 * Shows one news article in a fragment. It downloads the page at loadUrl with OkHttp, removes its
 * style blocks and renders the HTML into a TextView through Html.fromHtml, using an image getter
 * that hands back placeholders and fills them as images arrive. It also loads a banner ad once a
 * config download settles, fills a Facebook native ad container when that ad loads, and pops the
 * back stack on a leftward swipe over the text. Callers must set the URL and article before the
 * view is created, because the request is built in onCreateView and sharing reads both. savearc
 * keeps a deduplicated JSON list of saved articles in default shared preferences.
 */
package alsara.com.docbao24h.Controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import alsara.com.docbao24h.Base.BaseFragment;
import alsara.com.docbao24h.Base.XMLParser;
import alsara.com.docbao24h.Model.Article;
import alsara.com.docbao24h.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * setRetainInstance(true) in onCreateView keeps this instance, with its article, URL and running
 * tasks, across configuration changes.
 */
public class ViewDetail extends BaseFragment {
    private TextView textView;
    private RelativeLayout relativeLayout;
    private ScrollView scrollView;

    private String loadUrl;
    private Article article;
    /**
     * Read once at the end of onCreateView, after the online request has already been queued.
     */
    private boolean isViewOffline = false;
    private boolean isBtnSaveShow = true;

    /**
     * Positions of the last ACTION_DOWN and ACTION_UP on the text view; min_distance is the number
     * of pixels a swipe must exceed along its main axis to count.
     */
    private float downX, downY, upX, upY;
    private int min_distance = 100;

    private WebView webViewArticle;
    /**
     * Created only by viewOnline; stopTask cancels it while it is running.
     */
    private XMLParser getHTML;

    AdView mAdView;
    AdRequest adRequest;

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;
    /**
     * Written on the OkHttp callback thread and read inside the Runnable posted to the UI thread,
     * and again as the fallback text in viewOnline.
     */
    private String aFinalString;
    private Button btnShare;




    /**
     * sharearc reads the title from this, so setArticle must have been called before the share
     * button is pressed.
     */
    public Article GetViewingArticle(){
        return  article;

    }

    public void setBtnSaveShow(boolean btnSaveShow)
    {
        this.isBtnSaveShow = btnSaveShow;
    }
    public void setViewOffline(boolean viewOffline)
    {
        this.isViewOffline = viewOffline;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here keeps a running page download from delivering results while the fragment
        // is stopped.
        stopTask();
    }
    public void stopTask() {
        if (getHTML != null) {
            // Only a running task is cancelled; cancel(true) also lets the background thread be
            // interrupted.
            if (getHTML.getStatus() == AsyncTask.Status.RUNNING)
                getHTML.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        final View v = inflater.inflate(R.layout.view_detail_arcticle, container, false);
        final LinearLayout layout = (LinearLayout) v.findViewById(R.id.contentWebView);
        btnShare=(Button)v.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharearc();
            }
        });
        relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeId);
        scrollView = (ScrollView) v.findViewById(R.id.id_ScrollView);
        textView = (TextView) v.findViewById(R.id.id_html);
        mAdView = (AdView)v.findViewById(R.id.adView);
        // Built once and reused by every loadAd call in the config listener below.
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("")
                .build();
        // A worked example: down at x=100 and up at x=250 gives deltaX=-150, which is larger than
        // a small deltaY and larger than 100, so the back stack is popped. Down at x=300 and up at
        // x=120 gives deltaX=180, which only logs. Returning true for ACTION_DOWN is what keeps
        // this listener receiving the ACTION_UP of the same gesture.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Events other than down and up, such as ACTION_MOVE, fall through and return
                // false.
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        result = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upX = event.getX();
                        upY = event.getY();

                        float deltaX = downX - upX;
                        float deltaY = downY - upY;

                        // swipe horizontal
                        if(Math.abs(deltaX) > Math.abs(deltaY))
                        {
                            if(Math.abs(deltaX) > min_distance)
                            {
                                // left or right
                                if(deltaX < 0) { Log.d("====","LEFT ======");
                                    // Leaves this article and returns to the previous fragment on
                                    // the back stack.
                                    getFragmentManager().popBackStack();
                                    result = true; }
                                if(deltaX > 0) { Log.d("====","RIGHT ======"); result = true; }
                            }
                            else
                            {
                                //not long enough swipe...
                                result = false;
                            }
                        }
                        // swipe vertical
                        else
                        {
                            if(Math.abs(deltaY) > min_distance)
                            {
                                // top or down
                                if(deltaY < 0) { Log.d("====","TOP ======"); result = true; }
                                if(deltaY > 0) { Log.d("====","BOTTOM ======"); result = true; }
                            }
                            else
                            {
                                result = false;
                            }
                        }


                        break;
                    }
                }
                return result;
            }
        });
        OkHttpClient client = new OkHttpClient();
        // Uses loadUrl as it stands when the view is created, so setLoadUrl must be called before
        // the fragment is shown.
        Request request = new Request.Builder().url(loadUrl).build();

        // enqueue runs the callbacks on an OkHttp worker thread, so every change to a view is
        // posted to the UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure (Call call, IOException e) {
                Log.e("APp", e.toString());
            }

            @Override
            public void onResponse (Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole response body into memory in one go.
                    aFinalString = response.body().string();
                    // The lazy pattern removes each style element with its contents separately, so
                    // "<style>a{}</style><p>x</p><style>b{}</style>" becomes "<p>x</p>" and the
                    // text between the blocks is kept.
                    aFinalString = aFinalString.replaceAll("<style([\\s\\S]+?)</style>", "");
                    // The user may have left the screen before the page came; then it is not shown.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The parser receives the text view so that each image, once loaded,
                            // can refresh it.
                            URLImageParser p = new URLImageParser(textView,getContext());
                            Html.fromHtml(aFinalString, p, null);
                            textView.setText(Html.fromHtml(aFinalString, p, null));
                        }
                    });
                } else  {
                    Log.e("APp", "Error");
                }
            }
        });
        try {
            // The downloaded config text is ignored; success or failure of this request only
            // decides when the banner ad is requested.
            XMLParser taskLoadConfig = new XMLParser(getString(R.string.app_config_url));
            taskLoadConfig.setDataDownloadListener(new XMLParser.DataDownloadListener() {
                                                       @Override
                                                       public void dataDownloadedSuccessfully(String data) {
                                                           try {
                                                               mAdView.loadAd(adRequest);

                                                           } catch (Exception ect) {
                                                               // The same request is tried once more if the first
                                                               // loadAd call throws.
                                                               mAdView.loadAd(adRequest);
                                                           }
                                                       }

                                                       @Override
                                                       public void dataDownloadFailed() {
                                                           mAdView.loadAd(adRequest);
                                                       }

                                                       @Override
                                                       public void dataStartDownload() {

                                                       }
                                                   }

            );

            // Runs the config download asynchronously; any exception from setting it up is only
            // printed, so the banner is then never requested.
            taskLoadConfig.execute();
        }catch (Exception exc) {
            exc.printStackTrace();
        }
        // The placement id comes from resources; the ad UI is built only in onAdLoaded.
        nativeAd = new NativeAd(getActivity(), getString(R.string.facebook_native_ad));
        nativeAd.setAdListener(new AdListener() {

            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }

            @Override
            public void onError(Ad ad, AdError error){

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad view is built only when the ad supplies a social context text; otherwise
                // the container stays empty.
                if(nativeAd.getAdSocialContext()!=null) {
                    nativeAdContainer = (LinearLayout) v.findViewById(R.id.native_ad_container);

                    // Inflate the Ad view.
                    if (getContext() == null) {
                        // The ad may finish loading after the fragment is detached, when there is
                        // no context to inflate with.
                        return;
                    }
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    adView = (LinearLayout) inflater.inflate(R.layout.native_facebook, nativeAdContainer, false);
                    // Attached before it is filled, so the container shows the layout as soon as
                    // the fields are set.
                    nativeAdContainer.addView(adView);

                    // Create native UI using the ad metadata.
                    ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                    TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                    MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                    Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

                    // Set the Text.
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdBody.setText(nativeAd.getAdBody());

                    // Download and display the ad icon.
                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    // The icon is downloaded by the ad library and placed into the image view.
                    NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                    // Download and display the cover image.
                    nativeAdMedia.setNativeAd(nativeAd);
                    nativeAdMedia.setAutoplay(true);

                    // Register the ad view to listen for clicks.
                    nativeAd.registerViewForInteraction(adView);
                    nativeAdCallToAction.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();




        // Runs in addition to the online load started above.
        if(isViewOffline) {
             viewOffline();
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share item's visibility is only set when the save item exists, so both are expected
        // to come from the same menu resource.
        MenuItem saveItem = menu.findItem(R.id.btnSave);
        MenuItem shareItem = menu.findItem(R.id.btnShare);

        if (saveItem != null) {
            saveItem.setVisible(true);
            shareItem.setVisible(true);
        }
        MenuItem delItem = menu.findItem(R.id.btnDelete);
        if (delItem != null) {
            delItem.setVisible(false);
        }
    }

    /**
     * Returns early when the article already carries content. If creating the task throws, the app
     * is restarted through RestartApp instead.
     */
    private void viewOnline()
    {
        try {
            if(article.content != null)
                return;
            getHTML = new XMLParser(loadUrl);
        } catch (Exception e1)
        {
            RestartApp();
            return;
        }
        getHTML.setDataDownloadListener(new XMLParser.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                if (data == null) {
                    // A null result is replaced with a fixed message so that something is
                    // rendered.
                    data = "Không tải được dữ liệu";
                }
                // The literal text "null" is treated as no data, and the page text from the OkHttp
                // request is rendered in its place.
                if (data != null && !TextUtils.equals(data, "null")) {

                    URLImageParser p = new URLImageParser(textView, getActivity());
                    Spanned htmlSpan = Html.fromHtml(data, p, null);
                    textView.setText(htmlSpan);
                } else {
                    URLImageParser p = new URLImageParser(textView, getActivity());
                    Spanned htmlSpan = Html.fromHtml(aFinalString, p, null);
                    textView.setText(htmlSpan);
                }
            }

            @Override
            public void dataDownloadFailed() {
            }

            @Override
            public void dataStartDownload() {
            }
        });
        getHTML.execute();
    }
    private void viewOffline()
    {
    }


    /**
     * Reads the saved JSON array under "savedArc", appends the current article only if no saved
     * entry has an equal id, and writes the whole list back. For example, with saved ids "1" and
     * "2", saving id "2" leaves the list unchanged but still rewrites it and shows the toast,
     * while saving id "3" appends it at the end.
     */
    public void savearc()
    {
        String olddata_json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedArc", null);

        ArrayList<Article> newlist_saved_arcs = new ArrayList<>();

        Gson gson = new Gson();
        if (olddata_json != null) {
            Article[] old_saved_article = gson.fromJson(olddata_json, Article[].class);


            // An empty JSON array leaves the list empty; the saved order is kept.
            Collections.addAll(newlist_saved_arcs, old_saved_article);

        }

        boolean tmp_found = false;
        for(Article value : newlist_saved_arcs)
        {
            if(value.id.compareTo(article.id) == 0)
            {
                tmp_found = true;
                break;
            }
        }
        if(!tmp_found)
            newlist_saved_arcs.add(article);


        String json = gson.toJson(newlist_saved_arcs);
        // commit writes synchronously, so the list is stored before the toast appears.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("savedArc", json).commit();

        ShowToast("Đã lưu tin");
    }

    /**
     * Opens the system chooser with plain text whose subject is the title and whose body is the
     * title, a newline, then the URL.
     */
    public void sharearc()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, GetViewingArticle().title);
        share.putExtra(Intent.EXTRA_TEXT, GetViewingArticle().title + "\n" + getLoadUrl());
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
    /**
     * Html.fromHtml calls getDrawable for each img tag while it builds the text and expects a
     * Drawable back immediately, so an empty URLDrawable is returned and filled in later. The
     * urlDrawable field is replaced on every call and holds only the last image.
     */
    public class URLImageParser implements Html.ImageGetter {
        private URLDrawable urlDrawable;
        Context c;
        View container;

        /***
         * Construct the URLImageParser which will execute AsyncTask and refresh the container
         */
        public URLImageParser(View t, Context c) {
            this.c = c;
            this.container = t;
        }

        @Override
        public Drawable getDrawable(String source) {
            urlDrawable = new URLDrawable();

            // get the actual source
            ImageGetterAsyncTask asyncTask =
                    new ImageGetterAsyncTask( urlDrawable);


            // Each image gets its own task and its own placeholder.
            asyncTask.execute(source);

            // return reference to URLDrawable which will asynchronously load the image specified in the src tag
            return urlDrawable;
        }

        /**
         * Takes a URL string in args[0] and the LevelListDrawable to fill in args[1]. It decodes
         * the bitmap on a background thread, then installs it as level 1 on the UI thread and
         * sizes the drawable to the screen width.
         */
        class LoadImage extends AsyncTask<Object, Void, Bitmap> {

            private LevelListDrawable mDrawable;

            @Override
            protected Bitmap doInBackground(Object... args) {
                String source = (String) args[0];
                mDrawable = (LevelListDrawable) args[1];
                try (InputStream is = new URL(source).openStream()) {
                    return  BitmapFactory.decodeStream(is);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any failure to open or read the stream yields null, and the drawable then keeps
                // its zero bounds.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                if (bitmap != null) {

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    // Skips the update when the fragment is no longer attached to an activity.
                    if(getActivity() != null) {
                        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        int widthScreen = displaymetrics.widthPixels;

                        BitmapDrawable d = new BitmapDrawable(bitmap);
                        int dWidth = d.getIntrinsicWidth();
                        int dHeight = d.getIntrinsicHeight();

                        // Level 0 holds the placeholder added in fetchDrawable; setLevel(1) below
                        // switches to the downloaded bitmap.
                        mDrawable.addLevel(1, 1, d);
                        // Integer arithmetic: on a 1080 pixel screen with an 800x400 image, y =
                        // 1080 - 540 = 540, so the bounds are top 180 and bottom 1080 - 270 + 50 =
                        // 860. A 400x800 image takes the else branch and gets a 1080x1080 square
                        // starting at 20.
                        int y = widthScreen - ((widthScreen * dHeight) / dWidth);
                        if (dWidth > dHeight ) {
                            mDrawable.setBounds(0, (y / 3), widthScreen, widthScreen - (y / 2) + 50);

                        } else mDrawable.setBounds(0, 20, widthScreen, widthScreen + 20);

                        mDrawable.setLevel(1);


                        // i don't know yet a better way to refresh TextView
                        // mTv.invalidate() doesn't work as expected
                        CharSequence t = textView.getText();
                        textView.setText(t);
                    }
                }
            }

            public int getScreenWidth() {
                return Resources.getSystem().getDisplayMetrics().widthPixels;
            }
        }

        /***
         * Async Task to download image
         */
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask( URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            @Override
            protected void onPostExecute(Drawable result) {


                DisplayMetrics displaymetrics = new DisplayMetrics();
                if(getActivity() != null) {
                    ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int widthScreen = displaymetrics.widthPixels;
                    // These bounds reserve the space the image takes in the text layout before the
                    // bitmap is known.
                    urlDrawable.setBounds(0, 0, widthScreen, widthScreen );

                    urlDrawable.drawable = result;
                    URLImageParser.this.container.invalidate();
                }
            }

            /***
             * Get the Drawable from URL
             */
            public Drawable fetchDrawable(String urlString) {
                LevelListDrawable drawable = null;

                try {
                    drawable = new LevelListDrawable();
                    // The launcher icon serves as the level 0 placeholder until LoadImage adds the
                    // real bitmap.
                    Drawable empty = getResources().getDrawable(R.drawable.ic_launcher);
                    drawable.addLevel(0, 0, empty);
                    // Zero bounds keep the placeholder invisible until LoadImage sets real bounds.
                    drawable.setBounds(0, 0, 0, 0);
                    new LoadImage().execute(urlString, drawable);


                } catch (Exception e) {
                    // On any exception the URLDrawable gets no inner drawable and draws nothing.
                    return null;
                }
                return drawable;
            }

            /**
             * Sends a GET with the Apache-style client and returns the entity stream; the caller
             * is responsible for closing it.
             */
            private InputStream fetch(String urlString) throws MalformedURLException, IOException {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(urlString);
                HttpResponse response = httpClient.execute(request);
                return response.getEntity().getContent();
            }
        }
    }

    /**
     * The placeholder handed to Html.fromHtml. It draws whatever drawable it currently holds,
     * nothing before one is set, so swapping the field and invalidating the text view shows the
     * new image.
     */
    public class URLDrawable extends BitmapDrawable {
        // the drawable that you need to set, you could set the initial drawing
        // with the loading image if you need to
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            // override the draw to facilitate refresh function later
            if(drawable != null) {

                drawable.draw(canvas);
            }
        }
    }

}
