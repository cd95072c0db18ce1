/*
 * Tests the store classes and the XML reply parser with Robolectric. InfoWritter writes through
 * TpsMessageProvider, and InfoReader reads the rows back. StudentInfo.updateToDB merges new
 * details into the stored student. XMLAssigner turns replies into message lists, or into ErrorInfo
 * lists for error and unreadable replies. reader and writer are the shared singletons, and every
 * call uses the Robolectric application's context and resolver.
 */
package com.valtetro.tpsmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtetro.tpsmessage.db.InfoReader;
import com.valtetro.tpsmessage.db.InfoWritter;
import com.valtetro.tpsmessage.info.ErrorInfo;
import com.valtetro.tpsmessage.info.MessageInfo;
import com.valtetro.tpsmessage.info.StudentInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;
import com.valtetro.tpsmessage.utility.XMLAssigner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mo.free.momonote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreAndParserTest {

    private Context context;
    private final InfoReader reader = InfoReader.getInstance();
    private final InfoWritter writer = InfoWritter.getInstance();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Each day built here has its parent flag set to 0 and updateStatus set to 1. Only the teacher
     * text and the date vary.
     */
    private static TpsMessageInfo day(int year, int month, int day, String teacher) {
        TpsMessageInfo info = new TpsMessageInfo();
        info.year = year;
        info.month = month;
        info.day = day;
        info.settMessage(teacher);
        info.setParentSignuate(0);
        info.updateStatus = 1;
        return info;
    }

    /**
     * Wraps a body in the envelope every test reply uses, with the header's msgType set to the
     * value given.
     */
    private static String reply(String msgType, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info version=\"1.0\"><header><type>WiWorks</type><msgType>"
                + msgType + "</msgType><date>2026-12-01</date><msgVersion>1.0</msgVersion></header><body>" + body
                + "</body></info>";
    }

    @Test
    public void updateToDBKeepsStoredSchoolDetailsAndReplacesPersonalOnes() {
        // There is no stored student yet, so there is no LMS address.
        assertNull(StudentInfo.getLMSIP(context));

        StudentInfo stored = new StudentInfo();
        stored.grade = "3";
        stored.classNo = "2";
        stored.LMS = "lms.school.example";
        stored.name = "Old Name";
        stored.phone = "111";
        writer.updateStudentInfo(context, stored);

        StudentInfo details = new StudentInfo();
        details.grade = "9";
        details.classNo = "9";
        details.LMS = "elsewhere";
        details.name = "Lin Mei";
        details.phone = "222";
        // As the assertions below show, updateToDB keeps the grade, class and LMS already stored,
        // and takes name and phone from the new details.
        details.updateToDB(context);

        StudentInfo now = reader.quearyLocalStudentInfo(context.getContentResolver());
        assertEquals(Arrays.asList("3", "2", "lms.school.example", "Lin Mei", "222"),
                Arrays.asList(now.grade, now.classNo, now.LMS, now.name, now.phone));
        assertEquals("lms.school.example", StudentInfo.getLMSIP(context));
    }

    @Test
    public void storeKeepsOneRowADayAndFiltersByMonth() {
        writer.insertInfo(context, day(2026, 11, 30, "first"), false);
        writer.insertInfo(context, day(2026, 12, 2, null), false);
        writer.insertInfo(context, day(2026, 12, 1, "old"), false);
        // The second insert for 2026-12-01 replaces the first, so December holds two rows. "again"
        // sorts first because the reader orders by year, month and day, ascending. The null
        // teacher text on 12-02 is stored as well.
        writer.insertInfo(context, day(2026, 12, 1, "again"), false);

        List<TpsMessageInfo> december = reader.getMessageInfoToShowWithMonth(context.getContentResolver(), 12);
        assertEquals(2, december.size());
        assertEquals("again", december.get(0).gettMessage());
        assertEquals(2, december.get(1).day);
        // day() set the parent flag to 0, and hasParentSignuate() reads it back as true.
        assertTrue(december.get(0).hasParentSignuate());
        // Each month appears once, latest first: December has two rows but yields a single "12".
        assertEquals(Arrays.asList("12", "11"), reader.getTpsMessageMonth(context.getContentResolver()));
        // The latest stored date is 2026-12-02.
        assertEquals(2, reader.getLastestTpsMessageInfo(context.getContentResolver()).day);

        StudentInfo student = new StudentInfo();
        student.grade = "3";
        writer.updateStudentInfo(context, student);
        // eraseAllData clears both tables, so each reader below returns null or an empty list.
        writer.eraseAllData(context);
        assertNull(reader.getLastestTpsMessageInfo(context.getContentResolver()));
        assertNull(reader.quearyLocalStudentInfo(context.getContentResolver()));
        assertTrue(reader.getTpsMessageMonth(context.getContentResolver()).isEmpty());
    }

    @Test
    public void wiHomeWithoutTheProviderOrAStudentGivesNull() {
        // No WiHome student is set up in this test and nothing is stored locally, so both queries
        // give null.
        assertNull(reader.quearyWiHomeStudentInfo(context.getContentResolver()));
        assertNull(reader.quearyLocalStudentInfo(context.getContentResolver()));
    }

    @Test
    public void messageReplyIsParsedWithEntitiesDecoded() {
        String xml = reply("TeacherMsg", "<teacherMsg bookDay=\"2026-12-01\" date=\"2026-12-01\">Paint &amp;amp; "
                + "&amp;lt;apron&amp;gt; &#233;</teacherMsg>");
        XMLAssigner assigner = new XMLAssigner();
        assertNull(assigner.checkIsError(context, xml));
        @SuppressWarnings("unchecked")
        List<MessageInfo> messages = (List<MessageInfo>) assigner.parsingXML(context, xml, new TpsMessageInfo());
        assertEquals(1, messages.size());
        assertEquals("Paint & <apron> \u00e9", messages.get(0).title.toString());
        assertEquals(5, messages.get(0).commenterType);
        assertEquals("2026-12-01", messages.get(0).bookDate);

        // A reply whose info element has no version attribute still passes the error check and
        // yields one message.
        String noVersion = xml.replace("<info version=\"1.0\">", "<info>");
        assertNull(assigner.checkIsError(context, noVersion));
        assertEquals(1, assigner.parsingXML(context, noVersion, new TpsMessageInfo()).size());
    }

    @Test
    public void errorRepliesAndUnreadableRepliesBecomeErrors() {
        XMLAssigner assigner = new XMLAssigner();
        ArrayList<ErrorInfo> errors = assigner.checkIsError(context, reply("Error",
                "<error><code>112</code><description>No teacher message</description><source>1</source></error>"));
        assertEquals(1, errors.size());
        assertEquals(112, errors.get(0).code);
        assertEquals("No teacher message", errors.get(0).description);

        // Both a truncated document and a reply with no body element become a single error with
        // code -1 and the xml_parse_error text.
        for (String unreadable : new String[] { "<info><header>", reply("TeacherMsg", "").replace("<body></body>", "") }) {
            errors = assigner.checkIsError(context, unreadable);
            assertEquals(-1, errors.get(0).code);
            assertEquals(context.getString(R.string.xml_parse_error), errors.get(0).description);
        }
    }
}
