/*
 * Runs three groups of console checks, each starting with begin and ending with end, which share
 * the pass and fail counters. The first group builds DateTime objects directly. The second writes
 * a temporary program file and queries the ChannelSchedule loaded from it. The third stores lists
 * in the static ProgramCache under one key and date, so each putCache there replaces the previous
 * entry before the next check.
 */
package com.renvolor.tv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Desktop checks of the TV guide's time handling, run by TvTestRunner: first DateTime, then
 * ChannelSchedule reading a program file, then ProgramCache. Each check prints PASS or FAIL with
 * what it compared; each group ends with its counts.
 */
public class TvTestSuite {
	/**
	 * Reset by begin, so the counts printed by end cover only the current group.
	 */
	private int passed;
	private int failed;

	/**
	 * Compares with equals after boxing, so a long result only matches a Long literal; that is why
	 * the length check uses 30*60*1000L and the empty-schedule check uses 0L. A null expected
	 * value passes only for a null actual value.
	 */
	private void check(String what, Object expected, Object actual) {
		boolean ok = (expected == null) ? actual == null : expected.equals(actual);
		if (ok) {
			passed++;
			System.out.printf("PASS  %s: %s\n", what, actual);
		} else {
			failed++;
			System.out.printf("FAIL  %s: expected %s, got %s\n", what, expected, actual);
		}
	}

	private void begin(String group) {
		passed = 0;
		failed = 0;
		System.out.printf("---------- %s ----------\n", group);
	}

	private void end(String group) {
		System.out.printf("%s: %d passed, %d failed\n\n", group, passed, failed);
	}

	/** DateTime: packed date, local hour and minute, end time and the "HH:MM-HH:MM" text. */
	public void runFirstTests() {
		begin("DateTime");
		DateTime p = new DateTime("新闻联播", 2016, 5, 1, 19, 0, 0);
		p.setEnd(2016, 5, 1, 19, 30, 0);
		check("label", "新闻联播", p.getLabel());
		check("year", 2016, p.getYear());
		check("month", 5, p.getMonth());
		check("day", 1, p.getDay());
		check("hour", 19, p.getHour());
		check("minute", 0, p.getMinute());
		check("second", 0, p.getSecond());
		check("start day", 1, p.getEndDay());
		check("start hour", 19, p.getEndHour());
		check("start minute", 30, p.getEndMinute());
		check("formatTime", "19:00-19:30", p.formatTime());
		// 30 minutes equals 1,800,000 ms between the start and the end.
		check("length in ms", 30 * 60 * 1000L, p.getEndMillis() - p.getMillis());

		DateTime q = new DateTime("晚间新闻", 2016, 12, 31, 23, 5, 9);
		q.setEnd(2016, 12, 31, 23, 59, 59);
		check("year end month", 12, q.getMonth());
		check("year end day", 31, q.getDay());
		// The minute is zero-padded to two digits and the seconds are dropped, so 23:05:09 prints
		// as 23:05.
		check("formatTime padding", "23:05-23:59", q.formatTime());
		p.print();
		q.print();
		end("DateTime");
	}

	/**
	 * ChannelSchedule: writes a day's program file in the format loadFromFile reads ("Name:" line,
	 * then "Time:yyyy-MM-dd HH:mm:ss.SSS<TAB>Name:..." lines), loads it and queries it.
	 */
	public void runSecondTests() throws IOException {
		begin("ChannelSchedule");
		File file = File.createTempFile("tv_programs", ".txt");
		file.deleteOnExit();
		// Written as UTF-8 so that the non-ASCII channel and program names keep their characters
		// in the file.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		writer.write("Name:CCTV-1高清\n");
		writer.write("Time:2016-05-01 06:00:00.000\tName:朝闻天下\n");
		writer.write("Time:2016-05-01 09:00:00.000\tName:生活早参考\n");
		// This line has no tab, and the next one has month 00; both are expected to be skipped,
		// which is why the program count below is 4.
		writer.write("bad line without tab\n");
		writer.write("Time:2016-00-01 10:00:00.000\tName:skipped\n");
		writer.write("Time:2016-05-01 12:00:00.000\tName:新闻30分\n");
		writer.write("Time:2016-05-01 19:00:00.000\tName:新闻联播\n");
		writer.close();

		ChannelSchedule schedule = new ChannelSchedule();
		check("missing file", false, schedule.loadFromFile(file.getPath() + ".missing"));
		check("load", true, schedule.loadFromFile(file.getPath()));
		check("channel name", "CCTV-1高清", schedule.getChannelName());
		// The expected plain name is the channel name with the suffix after CCTV-1 dropped.
		check("plain channel name", "CCTV-1", schedule.getPlainChannelName());
		check("program count", 4, schedule.getProgramCount());

		DateTime first = schedule.getPrograms().get(0);
		// The first program's end is taken from the next program's start, giving 06:00-09:00.
		check("first ends where second begins", "06:00-09:00", first.formatTime());
		DateTime last = schedule.getPrograms().get(3);
		check("last runs to the end of its day", "19:00-23:59", last.formatTime());
		check("last end time", last.getEndMillis(), schedule.getLastEndTime());

		// 10:30 falls inside 09:00-12:00. 12:00 returns the program that starts exactly then, and
		// 05:00 comes before any program, so it gives null.
		check("program at 10:30", "生活早参考", labelOf(schedule.getProgramAt(at(2016, 5, 1, 10, 30))));
		check("program at 12:00", "新闻30分", labelOf(schedule.getProgramAt(at(2016, 5, 1, 12, 0))));
		check("program before the first", null, labelOf(schedule.getProgramAt(at(2016, 5, 1, 5, 0))));
		// The count is 2 because the 12:00-19:00 program is still running at 13:00 and is included
		// along with the one at 19:00.
		check("programs after 13:00", 2, schedule.getProgramsAfter(at(2016, 5, 1, 13, 0)).size());
		List<String> between = new ArrayList<String>();
		for (DateTime dt : schedule.getProgramsBetween(at(2016, 5, 1, 8, 0), at(2016, 5, 1, 12, 30))) {
			between.add(dt.getLabel());
		}
		// The 06:00-09:00 program overlaps 08:00 and is included; 19:00 is after 12:30 and is not.
		check("programs between 08:00 and 12:30", "[朝闻天下, 生活早参考, 新闻30分]", between.toString());

		schedule.clearPrograms();
		check("cleared", 0, schedule.getProgramCount());
		check("no end time when empty", 0L, schedule.getLastEndTime());
		end("ChannelSchedule");
	}

	/** ProgramCache: an entry must be fetched again when missing, empty or ended. */
	public void runThirdTests() {
		begin("ProgramCache");
		String date = "2016-05-01";
		// A true result here means the entry has to be fetched again; an unknown key counts as
		// such.
		check("unknown entry", true, ProgramCache.isCacheValid("test-cn", date));
		check("nothing stored", null, ProgramCache.getCache("test-cn", date));

		List<ChannelSchedule> ended = new ArrayList<ChannelSchedule>();
		// This schedule ended at 20:00 on a past date, so the entry counts as needing a fetch.
		ended.add(scheduleEnding(at(2016, 5, 1, 20, 0)));
		ProgramCache.putCache("test-cn", date, ended);
		check("stored list", ended, ProgramCache.getCache("test-cn", date));
		check("ended schedule", true, ProgramCache.isCacheValid("test-cn", date));

		// A schedule that ends tomorrow is still running, so the result is false even though an
		// empty schedule sits beside it in the list.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		List<ChannelSchedule> current = new ArrayList<ChannelSchedule>();
		current.add(scheduleEnding(tomorrow.getTime()));
		current.add(new ChannelSchedule());
		ProgramCache.putCache("test-cn", date, current);
		check("running schedule", false, ProgramCache.isCacheValid("test-cn", date));

		ProgramCache.putCache("test-cn", date, new ArrayList<ChannelSchedule>());
		check("empty list", true, ProgramCache.isCacheValid("test-cn", date));
		end("ProgramCache");
	}

	/**
	 * Builds one program that runs from midnight to the given hour and minute of that day.
	 * Calendar months are 0-based, hence the +1.
	 */
	private static ChannelSchedule scheduleEnding(Date end) {
		Calendar c = Calendar.getInstance();
		c.setTime(end);
		DateTime program = new DateTime("program", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		program.setEnd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
		ChannelSchedule schedule = new ChannelSchedule();
		schedule.addProgram(program);
		return schedule;
	}

	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so dates built from the same
		// arguments are equal.
		c.clear();
		c.set(year, month - 1, day, hour, minute, 0);
		return c.getTime();
	}

	private static String labelOf(DateTime dt) {
		return dt == null ? null : dt.getLabel();
	}
}
