/*
 * Static helpers that build lesson and audio URLs, format playback times, read date and time
 * fields in a named time zone, probe remote media URLs, fetch text from a URL and report the
 * network type. Lesson links come from string resource templates whose placeholder words are
 * replaced. The dated audio path builders fill YEAR, MONTH and DAY placeholders from the current
 * date in the ASIA_SAIGON zone. They then call mediaFileUrlExists, which opens an HTTP connection,
 * so each call blocks on the network and may fall back to the previous day or return null. The
 * only mutable shared state is the public LESSON_DURATION field.
 */
package com.drarodor.belajarbahasajepang;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utilities {
	/**
	 * isNetAvailable returns one of these three strings, so callers compare against these values
	 * rather than a boolean.
	 */
	private static final String WIFI_CONNECTED = "WIFI_CONNECTED";
	private static final String MOBILE_CONNECTED = "MOBILE_CONNECTED";
	private static final String NO_CONNECTED = "NO_CONNECTED";
	
	/**
	 * Used as a prefix so that a following int is concatenated into a String, and ZERO is the
	 * prefix that pads single digits to two characters.
	 */
	public static final String EMPTY = "";
	/**
	 * Placeholder words searched for in URL templates; String.replace swaps every occurrence, not
	 * only the first.
	 */
	private static final String TIME = "TIME";
	private static final String YEAR = "YEAR";
	private static final String MONTH = "MONTH";
	private static final String DAY = "DAY";
	public static final String ZERO = "0";
	/**
	 * Holds only a line feed, which convertStreamToString appends after each line it reads.
	 */
	private static final String CR_LF = "\n";
	private static final String ASIA_SAIGON = "Asia/Saigon";
	public static final String MP3 = ".mp3";
	/**
	 * In milliseconds, the unit taken by milliSecondsToTimer and progressToTimer.
	 */
	public static long LESSON_DURATION = 590000; // 9 mins 50 seconds
	
	/**
	 * Placeholder words that the link builders replace in the resource templates.
	 */
	public static final String LANGUAGE_CODE = "LANGUAGE_CODE";
	public static final String LANGUAGE = "LANGUAGE";
	public static final String NUMBER = "NUMBER";
	
	/**
	 * Reads through the application context, so any Context, such as an activity or service, gives
	 * the same resource value.
	 */
	public static String getExternalLessonsDir(Context context) {
		return context.getApplicationContext().getString(R.string.external_lessons_dir);
	}
	
	public static String getLanguage(Context context) {
		return context.getApplicationContext().getString(R.string.language);
	}
	
	public static String getLanguageCode(Context context) {
		return context.getApplicationContext().getString(R.string.language_code);
	}
	
	public static String getAudioLessonLink(Context context, String language, String languageCode, int number) {
		String rawLink = context.getApplicationContext().getString(R.string.easy_japanese_lesson_mp3);
		// LANGUAGE_CODE must be replaced before LANGUAGE because "LANGUAGE" is a substring of
		// "LANGUAGE_CODE"; the other order would leave a stray "_CODE" after the language.
		rawLink = rawLink.replace (LANGUAGE_CODE, languageCode);
		rawLink = rawLink.replace (LANGUAGE, language);
		// Pads the lesson number to two digits: 7 becomes "07", while 12 stays "12".
		rawLink = rawLink.replace (NUMBER, number < 10 ? ZERO + number : EMPTY + number);
		
		return rawLink;
	}
	
	public static String getLessonLink(Context context, String language, int number) {
		String rawLink = context.getApplicationContext().getString(R.string.easy_japanese_lesson_link);
		rawLink = rawLink.replace (LANGUAGE, language);
		// Unlike the audio link, the number is not zero-padded here, so lesson 7 gives "7".
		rawLink = rawLink.replace (NUMBER, EMPTY + number);
		
		return rawLink;
	}
	
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";
 
		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   // Example: 3725000 ms gives hours 1, a remainder of 125000 ms, minutes 2 and seconds 5,
		   // so the result is "1:2:05".
		   int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		   int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		   // Add hours if there
		   if(hours > 0){
			   finalTimerString = hours + ":";
		   }
 
		   // Prepending 0 to seconds if it is one digit
		   if(seconds < 10){ 
			   secondsString = "0" + seconds;
		   }else{
			   secondsString = "" + seconds;}
 
		   // Only seconds are padded; minutes are not, and with hours present 1 hour 2 minutes
		   // shows as "1:2:05".
		   finalTimerString = finalTimerString + minutes + ":" + secondsString;
 
		// return timer string
		return finalTimerString;
	}
 
	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;
 
		// Both durations are truncated to whole seconds first, so 295500 ms of 590000 ms becomes
		// 295 of 590, which is 50.
		long currentSeconds = (int) (currentDuration / 1000);
		// With a total under 1000 ms, totalSeconds is 0. The double division then gives NaN when
		// currentSeconds is 0, which intValue turns into 0, and Infinity otherwise, which becomes
		// Integer.MAX_VALUE.
		long totalSeconds = (int) (totalDuration / 1000);
 
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
 
		// return percentage
		return percentage.intValue();
	}
 
	/**
	 * Function to change progress to timer
	 * @param progress -
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// Works in whole seconds: progress 50 with 590000 ms gives 590 s, then 295 s, so 295000 ms
		// is returned, truncated to a second.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	public static String getLocalTime() {
		Time today = new Time();
		today.setToNow();
		// Uses the device's default zone and a 24-hour clock, giving a string such as "14:05:09".
		return today.format("%H:%M:%S");
	}

	public static String getYearInZone (String zone, int days) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		// Shifting by days before reading lets Calendar carry across month and year ends; an
		// unknown zone ID makes TimeZone.getTimeZone fall back to GMT.
		rightNow.add(Calendar.DATE, days);
		String year = EMPTY + rightNow.get (Calendar.YEAR);
		
		return year;
	}
	
	public static String getMonthInZone (String zone, int days) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		rightNow.add(Calendar.DATE, days);
		// Calendar.MONTH counts from 0, so the +1 gives 1 to 12 before padding to "01" to "12".
		int m = rightNow.get (Calendar.MONTH) + 1;
		String month = "";
		if (m < 10) {
			month = ZERO + m;
		} else {
			month = EMPTY + m;
		}
		
		return month;
	}
	
	public static String getDayInZone (String zone, int days) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		rightNow.add(Calendar.DATE, days);           
		int d = rightNow.get (Calendar.DAY_OF_MONTH);
		String day = "";
		if (d < 10) {
			day = ZERO + d;
		} else {
			day = EMPTY + d;
		}
		
		return day;
	}
	
	public static String getHourInZone (String zone) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
	
		String hour = "";
		// HOUR_OF_DAY is the 24-hour field, so the result runs from "00" to "23".
		if (rightNow.get (Calendar.HOUR_OF_DAY) < 10) {
			hour = ZERO + rightNow.get (Calendar.HOUR_OF_DAY);
		} else {
			hour = EMPTY + rightNow.get (Calendar.HOUR_OF_DAY);
		}
		
		return hour;
	}
	
	public static String getMinuteInZone (String zone) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
	
		String minute = "";
		if (rightNow.get (Calendar.MINUTE) < 10) {
			minute = ZERO + rightNow.get (Calendar.MINUTE);
		} else {
			minute = EMPTY + rightNow.get (Calendar.MINUTE);
		}
		
		return minute;
	}
	
	public static String getSecondInZone (String zone) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
	
		String second = "";
		if (rightNow.get (Calendar.SECOND) < 10) {
			second = ZERO + rightNow.get (Calendar.SECOND);
		} else {
			second = EMPTY + rightNow.get (Calendar.SECOND);
		}
		
		return second;
	}	
	
	public static String modifyVOAPath (String voaPath) {
		String time = TIME;
		
		int hour = Integer.parseInt(getHourInZone (ASIA_SAIGON));
		
		// With both comparisons strict, only hour 22 in the ASIA_SAIGON zone selects "1300"; every
		// other hour selects "1500".
		if (21 < hour && hour < 23) {
			time = "1300";
		} else {
			time = "1500";
		}
		
		// Every TIME placeholder is replaced, and the result is returned without any check that
		// the URL exists.
		voaPath = voaPath.replace (TIME, time);
		
		return voaPath;		
	}
	
	/**
	 * Tries up to three URLs in order, each checked with a network request: today at 1400, then
	 * yesterday at 2330, then yesterday at 1400. The first one that mediaFileUrlExists accepts is
	 * returned, or null if none is.
	 */
	public static String modifyRFAPath (String rfaRawPath) {
		String TWENTYTHREETHIRTY = "2330";
		String THOUSANDFOURHUNDRED = "1400";
		String rfaPath = rfaRawPath;
		
		TimeZone ourtimeZone = TimeZone.getTimeZone (ASIA_SAIGON);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		int days = 0;
		rightNow.add(Calendar.DATE, days);
		
		// Get path for today
		rfaPath = rfaPath.replace (TIME, THOUSANDFOURHUNDRED);
		
		String year  = EMPTY + rightNow.get (Calendar.YEAR);
		int m = rightNow.get (Calendar.MONTH) + 1;
		String month = "";
		if (m < 10) {
			month = ZERO + m;
		} else {
			month = EMPTY + m;
		}
		
		int d = rightNow.get (Calendar.DAY_OF_MONTH);
		String day = "";
		if (d < 10) {
			day = ZERO + d;
		} else {
			day = EMPTY + d;
		}
		
		rfaPath = rfaPath.replace (YEAR, year);
		rfaPath = rfaPath.replace (MONTH, month);
		rfaPath = rfaPath.replace (DAY, day);
		
		// If today's 1400 file is accepted, the date is not moved back and today's path is
		// returned.
		if (!mediaFileUrlExists (rfaPath)) { // Check whether the file exists or not
			days = -1; // We will get the yesterday file.
			rightNow.add (Calendar.DATE, days);
			
			// Yesterday's late (2330) and early (1400) paths.
			String lateRFAPath = rfaRawPath.replace (TIME, TWENTYTHREETHIRTY);
			// Both fallbacks start from the raw template, since rfaPath already has today's date
			// substituted and could not be filled again.
			String earlyRFAPath = rfaRawPath.replace (TIME, THOUSANDFOURHUNDRED);
			
			// Get the date.
			year  = EMPTY + rightNow.get (Calendar.YEAR);
			m = rightNow.get (Calendar.MONTH) + 1;
			if (m < 10) {
				month = ZERO + m;
			} else {
				month = EMPTY + m;
			}
			
			d = rightNow.get (Calendar.DAY_OF_MONTH);
			if (d < 10) {
				day = ZERO + d;
			} else {
				day = EMPTY + d;
			}
			
			lateRFAPath = lateRFAPath.replace (YEAR, year);
			lateRFAPath = lateRFAPath.replace (MONTH, month);
			lateRFAPath = lateRFAPath.replace (DAY, day);
			
			if (mediaFileUrlExists (lateRFAPath)) {
				rfaPath = lateRFAPath;
			} else {
				earlyRFAPath = earlyRFAPath.replace (YEAR, year);
				earlyRFAPath = earlyRFAPath.replace (MONTH, month);
				earlyRFAPath = earlyRFAPath.replace (DAY, day);
				
				if (mediaFileUrlExists (earlyRFAPath)) {
					rfaPath = earlyRFAPath;
				} else {
					// Null tells callers that no file was found for today or yesterday.
					rfaPath = null;
				}
			}
		}
		
		return rfaPath;		
	}	
	
	/**
	 * Each helper checks today and then yesterday, so up to four network checks run before null is
	 * returned.
	 */
	public static String getRFIPath () {
		String rfiPath = null;
		
		// First try
		rfiPath = getRFIPathOne ();
		
		if (rfiPath == null) {
			rfiPath = getRFIPathTwo ();
		}
		
		return rfiPath;
	}
	
	public static String getRFIPathTwo () {
		String RFI_PREFIX = "http://journal.example/VN_";
				
		TimeZone ourtimeZone = TimeZone.getTimeZone (ASIA_SAIGON);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		int days = 0;
		rightNow.add(Calendar.DATE, days);
		
		// Get path for today
		String year  = EMPTY + rightNow.get (Calendar.YEAR);
		int m = rightNow.get (Calendar.MONTH) + 1;
		String month = "";
		if (m < 10) {
			month = ZERO + m;
		} else {
			month = EMPTY + m;
		}
		
		int d = rightNow.get (Calendar.DAY_OF_MONTH);
		String day = "";
		if (d < 10) {
			day = ZERO + d;
		} else {
			day = EMPTY + d;
		}
		
		// The file name is the prefix followed by yyyyMMdd and ".mp3", for example month 3 and day
		// 5 give "...VN_" plus the year, "0305.mp3".
		String rfiPath = RFI_PREFIX + year + month + day + MP3; 
		
		if (!mediaFileUrlExists (rfiPath)) { // Check whether the file exists or not
			days = -1; // We will get the yesterday file.
			rightNow.add (Calendar.DATE, days);
			
			// Get the date.
			year  = EMPTY + rightNow.get (Calendar.YEAR);
			m = rightNow.get (Calendar.MONTH) + 1;
			if (m < 10) {
				month = ZERO + m;
			} else {
				month = EMPTY + m;
			}
			d = rightNow.get (Calendar.DAY_OF_MONTH);
			if (d < 10) {
				day = ZERO + d;
			} else {
				day = EMPTY + d;
			}
			
			String rfiPath2 = RFI_PREFIX + year + month + day + MP3;	
			
			if (mediaFileUrlExists (rfiPath2)) { // Check whether the yesterday file exists or not
				rfiPath = rfiPath2;
			} else {
				rfiPath = null;
			}
		}
		
		return rfiPath;
	}	
	
	public static String getRFIPathOne () {
		// The template holds YEAR and MONTH twice; for month 3 and day 5 the directory becomes the
		// year followed by "03", and the file name ends "_03_05.mp3".
		String RFI_PREFIX = "http://telechargement.rfi.fr.edgesuite.net/rfi/vietnamien/audio/modules/actu/YEARMONTH/VN_60MN_YEAR_MONTH_DAY.mp3";
				
		TimeZone ourtimeZone = TimeZone.getTimeZone (ASIA_SAIGON);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		int days = 0;
		rightNow.add(Calendar.DATE, days);
		
		// Get path for today
		String year  = EMPTY + rightNow.get (Calendar.YEAR);
		int m = rightNow.get (Calendar.MONTH) + 1;
		String month = "";
		if (m < 10) {
			month = ZERO + m;
		} else {
			month = EMPTY + m;
		}
		
		int d = rightNow.get (Calendar.DAY_OF_MONTH);
		String day = "";
		if (d < 10) {
			day = ZERO + d;
		} else {
			day = EMPTY + d;
		}
		
		// Chained replace fills every occurrence of each placeholder, so both the directory and
		// the file name get the same date.
		String rfiPath = RFI_PREFIX.replace(YEAR, year).replace(MONTH, month).replace(DAY, day);
		
		if (!mediaFileUrlExists (rfiPath)) { // Check whether the file exists or not
			days = -1; // We will get the yesterday file.
			rightNow.add (Calendar.DATE, days);
			
			// Get the date.
			year  = EMPTY + rightNow.get (Calendar.YEAR);
			m = rightNow.get (Calendar.MONTH) + 1;
			if (m < 10) {
				month = ZERO + m;
			} else {
				month = EMPTY + m;
			}
			d = rightNow.get (Calendar.DAY_OF_MONTH);
			if (d < 10) {
				day = ZERO + d;
			} else {
				day = EMPTY + d;
			}
			
			String rfiPath2 = RFI_PREFIX.replace(YEAR, year).replace(MONTH, month).replace(DAY, day);	
			
			if (mediaFileUrlExists (rfiPath2)) { // Check whether the file exists or not
				rfiPath = rfiPath2;
			} else {
				rfiPath = null;
			}
		}
		
		return rfiPath;
	}		
	
	/**
	 * Accepts a URL only when the connection succeeds, a content type is present, the reported
	 * length is over 100 bytes, the type has neither "text" nor "html", and it contains "audio" or
	 * "application/octet-stream". Every other case, including any exception, returns false.
	 */
	public static boolean mediaFileUrlExists (String mediaFileUrl){
		final String TEXT = "text";
		final String HTML = "html";
		final String AUDIO = "audio";
		final String APPLICATION = "application/octet-stream";
		long lengthOfFile;
		String mimeType;

		try {
			URL url = new URL(mediaFileUrl);
			HttpURLConnection conection = (HttpURLConnection) url.openConnection();
			// Following redirects means the length and type read below come from the final
			// response rather than from a redirect reply.
			conection.setInstanceFollowRedirects(true);

			conection.connect();

			// getContentLength returns -1 when the server sends no length, which fails the size
			// test below and gives false.
			lengthOfFile = conection.getContentLength();
			mimeType = conection.getContentType();
			conection.disconnect();

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		if (mimeType == null) {
			return false;
		}

		// Short bodies are rejected whatever their type, so a tiny real audio file would also give
		// false.
		if (lengthOfFile > 100) { //large enough to be non-error page.
			if (mimeType.contains(TEXT) || mimeType.contains(HTML)) {
				return false;
			} else {
				// Accept only audio or binary stream types.
				return mimeType.contains(AUDIO) || mimeType.contains(APPLICATION);
			}
		}

		return false;
	}	
	
	/**
	 * Returns the duration in milliseconds as reported by the metadata, or -1 if the source can't
	 * be set, the key is missing or the value doesn't parse; the retriever is released in every
	 * case.
	 */
	public static long getMp3Duration(String mp3Path) {
		long duration = -1;
		
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		try {
		    metaRetriver.setDataSource (mp3Path);
		    String durationStr = metaRetriver.extractMetadata (MediaMetadataRetriever.METADATA_KEY_DURATION);
		    duration = Long.parseLong(durationStr); 
		} catch (Exception e) {
			
		} finally {
			try {
				metaRetriver.release();
			} catch (Exception e) {
			}
		}
		
		return duration;
	}
	
	/**
	 * Builds the same zero-padded "HH:mm:ss" string as getLocalTime, but for the given zone.
	 */
	public static String getTimeInZone (String zone) {
		TimeZone ourtimeZone = TimeZone.getTimeZone (zone);
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTimeZone (ourtimeZone);
		
		String hour = "";
		if (rightNow.get (Calendar.HOUR_OF_DAY) < 10) {
			hour = "0" + rightNow.get (Calendar.HOUR_OF_DAY);
		} else {
			hour = rightNow.get (Calendar.HOUR_OF_DAY) + "";
		}
		
		String minute = "";
		if (rightNow.get (Calendar.MINUTE) < 10) {
			minute = "0" + rightNow.get (Calendar.MINUTE);
		} else {
			minute = rightNow.get (Calendar.MINUTE) + "";
		}
		
		String second = "";
		if (rightNow.get (Calendar.SECOND) < 10) {
			second = "0" + rightNow.get (Calendar.SECOND);
		} else {
			second = rightNow.get (Calendar.SECOND) + "";
		}	
		
		String time = hour + ":" + minute + ":" + second;
		
		return time;
	}
	
	public static String getDateInZone (String zone) {
		TimeZone tz = TimeZone.getTimeZone (zone);
	    Calendar c = Calendar.getInstance(tz);
	    // The pattern gives day-month-year, for example "05-03-" followed by the four-digit year.
	    SimpleDateFormat dateFormatter = new SimpleDateFormat ("dd-MM-yyyy", Locale.getDefault());
	    dateFormatter.setTimeZone (tz);
	    String time = dateFormatter.format(c.getTime());
	    
	    return time;
	}	

	/*
	 * Function to check whether network available or not
	 */
	public static String isNetAvailable(Context con) {  
		// Wi-Fi is checked before mobile, so with both up the result is WIFI_CONNECTED. If
		// getNetworkInfo returns null, the call on it throws and is caught, and the result is
		// NO_CONNECTED.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (wifiInfo.isConnected()) {
				return WIFI_CONNECTED;
			} else if (mobileInfo.isConnected()) {
				return MOBILE_CONNECTED;
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NO_CONNECTED;

	}

	/**
	 * Fetches the URL with a GET and cuts a piece of the body by markers. With both tags it takes
	 * the text from afterBeginTag characters past beginTag to afterEndTag characters past endTag.
	 * With no tags it returns the whole body, and with only beginTag it takes the trimmed rest.
	 * With only endTag, or on any failure, it returns null.
	 */
	public static String getMediaLink (String linkFileUrl, String beginTag, int afterBeginTag, String endTag, int afterEndTag) {
		if (linkFileUrl == null) {
			return linkFileUrl;
		}
		
		String mediaLink = null;

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();           

			HttpGet httpget = new HttpGet(linkFileUrl);	        

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = Utilities.convertStreamToString (instream);

					int beginPos = 0;
					int endPos = 0;

					if ((beginTag != null) && (endTag != null)) {
						beginPos = result.indexOf (beginTag);
						// Example: body "x<a>link</a>", beginTag "<a>" with offset 3 and endTag
						// "</a>" with offset 0 give start 4 and end 8, so "link". A missing tag
						// makes indexOf return -1, and a bad range throws, is caught and leaves
						// null.
						endPos = result.indexOf (endTag) + afterEndTag;
						mediaLink = result.substring (beginPos + afterBeginTag, endPos);
					} 

					// The whole body is returned with the line feeds added by
					// convertStreamToString; the finally block still shuts down the connection
					// manager after this return.
					if ((beginTag == null) && (endTag == null)) {
						mediaLink = result;
						return mediaLink;
					}

					// Only reached with beginTag set, and here the slice runs to the end of the
					// body and is trimmed to drop the trailing line feed.
					if (endTag == null) {
						beginPos = result.indexOf (beginTag);
						endPos = result.length ();
						mediaLink = result.substring (beginPos + afterBeginTag, endPos);
						mediaLink = mediaLink.trim ();
					}

					// Closing the input stream will trigger connection release
					instream.close();
				}

			} catch (Exception e) {
				e.printStackTrace ();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}

		return mediaLink;
	}	

	/**
	 * Reads line by line, so line endings are normalised to a single line feed after each line,
	 * including the last. A read error keeps the text read so far, and the stream is closed in
	 * every case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + CR_LF);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}	
}
