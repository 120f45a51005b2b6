package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command's entry: runs AppHost with the steps file given (or "-" for standard input). */
public class Start {
    public static void main(String[] args) {
        System.setProperty("steps", args.length > 0 ? args[0] : "-");
        Result r = JUnitCore.runClasses(AppHost.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
