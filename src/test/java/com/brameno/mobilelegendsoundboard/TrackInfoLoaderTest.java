/*
 * Robolectric tests of TrackInfoLoader tasks, each built with received::add as its callback,
 * executed, and then driven to delivery by finish(). StreamMetadataTask is pointed at a local
 * HttpServer whose status page it must fetch and parse. AssetFetchTask reads a packaged sound and
 * delivers either StreamMetadata.empty() or its TrackMetadata tags, depending on which callback
 * type it was built with. The server is started before each test and stopped after it, and
 * statusPage is shared between the test and the server's handler.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * Bound to port 0, so the system picks a free port, which the tests read back with
     * getAddress().getPort().
     */
    private HttpServer server;
    private String statusPage;
    /**
     * Every value the callbacks delivered, in order, including nulls.
     */
    private final List<Object> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Serves statusPage at /7.html only; every other path, or a null page, is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            boolean found = statusPage != null && "/7.html".equals(exchange.getRequestURI().getPath());
            // A length of -1 sends a response with no body, which is what the 404 case uses.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    /** Runs the task's work to its end, then lets the main looper hand the result over. */
    private void finish(TrackInfoLoader<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamMetadata fetchStatus(String page) throws Exception {
        statusPage = page;
        received.clear();
        StreamMetadataTask task = new StreamMetadataTask(received::add);
        // The server answers only /7.html, so the parsing tests pass only if the task derives that
        // path on the stream's host and port from this URL.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        finish(task);
        // Exactly one delivery per run, even when the result is null.
        assertEquals(1, received.size());
        return (StreamMetadata) received.get(0);
    }

    @Test
    public void streamStatusPageIsReadFromTheStreamsServer() throws Exception {
        // The fields are read in order: current listeners, status, peak, max, unique and bitrate.
        // The title is everything after the sixth comma, so its own commas are kept.
        StreamMetadata m = fetchStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,31,128,Rain, Wind and Sea</body></html>");
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(31, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Rain, Wind and Sea", m.getStreamTitle());
    }

    @Test
    public void missingOrGarbledStatusPageGivesNull() throws Exception {
        // A null page gives a 404, a page with no commas gives null, and non-numeric fields also
        // give null.
        assertNull(fetchStatus(null));
        assertNull(fetchStatus("<html><body>Server busy, try again</body></html>"));
        assertNull(fetchStatus("<html><body>a,b,c,d,e,f,title</body></html>"));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        // The work runs inside execute, so the cancel comes after it and before the hand-over.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        statusPage = "<body>1,1,1,1,1,64,Tone</body>";
        StreamMetadataTask task = new StreamMetadataTask(received::add);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // At this point the background work has already finished, but onPostExecute is still
        // waiting on the main looper.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    private AssetFileDescriptor openPackagedSound() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Takes whichever entry list() returns first in the folder.
        return assets.openFd("Audio421979/" + assets.list("Audio421979")[0]);
    }

    @Test
    public void packagedSoundGivesEmptyStreamStatusOrItsTags() throws Exception {
        // The cast picks the Callback constructor, whose result for a packaged sound is the shared
        // empty status.
        AssetFetchTask plain = new AssetFetchTask((TrackInfoLoader.Callback) received::add);
        plain.execute(openPackagedSound());
        finish(plain);
        // assertSame requires the very instance returned by empty(), not an equal copy.
        assertSame(StreamMetadata.empty(), received.get(0));

        AssetFileDescriptor tagged = openPackagedSound();
        // The shadow retriever looks up metadata by DataSource, built here from this descriptor's
        // fd, offset and length. Only this descriptor, also passed to execute, carries the tags.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        received.clear();
        // The TrackMetadataListener constructor makes the task deliver TrackMetadata instead of
        // stream status.
        AssetFetchTask tags = new AssetFetchTask((TrackMetadataListener) received::add);
        tags.execute(tagged);
        finish(tags);
        TrackMetadata m = (TrackMetadata) received.get(0);
        assertEquals("Bell", m.title);
        assertEquals("Choir", m.artist);
        assertEquals("Chimes", m.album);
        assertEquals("2001", m.year);

        // A sound without tags gives null.
        received.clear();
        AssetFetchTask untagged = new AssetFetchTask((TrackMetadataListener) received::add);
        // A freshly opened descriptor has no metadata registered in the shadow.
        untagged.execute(openPackagedSound());
        finish(untagged);
        // The null is still delivered once rather than skipped.
        assertEquals(1, received.size());
        assertNull(received.get(0));
    }
}
