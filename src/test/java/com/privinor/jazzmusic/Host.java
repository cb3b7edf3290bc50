/*
 * Drives the app under Robolectric the way the Android system would, so tests can exercise the
 * real activity and services. The constructor prepares the environment once: a fixed media
 * duration, a single-thread executor for AsyncTask work, and binders for every manifest service
 * that has intent filters. Activities start through launch or start, which store the controller
 * that activity, screen, row and savePng read. After each user action a test calls settle. It
 * delivers the start requests Robolectric recorded, drains IntentService workers and background
 * tasks, and idles the main looper until nothing new appears. advance moves the clock before
 * settling, and service instances are shared by class name in one map.
 */
package com.privinor.jazzmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Android host's part, for running the app in Robolectric: the launcher activity resolved from
 * the manifest, started-service intents delivered to real service instances (onStartCommand; an
 * IntentService works on its own thread and is waited for), bound services given the binder of the
 * real service's onBind, a duration for every media source, managed dialogs as Android shows them
 * (Dialogs, registered in robolectric.properties), and the screen as text or PNG. No job logic of the
 * app lives here.
 */
public final class Host {
    /** Every media source plays for this long (ms). */
    static final int MEDIA_DURATION = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances by class name. service fills this map and stopIfStopped removes entries,
     * so the next request for a removed class builds a fresh instance with a new onCreate.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Class names of services that declare an intent filter; these got a binder in the constructor
     * and stopIfStopped never destroys them.
     */
    private final Set<String> bindable = new HashSet<>();
    /**
     * The start id most recently given to each service by deliver, matched against stopSelf(id) to
     * tell whether a stop covers the latest start.
     */
    private final Map<Service, Integer> lastStart = new HashMap<>();
    /**
     * Worker threads of IntentServices destroyed in stopIfStopped; waitForWorkers joins them and
     * then clears the list.
     */
    private final List<Thread> ending = new ArrayList<>();
    /**
     * Runs every AsyncTask's background work one job at a time, in submission order, which the
     * final wait in waitForWorkers relies on.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    /**
     * One counter for all services, so start ids only grow: deliver numbers its calls 1, 2, 3
     * whichever service they go to.
     */
    private int startId;
    /**
     * The current activity's controller, replaced by each start; tests drive the lifecycle through
     * it, e.g. pause().stop().destroy().
     */
    ActivityController<? extends Activity> controller;

    Host() throws Exception {
        // A duration of 5000 ms and a preparation delay of 0 for whatever source a player is
        // given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        PackageManager pm = app.getPackageManager();
        // Only services listed in the manifest are visited; each one with at least one intent
        // filter is created here, during construction.
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(app, info.name);
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(name)) {
                bindable.add(info.name);
                Service service = service(info.name);
                for (Iterator<String> it = filter.actionsIterator(); it.hasNext(); ) {
                    Intent intent = new Intent(it.next()).setComponent(name);
                    // onBind runs here once per action, not at each bindService call; binding with
                    // an intent of this action and component then returns that binder.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
                }
            }
        }
    }

    /** Starts the launcher activity of the manifest, as the device's launcher would. */
    Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    Activity start(Class<? extends Activity> type, Intent intent) {
        // setup runs create, start, postCreate and resume and makes the activity visible; the
        // settle after it handles services the activity started along the way.
        controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The one running instance of a service, created on first use. */
    Service service(String className) {
        // Creates a service at most once per class name. A class name that does not load becomes
        // an IllegalStateException, because the lambda cannot throw checked exceptions.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Delivers a started-service intent to its service's onStartCommand without waiting for its work. */
    Service deliver(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        // Recorded before the stop check, so a stopSelf(id) made during this call can be matched
        // against this id.
        lastStart.put(service, startId);
        stopIfStopped(service);
        return service;
    }

    /**
     * A service that stopped itself (stopSelf(), or stopSelf(id) for its latest start) and serves
     * no binding is destroyed, as the system would; an IntentService's worker ends its current job.
     */
    private void stopIfStopped(Service service) {
        // Example: after deliver gave ids 3 and 4, stopSelf(3) leaves the service running, while
        // stopSelf(4) or stopSelf() stops it. An id of 0 or less counts as a plain stopSelf().
        int id = shadowOf(service).getStopSelfId();
        if (shadowOf(service).isStoppedBySelf() && (id <= 0 || id == lastStart.get(service))
                && !bindable.contains(service.getClass().getName())) {
            if (service instanceof IntentService) {
                // The worker thread is read before onDestroy quits that looper, so waitForWorkers
                // can still join it.
                ending.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
            }
            service.onDestroy();
            // Removes the map entry whose value is this instance.
            services.values().remove(service);
        }
    }

    /** Runs everything due: started services, their worker threads, tasks and the main looper. */
    void settle() {
        // The loop ends only after two passes in a row leave no started service pending. A pass
        // that finds one pending resets the count, so chains run to the end, such as a service
        // starting another or the looper starting one.
        for (int quiet = 0; quiet < 2; ) {
            Intent next;
            // Robolectric only records startService calls; each recorded intent is taken off that
            // queue and delivered here.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                deliver(next);
            }
            waitForWorkers();
            // Runs main-looper messages due now, such as results posted back by workers and tasks;
            // these can start further services, which the next pass picks up.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = shadowOf(app).peekNextStartedService() == null ? quiet + 1 : 0;
        }
    }

    /** Lets the clock run (media playback, blinking, progress) and settles after it. */
    void advance(long millis) {
        // Runs every main-looper message that falls due within the span, moving the clock forward
        // so timed callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void waitForWorkers() {
        // Iterates over a copy because stopIfStopped can remove entries from services during the
        // loop.
        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                // The private worker looper of IntentService is read by reflection and idled, so
                // the intents queued on it are handled.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            // Checked after the worker ran, because an IntentService calls stopSelf(id) when it
            // finishes a job.
            stopIfStopped(service);
        }
        try {
            for (Thread thread : ending) {
                thread.join();
            }
            ending.clear();
            // An empty job queued after all earlier ones; get returns only when every AsyncTask
            // background job submitted before it has finished.
            tasks.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Activity activity() {
        return controller.get();
    }

    /** The playlist row view at a position (the rows of the screen's RecyclerView). */
    View row(int position) {
        // R.id.recycler is taken as a ViewGroup whose first child is a ListView; position indexes
        // that list's laid-out child views.
        return ((ListView) ((ViewGroup) activity().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** Picks the entry with this title in the list dialog on screen (e.g. a long-pressed row's context menu). */
    void choose(String entry) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // Compares each item's String.valueOf with the entry text and clicks the first match by
        // its index.
        while (!entry.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
            i++;
        }
        shadowOf(menu).performItemClick(i);
        settle();
    }

    /** The screen as text: title, views with ids or texts, the latest dialog, started activity and toast. */
    String screen() {
        Activity activity = activity();
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName()).append(": ")
                .append(activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle())
                .append('\n');
        print(activity.getWindow().getDecorView(), out, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            print(dialog.getWindow().getDecorView(), out, "");
        }
        // peek leaves the started activity in the queue, so a test can still take it afterwards
        // with getNextStartedActivity.
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (started != null) {
            out.append("-- started: ").append(started.getAction()).append(' ')
                    .append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void print(View view, StringBuilder out, String indent) {
        // Only app resource ids get a name: their top byte is 0x7f. Framework ids, View.NO_ID (-1)
        // and unset ids print no name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // A view with neither an app id nor text prints no line, but its children are still
        // visited.
        if (id != null || text) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (view.getVisibility() != View.VISIBLE) {
                out.append(view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
            }
            if (view.isActivated()) {
                out.append(" [current]");
            }
            if (text) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                out.append(" (").append(view.getContentDescription()).append(')');
            }
            if (view instanceof SeekBar) {
                SeekBar bar = (SeekBar) view;
                out.append(' ').append(bar.getProgress()).append('/').append(bar.getMax());
                out.append(bar.isEnabled() ? "" : " [disabled]");
            }
            out.append('\n');
        }
        // Children of a gone group are skipped, while those of an invisible group still print. The
        // indent deepens only below views that printed an id, so unnamed wrappers add no depth.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, id != null ? indent + "  " : indent);
            }
        }
    }

    /** Draws the screen into a PNG file (needs Robolectric's native graphics). */
    void savePng(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so the decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Managed dialogs as Android handles them: onPrepareDialog before every show (Robolectric's only
     * before the first), and removeDialog dismissing the dialog (Robolectric's only forgets it).
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // getDialogById is non-null only once an earlier show has created the dialog.
                // onPrepareDialog is protected, so it is called by reflection on the real activity
                // before super shows the dialog.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // Dismissing first hides a dialog that is showing; super then forgets it, so the
                // next showDialog builds a fresh one through onCreateDialog.
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
