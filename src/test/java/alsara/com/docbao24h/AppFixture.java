/*
 * Shared test harness. It starts a local news server on a data file, or a one-off answering
 * server, and routes the app's plain HTTP to it by setting the JVM's proxy properties, so the
 * app's real article URLs reach local code. It keeps an in-memory article list, written as JSON to
 * the data file on demand. It launches MainActivity through Robolectric's full lifecycle and reads
 * back screens, menus and rows. waitFor bridges background downloads by idling the main looper
 * between polls, and both servers are stopped after each test.
 */
package alsara.com.docbao24h;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import alsara.com.docbao24h.Controllers.ViewDetail;
import newsapi.NewsApiServer;

/**
 * Starts the news-API stand-in with a data file, points the JVM's proxy at it, and opens the app
 * as the launcher does.
 */
public abstract class AppFixture {
    protected NewsApiServer server;
    /**
     * Set only by answer. Once set, its port replaces the article server in the proxy setting.
     */
    private HttpServer answering;
    protected Path data;
    /**
     * Kept in the order the server should list them. addArticle at index 0 puts the newest first.
     */
    protected final List<Map<String, String>> articles = new ArrayList<>();

    protected void serve(Path dataFile) throws IOException {
        data = dataFile;
        // Port 0 lets the system pick a free port, which is read back through port() for the proxy
        // setting.
        server = new NewsApiServer(data, 0);
        // These properties send every plain-HTTP connection the JVM opens, including
        // URL.openStream in the app, to this port whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    // Serves the articles list, written again to the data file by each call.
    protected void serveArticles() throws IOException {
        // The first call creates a fresh temporary directory and data file. Later calls overwrite
        // the same file the server was started on.
        if (server == null) {
            serve(Files.createTempDirectory("news-api").resolve("articles.json"));
        }
        Files.write(data, new Gson().toJson(articles).getBytes(StandardCharsets.UTF_8));
    }

    // Points the proxy at a server that answers every request with the body, once go is counted down.
    protected void answer(String body, CountDownLatch go) throws IOException {
        // Binds to a system-chosen port on loopback; a backlog of 0 means the system default.
        answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", exchange -> {
            try {
                // Holds every response until the test counts the latch down, so a test can act
                // while a request is in flight. A latch made with count 0 answers at once.
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body this passes 0, which HttpServer treats as chunked output with no
            // data, so the client still reads an empty string.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        answering.start();
        // Only the port changes and the host set by serve is kept, so serve must have run first.
        System.setProperty("http.proxyPort", String.valueOf(answering.getAddress().getPort()));
    }

    // Newest first, as the news API keeps them.
    protected void addArticle(int index, String id, String catid) {
        // LinkedHashMap keeps insertion order, so Gson writes the fields in this order.
        Map<String, String> article = new LinkedHashMap<>();
        article.put("id", id);
        article.put("catid", catid);
        article.put("title", "Tin " + id);
        article.put("summary", "Tóm tắt " + id);
        article.put("source", "Nguồn " + id);
        article.put("thumb", "http://news-api.example/img/" + id + ".png");
        // The content carries a style block so that screen tests can check the style is dropped.
        article.put("content", "<style>p { color: red; }</style><p>Nội dung " + id + "</p>");
        articles.add(index, article);
    }

    protected ActivityController<MainActivity> launch() {
        // setup() drives create, start, postCreate, resume and visible, as a launch from the home
        // screen would.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listArticles);
    }

    // The options menu as the window builds it: the activity's, then the shown fragment's changes.
    protected static Menu menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        // RoboMenu holds its items in memory, so their visibility can be read without a real
        // window.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    // A row as the list shows it: "title | source".
    protected static String row(ListView list, int position) {
        // A null convertView forces a freshly inflated row, so the text read is exactly what
        // getView binds.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.source)).getText();
    }

    protected static MainActivity loaded(MainActivity activity, int rows) {
        // The list is looked up on every poll because the container's fragment, and with it the
        // ListView, can be replaced while loading.
        waitFor(() -> list(activity) != null && list(activity).getCount() == rows);
        return activity;
    }

    protected static ViewDetail tap(MainActivity activity, ListView list, int position) {
        // performItemClick with the row view, its position and an id equal to the position fires
        // the item-click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> shown(activity) instanceof ViewDetail);
        return (ViewDetail) shown(activity);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to ten seconds. Each round idles the main looper so posted task results and
        // fragment transactions run, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The test fails here rather than hanging when the condition never holds.
        fail("timed out");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (answering != null) {
            answering.stop(0);
        }
    }
}
