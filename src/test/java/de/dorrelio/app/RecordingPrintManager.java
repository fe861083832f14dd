/*
 * Robolectric shadow for PrintManager: print only appends the job name to a shared list, so tests
 * can check what the app sent to print.
 */
package de.dorrelio.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part of printing: Robolectric has no PrintManager shadow, so this one records each print job's name. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    /**
     * Static and never cleared here, so names pile up across tests unless a test clears the list
     * itself.
     */
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(printJobName);
        return null;
    }
}
