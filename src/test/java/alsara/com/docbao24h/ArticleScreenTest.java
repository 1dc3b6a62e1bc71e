/*
 * Tests for the article screen opened from a category list. They check that its HTML loses the
 * style block and that an inline image is scaled to the screen width. They check that a right
 * swipe returns to the list, that save stores one copy, and that share offers title and link from
 * both the menu and the on-screen button. They also cover which menu items show, how the ad views
 * end up, and what happens for an unknown article or an answer arriving after the user has gone
 * back.
 */
package alsara.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import alsara.com.docbao24h.Controllers.ListViewArcticle;
import alsara.com.docbao24h.Controllers.ViewDetail;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest extends AppFixture {

    /**
     * Set by each test's launch so the helpers find views of the current screen.
     */
    private MainActivity activity;

    private ViewDetail openArticle() throws Exception {
        // Article 8 is inserted last at index 0, so the list shows 8 then 7, and position 1 is
        // article 7.
        addArticle(0, "7", "1");
        addArticle(0, "8", "1");
        // articles.get(1) is article 7. Its content gains an image tag for the image copied in
        // below.
        articles.get(1).put("content", "<style>p { color: red; }</style><p>Nội dung 7</p>"
                + "<img src=\"http://news-api.example/img/7.png\">");
        serveArticles();
        // The image file goes into an img directory beside the data file, so the served image for
        // article 7 exists.
        Path images = Files.createDirectories(data.resolveSibling("img"));
        Files.copy(Paths.get("stubs/news-api/img/thoisu.png"), images.resolve("7.png"));
        activity = loaded(launch().get(), 2);
        return tap(activity, list(activity), 1);
    }

    private TextView text() {
        return (TextView) activity.findViewById(R.id.id_html);
    }

    private Intent shared() {
        // The share action starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theArticleShowsWithoutItsStyleAndWithItsImageAtScreenWidth() throws Exception {
        openArticle();
        waitFor(() -> text().getText().toString().contains("Nội dung 7"));
        assertFalse(text().getText().toString().contains("color"));

        ImageSpan[] images = ((Spanned) text().getText()).getSpans(0, text().length(), ImageSpan.class);
        // The span holds the URLDrawable wrapper, and the drawable inside it is private and filled
        // only once the image downloads. Reflection is the only way to read it.
        Field inner = ViewDetail.URLDrawable.class.getDeclaredField("drawable");
        inner.setAccessible(true);
        Drawable image = images[0].getDrawable();
        waitFor(() -> {
            try {
                // The image downloads in the background, so the check polls until the inner
                // drawable is present and its level is 1.
                return inner.get(image) != null && ((Drawable) inner.get(image)).getLevel() == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Bounds equal to the display width in pixels show that the image was scaled to fit,
        // whatever its own size.
        assertEquals(screenWidth, ((Drawable) inner.get(image)).getBounds().width());
    }

    @Test
    public void aSwipeToTheRightGoesBackToTheList() throws Exception {
        openArticle();
        long now = SystemClock.uptimeMillis();
        // The finger goes down at x 10 and up at x 250 100 ms later. That is a 240-pixel move
        // right with 10 pixels of vertical drift, which the screen takes as a swipe back.
        text().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
        text().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 250, 60, 0));
        waitFor(() -> shown(activity) instanceof ListViewArcticle);
    }

    @Test
    public void saveAddsTheArticleOnce() throws Exception {
        openArticle();
        // The click goes through MainActivity.onOptionsItemSelected, which finds the article
        // screen by its tag.
        shadowOf(activity).clickMenuItem(R.id.btnSave);
        assertTrue(ShadowToast.showedToast("Đã lưu tin"));
        // The second save must add nothing. Splitting the stored JSON on the id key gives one more
        // piece than there are keys, so the minus one counts saved articles.
        shadowOf(activity).clickMenuItem(R.id.btnSave);
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("savedArc", null);
        assertEquals(1, saved.split("\"id\"").length - 1);
        assertTrue(saved.contains("\"id\":\"7\""));
    }

    @Test
    public void shareFromTheMenuAndTheButtonOffersTitleAndLink() throws Exception {
        openArticle();
        shadowOf(activity).clickMenuItem(R.id.btnShare);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link is the article's content URL built from its id, and the on-screen button must
        // offer the same text.
        assertEquals("Tin 7\nhttp://news-api.example/api/get_noi_dung_tin?arcid=7",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // This calls the button's listener directly rather than the menu, and shared() then reads
        // the next chooser started.
        activity.findViewById(R.id.btnShare).performClick();
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMenuShowsSaveAndShareButNotDelete() throws Exception {
        openArticle();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.btnSave).isVisible());
        assertTrue(menu.findItem(R.id.btnShare).isVisible());
        assertFalse(menu.findItem(R.id.btnDelete).isVisible());
    }

    @Test
    public void afterTheConfigDownloadTheBannerIsAskedForAndNoAdFills() throws Exception {
        openArticle();
        // No ad fills under the tests, so the banner ends up hidden and the native ad container
        // stays empty.
        waitFor(() -> activity.findViewById(R.id.adView).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildCount());
    }

    @Test
    public void anArticleTheServerDoesNotKnowLeavesTheTextEmpty() throws Exception {
        addArticle(0, "9", "1");
        serveArticles();
        activity = loaded(launch().get(), 1);
        // After the list has loaded, the server drops every article, so the tap asks for content
        // the server no longer has.
        articles.clear();
        serveArticles();
        tap(activity, list(activity), 0);
        // The text is read only after the banner hides, the same point the ad test waits for.
        waitFor(() -> activity.findViewById(R.id.adView).getVisibility() == View.GONE);
        assertEquals("", text().getText().toString());
    }

    @Test
    public void goingBackBeforeThePageArrivesLeavesTheLateAnswerUnshown() throws Exception {
        addArticle(0, "9", "1");
        serveArticles();
        activity = loaded(launch().get(), 1);
        CountDownLatch go = new CountDownLatch(1);
        // The next request goes to a server that holds its answer until go counts down, so the
        // page is still loading when back is pressed.
        answer("<p>Nội dung 9</p>", go);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught throwable from the late answer is collected instead of ending the run, and
        // the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tap(activity, list(activity), 0);
            activity.onBackPressed();
            waitFor(() -> shown(activity) instanceof ListViewArcticle);
            go.countDown();
            // The late answer gets up to 50 rounds of 20 ms, one second in all, to arrive; the
            // loop ends early at the first crash.
            for (int wait = 0; wait < 50 && crashes.isEmpty(); wait++) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list puts any collected throwable into the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
