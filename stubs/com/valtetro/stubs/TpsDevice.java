package com.valtetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtetro.tpsmessage.TPSMessageActivity;
import com.valtetro.tpsmessage.db.InfoReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mo.free.momonote.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device's part around TPSMessageActivity, under Robolectric (the device's stand-in): it
 * registers the WiHome and WiWorks stand-ins with their data, starts the activity, runs the main
 * looper until fetching ends, and reads back what the screen shows.
 *
 * Data lines: "column=value" gives WiHome's student a column (none: WiHome has no student);
 * "DATE teacher|parent|student TEXT", "DATE signed" and "DATE error CODE DESCRIPTION" write the
 * WiWorks contact book, DATE being yyyy-MM-dd or -N (N days before today); "wiworks none" leaves
 * the device without the WiWorks service. Lines starting with # are comments.
 */
public final class TpsDevice {

    public final Map<String, String> student = new LinkedHashMap<String, String>();
    public final WiWorksService wiWorks;

    public TpsDevice(boolean withWiWorks) {
        Robolectric.setupContentProvider(WiHomeProvider.class, InfoReader.WIHOME_AUTHORITY).setStudent(student);
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), WiWorksService.class);
        Intent intent = new Intent("RequestInfoService").setComponent(name);
        if (withWiWorks) {
            wiWorks = Robolectric.buildService(WiWorksService.class, intent).create().get();
            WiMDMDevice.install(name, intent, wiWorks.onBind(intent));
        } else {
            wiWorks = null;
        }
    }

    public static TpsDevice read(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        TpsDevice device = new TpsDevice(!lines.stream().anyMatch(line -> line.trim().equals("wiworks none")));
        for (String line : lines) {
            line = line.trim();
            String[] words = line.split("\\s+", 3);
            if (line.isEmpty() || line.startsWith("#") || line.equals("wiworks none")) {
                continue;
            } else if (words[0].matches("\\d{4}-\\d{2}-\\d{2}|-\\d+") && words.length > 1) {
                device.book(words[0], words[1], words.length > 2 ? words[2] : "");
            } else if (line.contains("=")) {
                device.student.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            } else {
                throw new IOException("Unreadable data line: " + line);
            }
        }
        return device;
    }

    /**
     * Writes the WiWorks contact book; date is yyyy-MM-dd or -N, N days before today.
     */
    public void book(String date, String kind, String value) {
        if (date.startsWith("-")) {
            date = LocalDate.now().minusDays(Long.parseLong(date.substring(1))).toString();
        }
        if (wiWorks != null) {
            wiWorks.put(date, kind, value);
        }
    }

    public static ActivityController<TPSMessageActivity> start() {
        return Robolectric.buildActivity(TPSMessageActivity.class).setup();
    }

    /**
     * Runs the main looper until no update thread is alive and nothing is left to run on it, or
     * until the time given has passed.
     */
    public static void runUntilFetched(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getClass().getName().endsWith("$UpdateThread"));
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /**
     * What the screen shows: header, months, list rows and any popup still open.
     */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Grade: ").append(text(activity.findViewById(R.id.studentGrade)))
                .append(" | Class: ").append(text(activity.findViewById(R.id.studentClass)))
                .append(" | Name: ").append(text(activity.findViewById(R.id.studentName)))
                .append(" | Updated to: ").append(text(activity.findViewById(R.id.updateDate))).append('\n');
        Spinner months = activity.findViewById(R.id.selectMonth);
        out.append("Months:");
        for (int i = 0; months.getAdapter() != null && i < months.getAdapter().getCount(); i++) {
            out.append(' ').append(months.getAdapter().getItem(i));
        }
        out.append(" | Selected: ").append(months.getSelectedItem()).append('\n');
        ListView list = activity.findViewById(R.id.messageList);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            out.append(text(row.findViewById(R.id.mo_mo_post_it_message_date)))
                    .append(" | Teacher: ").append(text(row.findViewById(R.id.mo_mo_post_it_message_tMessage)))
                    .append(" | Parent: ").append(text(row.findViewById(R.id.mo_mo_post_it_message_pMessage)))
                    .append(" | Student: ").append(text(row.findViewById(R.id.mo_mo_post_it_message_sMessage)))
                    .append(" | ").append(text(row.findViewById(R.id.mo_mo_post_it_message_has_signature))).append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("Popup: ").append(text(dialog.findViewById(R.id.popup_dialog_layout_content)));
                for (int id : new int[] { R.id.popup_dialog_layout_determine, R.id.popup_dialog_layout_cancel }) {
                    Button button = dialog.findViewById(id);
                    if (button.getVisibility() == View.VISIBLE) {
                        out.append(" [").append(button.getText()).append(']');
                    }
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText()).replace("\r\n", "");
    }

    /**
     * Draws the activity's window, and each popup still open, into PNG files named from base.
     */
    public static void savePng(Activity activity, String base) throws IOException {
        save(activity.getWindow().getDecorView(), new File(base + ".png"));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), new File(base + "-popup" + (n++ == 0 ? "" : "-" + n) + ".png"));
            }
        }
    }

    private static void save(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
