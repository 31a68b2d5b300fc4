/*
 * Robolectric tests for Utilities. They cover lesson links built from the app context, timer and
 * progress conversions, and the date in an asked zone. They also check mediaFileUrlExists against
 * local HTTP servers. The date test changes the JVM default time zone and restores it, and the
 * TemporaryFolder rule supplies the folder the lesson server serves.
 */
package com.drarodor.belajarbahasajepang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * The link builders take this application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Utilities utils = new Utilities();

    @Test
    public void audioLinkReplacesTheCodeFirstAndPadsUnderTen() {
        // The language code sits in the path and the lesson number is padded to two digits: 7
        // becomes "07", while 10 stays "10".
        assertEquals("http://lessons.example/course/indonesian/audio/id/lesson_07.mp3",
                Utilities.getAudioLessonLink(context, "indonesian", "id", 7));
        assertEquals("http://lessons.example/course/indonesian/audio/id/lesson_10.mp3",
                Utilities.getAudioLessonLink(context, "indonesian", "id", 10));
    }

    @Test
    public void lessonPageLinkIsNeverPadded() {
        assertEquals("http://lessons.example/course/indonesian/lesson/7/", Utilities.getLessonLink(context, "indonesian", 7));
    }

    @Test
    public void timers() {
        // 65,000 ms is 1 min 5 s, so "1:05". 4,505,000 ms is 1 h 15 min 5 s, so "1:15:05".
        assertEquals("1:05", utils.milliSecondsToTimer(65_000));
        assertEquals("1:15:05", utils.milliSecondsToTimer(4_505_000));
        // 30,000 of 600,000 is 5 percent.
        assertEquals(5, utils.getProgressPercentage(30_000, 600_000));
        // Half of 125,500 ms is 62,750 ms, yet 62,000 is expected, so the result drops the part
        // below a whole second.
        assertEquals(62_000, utils.progressToTimer(50, 125_500));
    }

    @Test
    public void dateInTheAskedZone() {
        TimeZone device = TimeZone.getDefault();
        // Pago Pago (UTC-11) and Kiritimati (UTC+14) are 25 hours apart, so their dates always
        // differ. A match with the asked zone therefore means the default zone was not used.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        try {
            DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
            ZoneId asked = ZoneId.of("Pacific/Kiritimati");
            String before = LocalDate.now(asked).format(format);
            String date = Utilities.getDateInZone(asked.getId());
            // Either reading is accepted, so a date change during the call does not fail the test.
            assertTrue(date, date.equals(before) || date.equals(LocalDate.now(asked).format(format)));
        } finally {
            // Restores the default so later tests in the same JVM see the device zone.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void mediaFileUrlExistsOnlyForAnAudioFileOverAHundredBytes() throws Exception {
        // 101 and 100 bytes straddle the limit, and exactly 100 must not count.
        Files.write(new File(served.getRoot(), "big.mp3").toPath(), new byte[101]);
        Files.write(new File(served.getRoot(), "small.mp3").toPath(), new byte[100]);
        // LessonServer serves these files as audio/mpeg with their length and answers 404 for
        // missing.mp3.
        String lessons = "http://127.0.0.1:" + new LessonServer(served.getRoot()).getPort() + "/";
        assertTrue(Utilities.mediaFileUrlExists(lessons + "big.mp3"));
        assertFalse(Utilities.mediaFileUrlExists(lessons + "small.mp3"));
        assertFalse(Utilities.mediaFileUrlExists(lessons + "missing.mp3"));

        // This server answers every path with 200 and 200 bytes but as text/html. The test expects
        // false, so a long reply of a non-audio type must not count.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 200);
            exchange.getResponseBody().write(new byte[200]);
            exchange.close();
        });
        page.start();
        try {
            assertFalse(Utilities.mediaFileUrlExists("http://127.0.0.1:" + page.getAddress().getPort() + "/big.mp3"));
        } finally {
            page.stop(0);
        }

        int closedPort;
        // Binding port 0 and closing the socket leaves a port that most likely has no listener, so
        // the refused connection must give false.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(Utilities.mediaFileUrlExists("http://127.0.0.1:" + closedPort + "/big.mp3"));
    }
}
