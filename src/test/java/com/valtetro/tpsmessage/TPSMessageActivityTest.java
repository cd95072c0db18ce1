/*
 * Tests TPSMessageActivity with Robolectric against a TpsDevice stub. The stub holds WiHome's
 * student and contact book entries keyed by an offset in days from today. stored() seeds the local
 * store as an earlier run would have left it. run() then starts the activity and waits until
 * fetching ends. The tests check the stored dates, the screen text and any popup. Expected dates
 * come from LocalDate.now(), so they move with the day the tests run. The last few tests call
 * DateUtility directly.
 */
package com.valtetro.tpsmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtetro.stubs.TpsDevice;
import com.valtetro.tpsmessage.db.InfoReader;
import com.valtetro.tpsmessage.db.InfoWritter;
import com.valtetro.tpsmessage.info.StudentInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;
import com.valtetro.tpsmessage.utility.DateUtility;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mo.free.momonote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TPSMessageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final InfoReader reader = InfoReader.getInstance();

    private static TpsDevice deviceWithStudent(String grade, String classNo) {
        // Grade and class decide whether the days stored earlier are kept;
        // anotherGradeOrClassErasesTheStoredDays changes only the grade.
        TpsDevice device = new TpsDevice(true);
        device.student.put("student_grade", grade);
        device.student.put("student_class", classNo);
        device.student.put("student_name", "Lin Mei");
        return device;
    }

    /** Stores the student and the days given (days before today), as an earlier run would have. */
    private void stored(String grade, String classNo, int... daysAgo) {
        StudentInfo student = new StudentInfo();
        student.grade = grade;
        student.classNo = classNo;
        InfoWritter.getInstance().updateStudentInfo(context, student);
        // Each value gives one stored day, that many days before today, with teacher text "stored
        // before" and no change notification.
        for (int ago : daysAgo) {
            LocalDate date = LocalDate.now().minusDays(ago);
            TpsMessageInfo day = new TpsMessageInfo();
            day.year = date.getYear();
            day.month = date.getMonthValue();
            day.day = date.getDayOfMonth();
            day.settMessage("stored before");
            InfoWritter.getInstance().insertInfo(context, day, false);
        }
    }

    private TPSMessageActivity run() throws InterruptedException {
        TPSMessageActivity activity = TpsDevice.start().get();
        // Returns the activity once fetching has finished or the limit passed in has run out.
        TpsDevice.runUntilFetched(120_000);
        return activity;
    }

    private List<String> storedDates() {
        List<String> dates = new ArrayList<String>();
        // getMessageInfoToShowWithMonth filters by month only, so a month number shared by two
        // years returns days of both years. getTpsMessageMonth lists each month once, so no day is
        // added twice.
        for (String month : reader.getTpsMessageMonth(context.getContentResolver())) {
            for (TpsMessageInfo day : reader.getMessageInfoToShowWithMonth(context.getContentResolver(), Integer.parseInt(month))) {
                dates.add(DateUtility.getDateString(day.year, day.month, day.day));
            }
        }
        // Sorting the date strings sorts them by date because they compare equal to
        // LocalDate.toString() text, which is yyyy-MM-dd.
        dates.sort(null);
        return dates;
    }

    private static String ago(int days) {
        return LocalDate.now().minusDays(days).toString();
    }

    private static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown, or when the latest one is closed.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.popup_dialog_layout_content)).getText().toString() : null;
    }

    @Test
    public void newStudentIsStoredAndFetchedFromTheSemesterStartToYesterday() throws Exception {
        TpsDevice device = deviceWithStudent("3", "2");
        // The offset "-1" puts both entries on yesterday: a teacher message, and a parent
        // signature with empty text.
        device.book("-1", "teacher", "Bring a paint set & an apron.");
        device.book("-1", "signed", "");
        TPSMessageActivity activity = run();

        int[] start = DateUtility.getSemesterStartDay();
        List<String> expected = new ArrayList<String>();
        // Covers every day from the semester start through yesterday. The list is empty when today
        // is the semester's first day, which is why the assertions below check isEmpty.
        for (LocalDate d = LocalDate.of(start[0], start[1], start[2]); d.isBefore(LocalDate.now()); d = d.plusDays(1)) {
            expected.add(d.toString());
        }
        assertEquals(expected, storedDates());
        assertEquals("Lin Mei", reader.quearyLocalStudentInfo(context.getContentResolver()).name);
        String screen = TpsDevice.screen(activity);
        assertTrue(screen, screen.startsWith("Grade: 3 | Class: 2 | Name: Lin Mei | Updated to: "
                + (expected.isEmpty() ? "" : ago(1))));
        if (!expected.isEmpty()) {
            assertTrue(screen, screen.contains(ago(1) + " | Teacher: Bring a paint set & an apron. | Parent: (no message)"
                    + " | Student: (no message) | Signed by a parent"));
        }
    }

    @Test
    public void anotherGradeOrClassErasesTheStoredDays() throws Exception {
        stored("2", "2", 400);
        deviceWithStudent("3", "2");
        run();
        // Changing the grade from 2 to 3 erases the day stored 400 days ago, and the stored
        // student becomes grade 3.
        assertFalse(storedDates().contains(ago(400)));
        assertEquals("3", reader.quearyLocalStudentInfo(context.getContentResolver()).grade);
    }

    @Test
    public void reopeningFetchesOnlyFromTheLastStoredDay() throws Exception {
        // Fetching restarts at the last stored day, 3 days ago. That day is fetched again and
        // replaced, days 2 and 1 are added, and the day 400 days ago keeps its stored text. The
        // entry 10 days ago falls between stored days and is never requested.
        stored("3", "2", 400, 3);
        TpsDevice device = deviceWithStudent("3", "2");
        device.book("-400", "teacher", "not fetched again");
        device.book("-3", "teacher", "fetched again");
        device.book("-10", "teacher", "never fetched");
        run();
        assertEquals(Arrays.asList(ago(400), ago(3), ago(2), ago(1)), storedDates());
        assertEquals("stored before", teacher(400));
        assertEquals("fetched again", teacher(3));
    }

    @Test
    public void choosingAMonthShowsItsDays() throws Exception {
        stored("3", "2", 41, 40, 1);
        deviceWithStudent("3", "2");
        TPSMessageActivity activity = run();
        Spinner months = activity.findViewById(R.id.selectMonth);
        // The first spinner item is yesterday's month, the latest month with stored days.
        assertEquals(String.valueOf(LocalDate.now().minusDays(1).getMonthValue()), months.getSelectedItem());

        // The last item is the oldest month, because the list runs latest first. Choosing it shows
        // the days 41 and 40 days ago, and no longer shows yesterday.
        months.setSelection(months.getAdapter().getCount() - 1);
        TpsDevice.runUntilFetched(5_000);
        String screen = TpsDevice.screen(activity);
        assertTrue(screen, screen.contains("\n" + ago(41) + " | Teacher: stored before"));
        assertTrue(screen, screen.contains("\n" + ago(40) + " | "));
        assertFalse(screen, screen.contains("\n" + ago(1)));
    }

    @Test
    public void withoutAStudentThePopupsOnlyButtonClosesTheApp() throws Exception {
        new TpsDevice(true);
        TPSMessageActivity activity = run();
        // With no student, the no_student_info popup shows with the error icon and no cancel
        // button. Its confirm button finishes the activity.
        assertEquals(context.getString(R.string.no_student_info), popup());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView icon = dialog.findViewById(R.id.popup_dialog_layout_image);
        assertEquals(R.drawable.dialog_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, dialog.findViewById(R.id.popup_dialog_layout_cancel).getVisibility());
        dialog.findViewById(R.id.popup_dialog_layout_determine).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notFoundCodesGiveAnUpdatedDayWithNothingToShow() throws Exception {
        stored("3", "2", 1);
        // Only a parent message exists for yesterday. The day is stored with updateStatus 1, no
        // teacher text and no signature, and is shown with "(no message)" placeholders. No popup
        // appears.
        deviceWithStudent("3", "2").book("-1", "parent", "Thanks");
        TPSMessageActivity activity = run();
        TpsMessageInfo day = reader.getLastestTpsMessageInfo(context.getContentResolver());
        assertEquals(1, day.updateStatus);
        assertNull(day.gettMessage());
        assertFalse(day.hasParentSignuate());
        assertTrue(TpsDevice.screen(activity).contains(ago(1) + " | Teacher: (no message) | Parent: Thanks"
                + " | Student: (no message) | Not signed"));
        assertNull(popup());
    }

    @Test
    public void serviceError101ShowsItsDescriptionAndStopsFetching() throws Exception {
        stored("3", "2", 3);
        TpsDevice device = deviceWithStudent("3", "2");
        // The error entry on day 2 makes the popup show its description without the code 101. Day
        // 2 is stored with updateStatus 2, fetching stops, and yesterday is never stored.
        device.book("-2", "error", "101 Can't reach the school server");
        device.book("-1", "teacher", "never fetched");
        run();
        assertEquals("Can't reach the school server", popup());
        assertEquals(Arrays.asList(ago(3), ago(2)), storedDates());
        assertEquals(2, reader.getLastestTpsMessageInfo(context.getContentResolver()).updateStatus);
    }

    @Test
    public void withoutTheServiceTheCantBindPopupShows() throws Exception {
        // With the service unavailable, the cannot_bind_wiworks popup shows and nothing is stored.
        new TpsDevice(false).student.put("student_grade", "3");
        run();
        assertEquals(context.getString(R.string.cannot_bind_wiworks), popup());
        assertTrue(storedDates().isEmpty());
    }

    @Test
    public void semesterStartsOnFebruaryOrAugustFirst() {
        // A semester starts on 1 Feb or 1 Aug. 10 Jan 2027 belongs to the one that began 1 Aug
        // 2026. Both boundary days start their own semester, and 31 Jul or 31 Dec still belong to
        // the one before.
        assertEquals(Arrays.asList(2026, 8, 1), list(DateUtility.getSemesterStartDay(new int[] { 2027, 1, 10 })));
        assertEquals(Arrays.asList(2027, 2, 1), list(DateUtility.getSemesterStartDay(new int[] { 2027, 2, 1 })));
        assertEquals(Arrays.asList(2027, 2, 1), list(DateUtility.getSemesterStartDay(new int[] { 2027, 7, 31 })));
        assertEquals(Arrays.asList(2027, 8, 1), list(DateUtility.getSemesterStartDay(new int[] { 2027, 8, 1 })));
        assertEquals(Arrays.asList(2027, 8, 1), list(DateUtility.getSemesterStartDay(new int[] { 2027, 12, 31 })));
    }

    @Test
    public void weekdayAndLastMonthTakeOneBasedMonths() {
        // Months are 1 to 12 here: 13 Dec 2026 is a Sunday. lastMonth of 15 Jan 2026 wraps to 15
        // Dec 2025, and 31 Mar 2024 becomes 29 Feb 2024, the last day of that leap-year February.
        assertEquals(Calendar.SUNDAY, DateUtility.getDayOfWeek(2026, 12, 13));
        assertEquals(Arrays.asList(2025, 12, 15), list(DateUtility.lastMonth(2026, 1, 15)));
        assertEquals(Arrays.asList(2024, 2, 29), list(DateUtility.lastMonth(2024, 3, 31)));
    }

    @Test
    public void aChosenMonthStaysChosenWhenAStoredDayAddsAMonth() throws Exception {
        // the last stored day ends the month before yesterday's, so the day after it adds a month
        LocalDate lastStored = LocalDate.now().minusDays(1).withDayOfMonth(1).minusDays(1);
        // Example: on 2026-03-10, yesterday is 03-09, so lastStored is 02-28 and last is 10. Days
        // 10 and 50 days ago are stored, in February and January. Fetching the days after 02-28
        // adds March, which makes three months.
        int last = (int) ChronoUnit.DAYS.between(lastStored, LocalDate.now());
        stored("3", "2", last + 40, last);
        deviceWithStudent("3", "2");
        TPSMessageActivity activity = TpsDevice.start().get();
        Spinner months = activity.findViewById(R.id.selectMonth);
        // older is the month of the earliest stored day, which is the second item in the two-month
        // list that runs latest first.
        String older = String.valueOf(LocalDate.now().minusDays(last + 40).getMonthValue());

        untilANewMonthList(months);
        months.setSelection(1);
        // The listener is called directly as well as setting the selection, so the choice of index
        // 1 is handled before the next list arrives.
        months.getOnItemSelectedListener().onItemSelected(months, null, 1, 1);
        untilANewMonthList(months);
        assertEquals(3, months.getAdapter().getCount());
        assertEquals(older, months.getSelectedItem());
    }

    /** Runs the main looper a message at a time until a stored day gives the spinner a new list. */
    private static void untilANewMonthList(Spinner months) throws InterruptedException {
        // A new month list shows up as a new adapter object. The loop gives up after 30 000 ms.
        Object before = months.getAdapter();
        long end = System.currentTimeMillis() + 30_000;
        while (months.getAdapter() == before && System.currentTimeMillis() < end) {
            // When the main looper is idle, the loop sleeps briefly so work from other threads can
            // post. Otherwise it runs a single task, letting the caller act between tasks.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static List<Integer> list(int[] date) {
        return Arrays.asList(date[0], date[1], date[2]);
    }

    private String teacher(int daysAgo) {
        LocalDate date = LocalDate.now().minusDays(daysAgo);
        for (TpsMessageInfo day : reader.getMessageInfoToShowWithMonth(context.getContentResolver(), date.getMonthValue())) {
            if (day.year == date.getYear() && day.day == date.getDayOfMonth()) {
                // Stored teacher text is compared after "\r\n" is removed. The method returns null
                // when that date is not stored.
                return day.gettMessage().replace("\r\n", "");
            }
        }
        return null;
    }
}
