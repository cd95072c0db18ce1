package com.valtetro.stubs;

import com.valtetro.tpsmessage.TPSMessageActivity;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts TPSMessageActivity on Robolectric, the device's stand-in, with the WiHome and WiWorks
 * stand-ins filled from the data file named by -Dtps.data (default: stubs/tps-sample.txt), and
 * prints what the screen shows once fetching ends; the screen (and any popup) is saved under
 * target/ as tps-screen*.png; what the app prints goes to target/tps-launcher.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPSMessageLauncher {

    @Test
    public void run() throws Exception {
        PrintStream console = System.out;
        File log = new File("target/tps-launcher.log");
        log.getParentFile().mkdirs();
        TPSMessageActivity activity;
        // What the app itself prints goes to the log, so the console shows the screen alone.
        try (PrintStream appOutput = new PrintStream(log, "UTF-8")) {
            System.setOut(appOutput);
            TpsDevice.read(new File(System.getProperty("tps.data", "stubs/tps-sample.txt")));
            activity = TpsDevice.start().get();
            TpsDevice.runUntilFetched(180_000);
        } finally {
            System.setOut(console);
        }
        System.out.print(TpsDevice.screen(activity));
        TpsDevice.savePng(activity, "target/tps-screen");
    }
}
