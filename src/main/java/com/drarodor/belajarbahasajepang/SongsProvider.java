/*
 * Builds the lesson playlist from string-array resources, creating one RadioItem per title. Titles
 * are numbered from 1, while thumbnail names use the 0-based index, so lesson 1 gets "img0". Every
 * lesson is given only the all-day time range, so each item counts as live at any hour.
 */
package com.drarodor.belajarbahasajepang;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class SongsProvider {
	/**
	 * Not cleared between calls: each getPlayList call appends to this same list and returns it,
	 * so it grows with every call.
	 */
	private List<RadioItem> radioList = new ArrayList<>();
	private static final String COLON = ":";
    private static final String SPACE = " ";
    private static final String IMG = "img";
    private static final String ARROW = "arrow";
    private static final String LIVE = "live";
    /**
     * Same all-day marker that RadioItem checks for.
     */
    private static final String TIME_ALL = "00.00~00.00";

	public SongsProvider() {

	}

	/**
	 * Function to get Radio list
	 * */
    public List<RadioItem> getPlayList(Context context) {
        String[] lessonTitleArray = context.getResources().getStringArray(R.array.lesson_title_array);
        String[] lessonDescriptionArray = context.getResources().getStringArray(R.array.lesson_description_array);
        String lTitlePrefix = context.getResources().getString(R.string.title_prefix);
        String language = Utilities.getLanguage(context);
        String languageCode = Utilities.getLanguageCode(context);
        // The description array must be at least as long as the title array, since both are read
        // at index i.
        int numLesson = lessonTitleArray.length;
        for(int i = 0; i < numLesson; i++) {
            // set the broadcast times for each lesson
            String[] broadcastTimes = {TIME_ALL};
            // For prefix "Lesson" and the first title "Greetings", this yields "Lesson 1:
            // Greetings".
            RadioItem song = new RadioItem(lTitlePrefix + SPACE + (i + 1) + COLON + SPACE + lessonTitleArray[i],
                    Utilities.getAudioLessonLink(context, language, languageCode, i+1),
                    broadcastTimes, lessonDescriptionArray[i], IMG + i, ARROW, LIVE,
                    Utilities.getLessonLink(context, language, i+1));
            radioList.add(song);
        }

        return radioList;
	}
}
