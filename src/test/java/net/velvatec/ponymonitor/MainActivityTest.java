/*
 * Checks MainActivity's host list through Host, which launches the activity. Each test drives menu
 * Insert, a long press or a destroy and relaunch, then compares the list rows with what is saved
 * and with the service starts that were queued. Row 0 is always the summary row, and host rows
 * follow it in insert order. No test runs a round, so queued starts are only counted, never run,
 * and no host is contacted.
 */
package net.velvatec.ponymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch, add, delete and save hosts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    /**
     * Every test must assign host before it ends, because this closes whichever Host the test
     * assigned last.
     */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Includes the summary row's address text at position 0, so expected lists start with it.
     */
    private List<String> addresses() {
        List<String> addresses = new ArrayList<>();
        for (Map<?, ?> row : host.rows()) {
            addresses.add((String) row.get("address"));
        }
        return addresses;
    }

    /**
     * Drains the queue of started services, so each call returns only the starts made since the
     * last call, one per host that was queried.
     */
    private List<String> queried() {
        List<String> queried = new ArrayList<>();
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            queried.add(it.getStringExtra("address"));
        }
        return queried;
    }

    @Test
    public void launchShowsSummaryRowThenSavedHostsEachQueried() {
        // Written and committed before the Host is built, so that the activity reads it at launch;
        // entries are separated by newlines, with one trailing.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("address_list", "alpha.test:7001\nbeta.test:7002\n").commit();
        host = new Host();
        assertEquals("ponyMonitor", ((Toolbar) host.activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(host.activity.findViewById(R.id.fab));
        assertEquals(List.of("Here are all of most duplicated items:520", "alpha.test:7001", "beta.test:7002"), addresses());
        assertEquals("0.6.11", host.rows().get(0).get("ip"));
        // A saved host shows connecting... until a reply arrives, and with no round run here, none
        // does.
        assertEquals("connecting...", host.rows().get(1).get("ip"));
        assertEquals(List.of("alpha.test:7001", "beta.test:7002"), queried());
    }

    @Test
    public void insertAcceptsOnlyNewHostPortAndLowercasesIt() {
        host = new Host();
        host.insert("Alpha.Test:7001");
        // The latest dialog is still the insert dialog, whose text field carries the format hint.
        assertEquals("host:port", ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getHint());
        // Each of these is expected to add no row and queue no start: empty, a:80, an empty host,
        // a non-numeric port, port 0, and a case variant of a host already listed.
        for (String rejected : new String[]{"", "a:80", ":12345", "host:abc", "host:0", "ALPHA.TEST:7001"}) {
            host.insert(rejected);
        }
        assertEquals(List.of("Here are all of most duplicated items:520", "alpha.test:7001"), addresses());
        assertEquals("connecting...", host.rows().get(1).get("ip"));
        assertEquals(List.of("alpha.test:7001"), queried());
    }

    private AlertDialog longPress(int position) {
        ListView list = host.activity.findViewById(R.id.peerview);
        // Calls the listener directly, with the id equal to the position; if no dialog opens, the
        // returned dialog is just the last one shown.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressDeletesHostOnlyAfterOk() {
        host = new Host();
        host.insert("alpha.test:7001");
        host.insert("beta.test:7002");
        AlertDialog insertDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A long press on the summary row opens nothing, so the latest dialog is still the insert
        // dialog.
        assertSame(insertDialog, longPress(0));
        AlertDialog dialog = longPress(1);
        assertEquals("Are you sure to delete this host?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel keeps all three rows: the summary and both hosts.
        assertEquals(3, host.rows().size());
        // Position 1 is alpha, so OK removes it and leaves beta behind the summary.
        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Here are all of most duplicated items:520", "beta.test:7002"), addresses());
    }

    @Test
    public void hostsSavedOnDestroyComeBackAtNextLaunch() {
        host = new Host();
        host.insert("alpha.test:7001");
        host.insert("beta.test:7002");
        host.close();
        // Expects the hosts in insert order, each followed by a newline, which is the format the
        // launch test writes.
        assertEquals("alpha.test:7001\nbeta.test:7002\n", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("address_list", null));
        // Builds a new activity on the same application, so it reads the list that onDestroy
        // saved.
        host = new Host();
        assertEquals(List.of("Here are all of most duplicated items:520", "alpha.test:7001", "beta.test:7002"), addresses());
    }
}
