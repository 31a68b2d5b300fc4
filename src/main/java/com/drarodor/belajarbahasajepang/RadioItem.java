/*
 * Models one lesson entry with a title, an audio path, display image names, a web page and a list
 * of broadcast time ranges. Each range is a string shaped "HH.MM~HH.MM". The two time methods read
 * these ranges: one turns them into display text for a given time-zone label, the other checks
 * them against the current time in the Asia/Saigon zone. The value "00.00~00.00" is read as a
 * marker for all-day broadcasting rather than as a real range.
 */
package com.drarodor.belajarbahasajepang;

public class RadioItem {
    /**
     * Zone used by isLiveTime for the current hour and minute, whatever the device's own zone is.
     */
    private static final String ASIA_SAIGON = "Asia/Saigon";
    private static final String ALL_DAY_LABEL = "  24/24";
    /**
     * Marker entry meaning the item broadcasts all day; it is matched with contains, so it can sit
     * inside a longer string.
     */
    private static final String ALL_DAY = "00.00~00.00";
    private String radioTitle;
    private String radioPath;
    /**
     * Each entry is expected to be an "HH.MM~HH.MM" string; isLiveTime parses fixed character
     * positions from it.
     */
    private String[] broadcastTimes;
    private String radioDescription;
    private String radioThumbnail;
    private String arrowImage;
    private String liveTimeImage;
    private String radioPage;

    public RadioItem(String title, String path, String[] times, String description, String thumbnail, String arrow, String live, String radioPage) {
        this.radioTitle = title;
        this.radioPath = path;
        this.broadcastTimes = times;
        this.radioDescription = description;
        this.radioThumbnail = thumbnail;
        this.arrowImage = arrow;
        this.liveTimeImage = live;
        this.radioPage = radioPage;
    }

    public String getRadioTitle() {
        return radioTitle;
    }

    public void setRadioTitle(String radioTitle) {
        this.radioTitle = radioTitle;
    }

    public String getRadioPath() {
        return radioPath;
    }

    public void setRadioPath(String radioPath) {
        this.radioPath = radioPath;
    }

    public String[] getBroadcastTimes() {
        return broadcastTimes;
    }

    public void setBroadcastTimes(String[] broadcastTimes) {
        this.broadcastTimes = broadcastTimes;
    }

    public String getRadioDescription() {
        return radioDescription;
    }

    public void setRadioDescription(String radioDescription) {
        this.radioDescription = radioDescription;
    }

    public String getRadioThumbnail() {
        return radioThumbnail;
    }

    public void setRadioThumbnail(String radioThumbnail) {
        this.radioThumbnail = radioThumbnail;
    }

    public String getArrowImage() {
        return arrowImage;
    }

    public void setArrowImage(String arrowImage) {
        this.arrowImage = arrowImage;
    }

    public String getLiveTimeImage() {
        return liveTimeImage;
    }

    public void setLiveTimeImage(String liveTimeImage) {
        this.liveTimeImage = liveTimeImage;
    }

    /**
     * broadcastTimes must hold at least one entry, since index 0 is read in both branches. For
     * {"00.00~00.00", "08.00~09.00"} with label "ICT", the leading marker is skipped and the
     * result is "  08.00~09.00 (ICT)\n". An array holding only the marker gives "  24/24" instead.
     */
    public String buildRadioDescription(String timeZoneLabel) {
        String ret = "";
        if(broadcastTimes.length == 1 && broadcastTimes[0].contains(ALL_DAY)) {
            ret = ALL_DAY_LABEL;
        } else {
            // skip a leading ALL_DAY entry
            int begin = 0;
            if(broadcastTimes[begin].contains(ALL_DAY)) {
                begin++;
            }
            for(int i = begin; i < broadcastTimes.length; i++) {
                ret += "  " + broadcastTimes[i] + " (" + timeZoneLabel + ")\n";
            }
        }
        return ret;
    }

    /**
     * Converts the current zone time and every range to minutes since midnight and returns true at
     * the first range that covers now. For "08.30~10.15", timeOne is 510 and timeTwo is 615, so at
     * 09:00 (540) the item is live, while at exactly 10:15 it is not, because the end is
     * exclusive.
     */
    public boolean isLiveTime() {
        boolean ret = false;
        int localHour = Integer.parseInt(Utilities.getHourInZone(ASIA_SAIGON));
        int localMinute = Integer.parseInt(Utilities.getMinuteInZone(ASIA_SAIGON));
        int localTime = localHour*60 + localMinute;
        for (String sTime : broadcastTimes) {
            // The marker must short-circuit here: parsed as a range it gives 0 to 0, which matches
            // no time at all.
            if(sTime.contains(ALL_DAY)) {
                ret = true;
                break;
            }
            // Fixed offsets skip the "." at 2 and 8 and the "~" at 5, so a string in any other
            // layout throws NumberFormatException or StringIndexOutOfBoundsException.
            int hourOne = Integer.parseInt(sTime.substring(0, 2));
            int minuteOne = Integer.parseInt(sTime.substring(3, 5));
            int hourTwo = Integer.parseInt(sTime.substring(6, 8));
            int minuteTwo = Integer.parseInt(sTime.substring(9, 11));

            int timeOne = hourOne * 60 + minuteOne;
            int timeTwo = hourTwo * 60 + minuteTwo;

            // Live from timeOne up to timeTwo; a range that ends at or before its start, such as
            // "22.00~02.00" or "22.00~00.00", runs on past midnight.
            if(timeOne <= timeTwo ? localTime >= timeOne && localTime < timeTwo
                    : localTime >= timeOne || localTime < timeTwo) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public String getRadioPage() {
        return radioPage;
    }

    public void setRadioPage(String radioPage) {
        this.radioPage = radioPage;
    }
}
