package net.velvatec.ponymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, which Robolectric leaves to its caller, for the start (Launcher) and the tests:
 * it launches MainActivity, runs each service start that the app asks for through one MainService
 * as Android keeps it, and runs the main looper until the round ends.
 */
class Host {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    private final ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();

    /** Enters the text through menu Insert and its dialog, then presses OK. */
    void insert(String address) {
        shadowOf(activity).clickMenuItem(R.id.action_insert);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until no query runs and the title is "ponyMonitor" again, or 30 seconds pass. */
    void round() throws InterruptedException {
        Set<String> started = new HashSet<>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(it.getStringExtra("address"));
                service.get().onStartCommand(it, 0, 0);
            }
            boolean running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> started.contains(t.getName()));
            shadowOf(Looper.getMainLooper()).idle();
            if (!running && "ponyMonitor".contentEquals(activity.getTitle())) {
                return;
            }
        }
    }

    /** The rows of the list as the screen shows them: address, ip and status. */
    List<Map<?, ?>> rows() {
        ListView list = activity.findViewById(R.id.peerview);
        List<Map<?, ?>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((Map<?, ?>) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Finishes the activity, so that onDestroy saves the hosts, and ends the service. */
    void close() {
        controller.pause().stop().destroy();
        service.destroy();
    }
}
