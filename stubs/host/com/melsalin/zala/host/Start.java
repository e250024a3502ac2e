package com.melsalin.zala.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The README's start command: runs the app in Robolectric as Android would and reads steps, one a
 * line, from the file named as the first argument or from standard input, printing the screen after
 * each. Steps: click ID|TEXT, longclick ID|TEXT, drag ID|TEXT onto ID|TEXT, scroll ID up|down, type ID TEXT, menu ID, back, wait SECONDS, sms TEXT,
 * push JSON, notification TEXT, share TEXT|FILE..., pick FILE, allow, contact NAME NUMBER, shot FILE.png, screen. A line starting with # is skipped.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("host.steps", args.length > 0 ? args[0] : "-");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String steps = System.getProperty("host.steps");
            BufferedReader in = new BufferedReader("-".equals(steps) ? new InputStreamReader(System.in) : new FileReader(steps));
            Host host = Host.launch();
            System.out.print(host.screen());
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                try {
                    System.out.print(host.step(line));
                } catch (RuntimeException e) {
                    System.out.println("!! " + e.getMessage());
                }
            }
        }
    }
}
