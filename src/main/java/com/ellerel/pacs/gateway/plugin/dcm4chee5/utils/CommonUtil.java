/*
 * Static helpers for the entity getters and result-row readers: null-to-default conversions,
 * recoding a string between charsets, Maven-style version comparison, date and time reformatting,
 * hex formatting of integer keys, and merging comma-separated values. The only shared state is the
 * two format maps, filled once in static blocks and read only by getFormat.
 * removeDateTimeMilliseconds calls getFormat to detect a timestamp's layout before parsing it.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.utils;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.hibernate.ScrollableResults;
import org.hibernate.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtil {

	private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

	/**
	 * Keys are regexes and values are DateTimeFormatter patterns; both maps are HashMaps, so
	 * getFormat tries them in no fixed order and takes the first match.
	 */
	private static Map<String, String> timeFormats = new HashMap<>();

	static {
		//	"09:04:47.3"
		timeFormats.put("([0-9]{2}):([0-9]{2}):([0-9]{2}).([0-9]{1})", "HH:mm:ss.S");
		//	"09:04:47.25"
		timeFormats.put("([0-9]{2}):([0-9]{2}):([0-9]{2}).([0-9]{2})", "HH:mm:ss.SS");
		//	"09:04:47.253"
		timeFormats.put("([0-9]{2}):([0-9]{2}):([0-9]{2}).([0-9]{3})", "HH:mm:ss.SSS");
		//	"09:04:47.2531"
		timeFormats.put("([0-9]{2}):([0-9]{2}):([0-9]{2}).([0-9]{4})", "HH:mm:ss.SSSS");
		//	"090447.3"
		timeFormats.put("([0-9]{6}).([0-9]{1})", "HHmmss.S");
		//	"090447.25"
		timeFormats.put("([0-9]{6}).([0-9]{2})", "HHmmss.SS");
		//	"090447.253"
		timeFormats.put("([0-9]{6}).([0-9]{3})", "HHmmss.SSS");
		//	"090447.2531"
		timeFormats.put("([0-9]{6}).([0-9]{4})", "HHmmss.SSSS");
	}

	private static Map<String, String> dateFormats = new HashMap<>();

	static {
		//	"02/15/2023"
		dateFormats.put("([0-9]{2})/([0-9]{2})/([0-9]{4})", "MM/dd/yyyy");
		//	"2023-02-15"
		dateFormats.put("([0-9]{4})-([0-9]{2})-([0-9]{2})", "yyyy-MM-dd");
		//	"2023.02.15"
		dateFormats.put("([0-9]{4})\\.([0-9]{2})\\.([0-9]{2})", "yyyy.MM.dd");
		//	"20230215"
		dateFormats.put("([0-9]{8})", "yyyyMMdd");
	}

	@SuppressWarnings("unused")
	private CommonUtil() {
	}

	/**
	 * Encodes data to bytes with encodingFrom and decodes those bytes as encodingTo. A blank side
	 * defaults to UTF-8, and when both are blank or equal the input returns untouched. An unknown
	 * charset name is logged and the original string returned.
	 */
	public static String getEncoded(String data, String encodingFrom, String encodingTo) {
		if (StringHelper.isEmpty(data)) {
			return "";
		}
		boolean noEncodingTo = StringHelper.isEmpty(encodingTo);
		boolean noEncodingFrom = StringHelper.isEmpty(encodingFrom);
		if (noEncodingFrom && noEncodingTo) {
			return data;
		}
		if (noEncodingTo) {
			encodingTo = "UTF-8";
		}
		if (noEncodingFrom) {
			encodingFrom = "UTF-8";
		}
		if (encodingFrom.equals(encodingTo)) {
			return data;
		}
		try {
			data = new String(data.getBytes(encodingFrom), encodingTo);
		} catch (UnsupportedEncodingException e) {
			log.error("Failed to encode: " + data, e);
		}
		return data;
	}

	public static String getStringVal(Object item) {
		if (item == null) {
			return "";
		}
		return String.valueOf(item);
	}

	public static boolean hasBoolVal(Boolean item) {
		if (item == null) {
			return false;
		}
		return item;
	}

	public static int getIntVal(Integer item) {
		if (item == null) {
			return 0;
		}
		return item;
	}

	/**
	 * Empty input, or text that parseInt rejects such as "12a" or " 12", gives 0; only the
	 * unparsable case is logged.
	 */
	public static int getIntVal(String item) {
		if (!StringHelper.isEmpty(item)) {
			try {
				return Integer.parseInt(item);
			} catch (NumberFormatException e) {
				log.error("failed to parse number:{}", item);
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Compares by Maven artifact version rules, so parts compare numerically: version1 "5.10" with
	 * version2 "5.9" gives false, while "5.9" with "5.10" gives true. Null, empty or failing input
	 * yields false.
	 */
	public static boolean v2HigherEqualThenV1(String version1, String version2) {
		version1 = CommonUtil.getStringVal(version1);

		version2 = CommonUtil.getStringVal(version2);
		if (version1.isEmpty() || version2.isEmpty()) {
			return false;
		}
		try {
			DefaultArtifactVersion pacsVersion = new DefaultArtifactVersion(version2);
			DefaultArtifactVersion baseVersion = new DefaultArtifactVersion(version1);
			return pacsVersion.compareTo(baseVersion) >= 0;
		} catch (Exception e) {
			log.warn("Failed to compare pacs version:" + version1 + " with " + version2, e);
			return false;
		}
	}

	/**
	 * formatFrom and formatTo must be non-null, since isEmpty is called on them. For example,
	 * "20230215" with "yyyyMMdd" to "yyyy-MM-dd" gives "2023-02-15"; a parse failure or bad
	 * pattern is logged and gives "".
	 */
	public static String reFormatDate(String dateString, String formatFrom, String formatTo) {
		dateString = getStringVal(dateString);
		if (dateString.isEmpty() || formatFrom.isEmpty() || formatTo.isEmpty()) {
			return "";
		}
		try {
			LocalDate localDate = LocalDate.parse(dateString, DateTimeFormatter.ofPattern(formatFrom));
			return localDate.format(DateTimeFormatter.ofPattern(formatTo));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			log.error("Failed to apply date reformat from:" + formatFrom + " to " + formatTo, e);
		}
		return "";
	}

	public static String reFormatTime(String timeString, String formatFrom, String formatTo) {
		timeString = getStringVal(timeString);
		if (timeString.isEmpty() || formatFrom.isEmpty() || formatTo.isEmpty()) {
			return "";
		}
		try {
			LocalTime localTime = LocalTime.parse(timeString, DateTimeFormatter.ofPattern(formatFrom));
			return localTime.format(DateTimeFormatter.ofPattern(formatTo));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			log.error("Failed to apply time reformat from:" + formatFrom + " to " + formatTo, e);
		}
		return "";
	}

	/**
	 * Picks the first date regex that matches at the start and the first time regex that matches
	 * at the end. It then accepts only when the whole string is that date followed by the time,
	 * either directly or after one space. "2023-02-15 09:04:47.253" yields "yyyy-MM-dd
	 * HH:mm:ss.SSS", while a date with no time part yields "".
	 */
	private static String getFormat(String dateTime) {
		String formatTime = "";
		String formatDate = "";
		String formatTimePattern = "";
		String formatDatePattern = "";
		for (Map.Entry<String, String> dateFormat : dateFormats.entrySet()) {
			formatDatePattern = dateFormat.getKey();
			if (dateTime.matches(formatDatePattern + "(.+|)")) {
				formatDate = dateFormat.getValue();
				break;
			}
		}
		for (Map.Entry<String, String> timeFormat : timeFormats.entrySet()) {
			formatTimePattern = timeFormat.getKey();
			if (dateTime.matches("(.+|)" + formatTimePattern)) {
				formatTime = timeFormat.getValue();
				break;
			}
		}
		if (formatTime.isEmpty() && formatDate.isEmpty()) {
			return "";
		}
		if (dateTime.matches(formatDatePattern + formatTimePattern)) {
			return formatDate + formatTime;
		}
		if (dateTime.matches(formatDatePattern + " " + formatTimePattern)) {
			return formatDate + " " + formatTime;
		}
		return "";
	}

	public static String removeDateTimeMilliseconds(String dateTime) {
		dateTime = getStringVal(dateTime);
		if (dateTime.isEmpty()) {
			return "";
		}
		// An empty pattern or a failed parse falls through to return the input unchanged; the
		// example above becomes "2023-02-15 09:04:47".
		String format = getFormat(dateTime);
		if (!format.isEmpty()) {
			try {
				LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern(format));
				return localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			} catch (DateTimeParseException | IllegalArgumentException e) {
				log.error("Failed to apply date reformat from:" + format + " to " + "yyyy-MM-dd HH:mm:ss", e);
			}
		}
		return dateTime;
	}

	@SuppressWarnings("WeakerAccess")
	public static List<String> fieldsToHex(List<Integer> fields) {
		if (fields == null || fields.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> result = new ArrayList<>();
		for (Integer item : fields) {
			// Eight zero-padded lowercase hex digits: 1048592 becomes "00100010" and -1 becomes
			// "ffffffff".
			result.add(String.format("%08x", item));
		}
		return result;
	}

	@SuppressWarnings("WeakerAccess")
	public static Map<String, Object> filtersToHex(Map<Integer, Object> filters) {
		if (filters == null || filters.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<Integer, Object> item : filters.entrySet()) {
			// Values are kept as given; only the Integer keys are rewritten in the same
			// eight-digit hex form.
			result.put(String.format("%08x", item.getKey()), item.getValue());
		}
		return result;
	}

	public static String getData(ScrollableResults dataMap, int index) {
		// -1 marks an absent column. dataMap must be non-null and positioned on a row; every
		// asterisk is stripped, so "SMITH*" becomes "SMITH".
		if (index == -1 || dataMap.get(index) == null) {
			return "";
		}
		return getStringVal(dataMap.get(index)).replace("*", "");
	}

	public static String combineItems(String item1, String item2) {
		// Appends item2 only when it is non-empty and not already an exact entry of item1: ("CT,
		// MR", "MR") stays "CT, MR", ("CT", "US") becomes "CT, US", and ("", "US") becomes "US".
		// Neither argument may be null.
		if (!item2.isEmpty() && !Arrays.asList(item1.split(", ")).contains(item2)) {
			if (!item1.isEmpty()) {
				item1 += ", ";
			}
			item1 += item2;
		}
		return item1;
	}
}
