/*
 * Drives the app under Robolectric through a stack of activity controllers, with MainActivity at
 * the bottom and the activity in front at the top. Every public action ends in settle(), which
 * advances the main looper in 50 ms steps and calls deliver() after each step. deliver() drains
 * the intents the app started: it hands MonitorMeterConnectionService its start command, files
 * requests for other apps in hostRequests, and pushes, restarts or pops activities to match. The
 * stopped set records which controllers sit stopped under another activity, so they are restarted
 * rather than only resumed when they come back to the top. A Host is built, resetting the app's
 * statics, before launch() is called.
 */
package com.cyrobex.tdlink.bm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The Android host's part of a run under Robolectric, as a launcher and the system give it: it starts MainActivity,
 * starts and finishes the app's own activities as they ask (MainActivity is singleTask), hands started services their
 * start command, and lets time pass for the app's worker threads and delayed messages. Intents for other apps (picker,
 * scanner, Bluetooth prompt, share chooser) are kept in hostRequests for the caller to answer.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents whose component is null or belongs to another package. They stay here until
     * takeHostRequest or grantPermissions removes them; nothing answers them by itself.
     */
    public final List<Intent> hostRequests = new ArrayList<>();
    /**
     * The front of the deque is the activity in front. launch pushes MainActivity first, so it
     * stays at the bottom until restart empties the stack.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Controllers that openActivity stopped under a newly shown activity. Membership decides
     * whether a controller coming back to the top needs restart() before resume. restart() also
     * uses it so that it never stops a controller twice.
     */
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private ActivityController<MainActivity> main;
    /**
     * Start id handed to onStartCommand. It is incremented before each use, so the first delivered
     * start gets 1.
     */
    private int startId;

    /**
     * Building a Host is what makes a fresh process: a test that builds a second one, as
     * LicenceTest does, gets these statics reset while the app's stored data stays.
     */
    public Host() {
        // A new process: the app's own singletons start empty, as after a real start.
        resetStatic(com.cyrobex.tdlink.bm.util.DbHelper.class, "sDbHelper");
        resetStatic(com.cyrobex.tdlink.bm.service.SettingService.class, "sSettingService");
        resetStatic(com.cyrobex.tdlink.bm.service.AnalysisService.class, "sAnalysisService");
        resetStatic(com.cyrobex.tdlink.bm.service.DataService.class, "mDataService");
        com.cyrobex.tdlink.bm.fragment.SettingFragment.needShowHelp = 0;
        com.cyrobex.tdlink.bm.fragment.RecordFragment.mPrevMeasureDate = null;
        com.cyrobex.tdlink.bm.fragment.RecordFragment.mMeasureStartDate = null;
        ImportMeterRecordService.mLastRecord = null;
        ImportMeterRecordService.mFirstRecord = null;
        MainActivity.sOnResume = false;
        ImportActivity.sOnResume = false;
        ImportActivity.sStartImport = false;
        ImportMeterRecordService.sImportThreadStarted = false;
        ImportMeterRecordService.sBound = false;
        AlertService.sThreadStarted = false;
        AlertService.mThreadPaused = false;
        AlertService.sBound = false;
        MainActivity.mRealtimeMeterConnection = null;
        UploadRecordService.sUploadThreadStarted = false;
        UploadRecordService.sBound = false;
        UploadRecordService.sAutoUpload = false;
        UploadRecordService.sLastState = 0;
        UploadActivity.sStartUpload = false;
        UploadActivity.sOnResume = false;
        com.cyrobex.tdlink.bm.handlers.BtHandler.mRealtimeMeterConnection = null;
        com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog.sOnResume = false;
        // A device keeps its public folders (Pictures, Documents) on its external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /**
     * Sets a static field to null by reflection, so fields the test cannot reach directly can
     * still be cleared. A missing or renamed field fails the Host constructor with a
     * RuntimeException rather than leaving old state in place.
     */
    private static void resetStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds MainActivity with the intent a home-screen launcher sends. setup() runs it through
     * create, start, post-create, resume and visible, and the settle after it lets the first
     * start's delayed work and started intents come through. Calling this while the stack still
     * holds activities would push a second MainActivity and repoint main, so restart() empties the
     * stack first.
     */
    public MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        stack.push(main);
        settle(300);
        return main.get();
    }

    public MainActivity main() {
        return main.get();
    }

    /**
     * Throws NullPointerException before launch(), since the stack is still empty.
     */
    public Activity top() {
        return stack.peek().get();
    }

    /** Lets about ms of time pass, on the main looper's clock and in real time for worker threads. */
    public void settle(long ms) {
        // Each step advances the main looper by 50 ms and then sleeps 15 ms of real time. For
        // example, settle(300) makes 6 steps, which is 300 ms of looper time but about 90 ms of
        // wall time. Any ms below 100 still makes one step.
        long steps = Math.max(1, ms / 50);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Delivering after every step lets an activity or service started in one step run its
            // own delayed work in the next.
            deliver();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle() runs whatever is already due without moving the clock, and the final
        // deliver() catches anything it started.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /** Waits, letting time pass, until the condition holds; fails after timeoutMs. */
    public void until(String what, long timeoutMs, java.util.function.BooleanSupplier condition) {
        // The deadline is on the wall clock, not the looper's. Each settle(100) round advances the
        // looper 100 ms while sleeping only about 30 ms, so a 20000 ms timeout allows far more
        // looper time. A condition that already holds returns before any time passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle(100);
        }
    }

    /** Takes the next request this app sent to another app, answering nothing. */
    public Intent takeHostRequest(String action) {
        // Delivering first moves any queued activity start into hostRequests. Only the first
        // request with a matching action is removed, and returning at once keeps that removal from
        // disturbing the loop.
        deliver();
        for (Intent i : hostRequests) {
            if (action.equals(i.getAction())) {
                hostRequests.remove(i);
                return i;
            }
        }
        throw new AssertionError("no request " + action + " in " + hostRequests);
    }

    /** Ticks the licence agreement's box and taps OK, as a user does on the first start. */
    public void agreeToLicence() {
        // Throws NullPointerException if the EULA dialog is not there. The box is ticked before OK
        // because OK alone leaves the dialog open.
        android.support.v4.app.Fragment eula = main().getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG");
        eula.getView().findViewById(R.id.cb_agree).performClick();
        eula.getView().findViewById(R.id.btn_ok).performClick();
        settle(500);
    }

    /** The user allows every permission the top activity asked for. */
    public void grantPermissions() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Values left at zero equal PackageManager.PERMISSION_GRANTED, so every permission in the
        // last request is reported as allowed.
        int[] results = new int[request.requestedPermissions.length];
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The permission request also appears as a started intent with this action. It is dropped
        // so that hostRequests holds only requests still open.
        hostRequests.removeIf(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        settle(300);
    }

    /** The user answers the Bluetooth prompt with Allow: the adapter is switched on and the result handed back. */
    public void enableBluetooth() {
        // Taking the request first makes the call fail with an AssertionError when the app never
        // asked to switch Bluetooth on. The adapter is enabled before the result is handed back,
        // so the app finds it on when it handles RESULT_OK.
        Intent request = takeHostRequest(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, null);
        settle(300);
    }

    /**
     * Another app's full-screen answer to a request (e.g. the barcode scanner): the top activity is stopped while that
     * app is in front, then restarted, handed the result and resumed, as on a device.
     */
    public void answerFromOtherApp(Intent request, int resultCode, Intent data) {
        // The result is handed over after restart and before resume, so onActivityResult runs
        // before onResume. The controller is not added to stopped because it is restarted here.
        ActivityController<? extends Activity> c = stack.peek();
        c.pause().stop();
        c.restart();
        shadowOf(c.get()).receiveResult(request, resultCode, data);
        c.resume().visible();
        settle(300);
    }

    /** Home key: the app goes to the background (top activity paused and stopped); toForeground() brings it back. */
    public void toBackground() {
        // The controller is not added to stopped, so only toForeground(), not deliver(), brings it
        // back.
        stack.peek().pause().stop();
        settle(300);
    }

    public void toForeground() {
        stack.peek().restart().resume().visible();
        settle(300);
    }

    /** The app's activities are closed and the launcher starts MainActivity again, in the same process. */
    public MainActivity restart() {
        // Controllers in stopped are already paused and stopped and go straight to destroy. The
        // rest, including the one in front, are paused and stopped first, and entries leave
        // stopped as they are destroyed.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            (stopped.remove(c) ? c : c.pause().stop()).destroy();
        }
        settle(300);
        return launch();
    }

    /** Back key on the top activity. */
    public void pressBack() {
        top().onBackPressed();
        settle(300);
    }

    /**
     * Handles, in order, service starts, then activity starts, then activities that finished.
     */
    private void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        // Every queued service start is consumed. Only MonitorMeterConnectionService gets
        // onStartCommand, and only once MainActivity's BtHandler holds that service; any other
        // start is dropped.
        while ((service = shadowApp.getNextStartedService()) != null) {
            if (MonitorMeterConnectionService.class.getName().equals(service.getComponent().getClassName())
                    && main != null && main.get().mBtHandler.mMonitorMeterConnectionService != null) {
                main.get().mBtHandler.mMonitorMeterConnectionService.onStartCommand(service, 0, ++startId);
            }
        }
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            // A null component marks an implicit intent, such as a chooser or scanner request. It
            // goes to hostRequests like any intent for another package.
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                hostRequests.add(next);
            } else if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // MainActivity is singleTask: starting it clears every activity above it, and the
                // intent goes to the existing instance instead of a new one.
                while (stack.peek() != main) {
                    ActivityController<? extends Activity> c = stack.pop();
                    c.pause().stop().destroy();
                }
                // When covered by another activity, main is stopped and needs a restart. When it
                // is on top and resumed, it is paused around onNewIntent instead.
                if (stopped.remove(main)) {
                    main.newIntent(next).restart().resume().visible();
                } else {
                    main.pause().newIntent(next).resume();
                }
            } else {
                openActivity(next);
            }
        }
        // Pops each finishing activity and restarts the one beneath if it had been stopped. The
        // size check never pops the bottom controller, so a finishing MainActivity stays on the
        // stack.
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            if (stopped.remove(below)) {
                below.restart().resume().visible();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void openActivity(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.peek();
            below.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            if (c.get().isFinishing()) {
                c.destroy();
                below.resume();
                return;
            }
            c.start().postCreate(null).resume().visible();
            below.stop();
            stopped.add(below);
            stack.push(c);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts the user sees in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. The walk is depth-first in child order, so a parent's text
        // comes before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
