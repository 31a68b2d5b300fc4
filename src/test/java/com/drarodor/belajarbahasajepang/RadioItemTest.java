/*
 * Tests RadioItem's live-time check and its schedule description. liveAround builds a range offset
 * from the current minute in the Asia/Saigon zone and appends it to any given entries. It returns
 * isLiveTime only if the minute is unchanged afterwards. The cases pin the start as live and the
 * end as not live, and cover a later entry, a range crossing midnight, and an empty range with
 * equal start and end.
 */
package com.drarodor.belajarbahasajepang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RadioItemTest {
    private static final String ALL_DAY = "00.00~00.00";
    /**
     * Minutes in a day, 1440, used to wrap offsets onto one day's clock.
     */
    private static final int DAY = 24 * 60;

    private static RadioItem item(String... times) {
        return new RadioItem("title", "http://lessons.example/a.mp3", times, "description", "img0", "arrow", "live", "page");
    }

    private static int minutesNow() {
        return Integer.parseInt(Utilities.getHourInZone("Asia/Saigon")) * 60
                + Integer.parseInt(Utilities.getMinuteInZone("Asia/Saigon"));
    }

    private static String range(int from, int to) {
        // Adding DAY before the modulo keeps negative offsets in range: at now 0 with from -2, (-2
        // + 1440) % 1440 = 1438.
        from = (from + DAY) % DAY;
        to = (to + DAY) % DAY;
        // Minutes 1438 to 2 format as "23.58~00.02".
        return String.format("%02d.%02d~%02d.%02d", from / 60, from % 60, to / 60, to % 60);
    }

    /**
     * isLiveTime of a range from and to these minutes around the current Saigon minute, on the
     * clock of one day, asked again if the minute turns meanwhile; a minute where the range would
     * read as the all-day marker is waited out.
     */
    private static boolean liveAround(int from, int to, String... before) throws InterruptedException {
        while (true) {
            int now = minutesNow();
            String[] times = new String[before.length + 1];
            System.arraycopy(before, 0, times, 0, before.length);
            times[before.length] = range(now + from, now + to);
            if (times[before.length].equals(ALL_DAY)) {
                Thread.sleep(1000);
                continue;
            }
            boolean live = item(times).isLiveTime();
            // The minute is read again so the range is never judged against a later minute than it
            // was built from; otherwise the edge cases could flip.
            if (minutesNow() == now) {
                return live;
            }
        }
    }

    @Test
    public void isLiveTimeFromTheStartUpToTheEnd() throws InterruptedException {
        assertTrue(liveAround(-2, 2));
        assertFalse(liveAround(1, 2));
        assertFalse(liveAround(-2, -1));
        assertTrue("start edge", liveAround(0, 2));
        assertFalse("end edge", liveAround(-2, 0));
        assertTrue("a later entry", liveAround(-2, 2, "12.00~12.00"));
        // From 3 ahead to 1 ahead wraps round almost the whole day, so the current minute lies
        // inside: at 600 this is "10.03~10.01".
        assertTrue("on past midnight", liveAround(3, 1));
        assertFalse("empty", item("12.00~12.00").isLiveTime());
    }

    @Test
    public void isLiveTimeForAnAllDayEntry() {
        // The first entry does not cover most minutes, so the all-day entry is what the test
        // expects to make the item live.
        assertTrue(item("00.00~00.01", ALL_DAY).isLiveTime());
    }

    @Test
    public void buildRadioDescription() {
        assertEquals("  24/24", item(ALL_DAY).buildRadioDescription("GMT+7"));
        // The all-day entry is left out once other ranges exist; each other range gets the zone
        // label and a newline.
        assertEquals("  08.00~09.30 (GMT+7)\n", item(ALL_DAY, "08.00~09.30").buildRadioDescription("GMT+7"));
        assertEquals("  08.00~09.30 (GMT+7)\n  20.00~21.00 (GMT+7)\n",
                item("08.00~09.30", "20.00~21.00").buildRadioDescription("GMT+7"));
    }
}
