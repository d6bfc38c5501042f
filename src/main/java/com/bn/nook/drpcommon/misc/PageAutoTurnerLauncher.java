/*
 * Runs a self-driving page-turn test on a DRPCommonActivity, started or stopped by a hidden
 * gesture: either 56 distinct touch points in a strip along the right edge within two seconds, or
 * four alternating volume-up/volume-down presses within fifteen seconds. Both detectors toggle the
 * test: when none is running they acquire a screen wake lock and stack three list dialogs (delay,
 * duration, start), otherwise they open a stop/continue dialog. Starting spawns a thread that
 * posts synthetic tap down/up pairs to the UI thread until the configured deadline passes or the
 * started flag is cleared. All state is static and shared between the UI thread and that executor
 * thread, and progress lines are appended with timestamps to a log file.
 */
package com.bn.nook.drpcommon.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bn.nook.drpcommon.DRPCommonActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * !ONLY FOR INTERNAL USE!
 * This class allows to perform autopageturn test. Test params can be set via GUI.
 * Log file is /media/drptestinfo.txt.
 * 
 */
public class PageAutoTurnerLauncher {
    
    /**
     * Helper class for storing params of autoscroll test.
     */
    private static class AutoPageTurnerConfiguration {
        /**
         * Read by the page-turn runnable to pick the left or right tap position; the runnable
         * flips it when the page index stops changing.
         */
        private Boolean mIsForwardDirection = true;
        private long mDelay = 0;        //time between page turns started.
        private long mTestStopTime = 0; //time when the test should stop.
        private boolean mIsTestStarted = false;
        /**
         * Stamped by stopTest when the stop/continue dialog opens and read by the Continue handler
         * to measure how long the dialog was open.
         */
        public long mPauseStartTime = 0;
        /**
         * Set only when the test is marked started and written to the log at that moment.
         */
        private long mTestStartTime = 0;

        /**
         * Runs once, while the static mConfig field is initialized; that field is declared last,
         * so mLogFile is already assigned when this creates the log file (failures are only
         * printed) and appends the init line.
         */
        public AutoPageTurnerConfiguration(Boolean isForwardDirection) {
            setIsForwardDirection(isForwardDirection);
            //initialize log file
            if(!mLogFile.exists()) {
                try {
                    mLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            logTestInfoToFile("*************** LOG FILE INITITALIZED ******************", true);
        }
        
        public Boolean isForwardDirection() {
            return mIsForwardDirection;
        }

        public void setIsForwardDirection(Boolean isForwardDirection) {
            this.mIsForwardDirection = isForwardDirection;
        }
        
        /**
         * Stores an absolute deadline counted from when the duration item is tapped, not from
         * Start: choosing "5 min" at 1,000,000 ms gives a stop time of 1,300,000 ms.
         */
        public void setTestDuration(long val) {
            this.mTestStopTime = System.currentTimeMillis() + val;
        }

        public void setTestStepDelay(long val) {
            this.mDelay = val;
        }

        public long getTestStepDelay() {
            return this.mDelay;
        }
        
        public long getTestStopTime() {
            return this.mTestStopTime;
        }

        public boolean isTestStarted() {
            return this.mIsTestStarted;
        }

        /**
         * Passing true stamps the start time and logs it with the full configuration; passing
         * false only clears the flag, which the executor loop checks to exit.
         */
        public void setTestStarted(boolean val) {
            if(val) {
                mTestStartTime = System.currentTimeMillis();
            }
            this.mIsTestStarted = val;
            if(mIsTestStarted) {
                logTestInfoToFile("Test started at: " + mTestStartTime, true);
                logTestInfoToFile(mConfig.toString(), true);
            }
        }
        
        /**
         * Shifts the deadline forward by the pause length; even with the Integer.MAX_VALUE
         * duration the sum stays far inside the long range.
         */
        public void updateStopTimeAfterPause(long delta) {
            Log.i(TAG, "Updating stop time, was: " + mTestStopTime);
            Log.i(TAG, "Updating stop time, delta: " + delta);
            this.mTestStopTime += delta;
            Log.i(TAG, "Updating stop time, new: " + mTestStopTime);
        }
        
        /**
         * Used for the configuration line written to the log when the test starts.
         */
        @Override
        public String toString() {
            return String.format(
                    "Configuration:[Is_fw_Direction:%s;Step_Delay:%d;Stop_time:%d;Is_test_started:%s;Pause_time:%d]",
                    mIsForwardDirection, mDelay,  mTestStopTime, mIsTestStarted, mPauseStartTime);
        }
        
    }

    //how many steps in secret motion
    private static final int SECRET_MOTION_STEPS = 55;
    //how many steps up and down should a user perform to start test?
    private static int downCounter, upCounter;
    private static boolean isDown, isUp;
    // list of touch coordinates for secret motion
    private static ArrayList<Coordinate> secretMotion = new ArrayList<Coordinate>(SECRET_MOTION_STEPS);
    // wake lock stuff
    private static PowerManager mPowerManager = null;
    /**
     * Replaced by a new lock on each startAutoTester call; released by the executor when the test
     * ends, or by resetSecretMotion while no test is running.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    //log time of test started/stoped pressing buttons to this file.
    private static File mLogFile = new File("/media/drptestinfo.txt");
    //when user holds secret touch motion, time of it's starting stored here
    private static long mSecretMotionStartTime = 0;
    // Determines how much time user can spend for secret motion. In other words,
    // if user takes more than mSecretMotionTimeInterval miliseconds to perform 
    // secret touch, than it is reset.
    private static long mSecretMotionTimeInterval = 2000;
    private static final String TAG = "#################### " + PageAutoTurnerLauncher.class.getSimpleName();
    // reference to the activity under test
    static DRPCommonActivity mActivity = null;
    // do we expact key up or key down?
    private static boolean isUpNext = true;
    // when secret action started
    private static long secretActionStartedAt = -1;
    // page indexes seen after each test step
    private static final ArrayList<Integer> pages = new ArrayList<Integer>(200);
    // thread which executes actions 
    private static Thread mTestExecutor = null;
    //set of configuration options for auto page turner test
    private static final AutoPageTurnerConfiguration mConfig =
            new AutoPageTurnerConfiguration(true);

    /**
     * Determines whether start touch matches necessary conditions.
     */
    public static boolean checkStartPosition(Coordinate absPoint,
        DRPCommonActivity activity) {
        // Example: on a 600x800 screen a touch is accepted when x > 500 and 50 < y < 650; the
        // expression screenHeight - screenHeight + 50 is just 50.
        final int screenWidth =
            activity.getWindowManager().getDefaultDisplay().getWidth();
        final int screenHeight =
            activity.getWindowManager().getDefaultDisplay().getHeight();
        // Only touches in the rightmost 100 px of the screen, between 50 px from the top and
        // 150 px from the bottom, are fed into the secret motion, and only those set the activity
        // under test.
        if((absPoint.getX() > screenWidth - 100) &&
            (absPoint.getY() > screenHeight - screenHeight + 50
                && absPoint.getY() < screenHeight - 150)) {
            // The coordinate is recorded before mActivity is assigned, so a stopTest reached from
            // this call reads mActivity as left by an earlier accepted touch or key sequence.
            recordNextCoord(absPoint, activity);
            mActivity = activity;
            return true;
        }
        return false;
    }

    /**
     * Checks whether user pressed volume up/down buttons four times each
     * to start/stop test
     */
    public static boolean checkStartPosition(int keycode,
        DRPCommonActivity activity) {
        // Diagnostics only; every key passed in is logged, including ones that break the sequence.
        Log.i(TAG, "keycode: " + keycode);
        Log.i(TAG, "secretActionStartedAt: " + secretActionStartedAt);
        Log.i(TAG, "System.currentTimeMillis(): " +
            System.currentTimeMillis());
        Log.i(TAG, "secretActionStartedAt - System.currentTimeMillis(): " +
            (System.currentTimeMillis() - secretActionStartedAt));

        if(isUpNext) {      //checking and counting Key Up events                 
            if(keycode == KeyEvent.KEYCODE_VOLUME_UP) {
                isUpNext = false;
                upCounter++;
                Log.i(TAG, "upCounter: " + upCounter);
                // The fifteen-second window starts at the first volume-up of a sequence.
                if(secretActionStartedAt == -1)
                    secretActionStartedAt = System.currentTimeMillis();
            } else {
                // The mismatching key is discarded, not counted, so a new sequence must begin with
                // the next volume-up.
                resetSecretAction();
            }
        } else {            //Now checking volume down keypressed
            if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                isUpNext = true;
                downCounter++;
                Log.i(TAG, "downCounter: " + downCounter);
            } else {
                resetSecretAction();
            }
        }
            
        //check timeout still remains.
        if((System.currentTimeMillis() - secretActionStartedAt) > (15 *
            1000)) {
            Log.i(TAG, "15 seconds timeout is not fit");
            resetSecretAction();
        } else if(upCounter == 4 && downCounter == 4) {
            Log.i(TAG, "upCounter: " + upCounter);
            Log.i(TAG, "downCounter: " + downCounter);
            resetSecretAction();
            mActivity = activity;
            if(!mConfig.isTestStarted()) {
                startAutoTester(activity);
            } else {
                stopTest();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the key detector to expecting a volume-up with no keys counted and no timer running.
     */
    private static void resetSecretAction() {
        isUpNext = true;
        upCounter = 0;
        downCounter = 0;
        secretActionStartedAt = -1;
    }

    /**
     * Performs processing of each secret motion coordinate.
     */
    private static void recordNextCoord(Coordinate coord,
        DRPCommonActivity activity) {
        // The first coordinate of a gesture starts the two-second window.
        if(secretMotion.size() == 0) {
            mSecretMotionStartTime = System.currentTimeMillis();
            Log.i(TAG, "Secret motion start time: " + getTimeString());
            Log.i(TAG, "Secret motion start time: " + mSecretMotionStartTime);
        } else if((System.currentTimeMillis() - mSecretMotionStartTime) >
            mSecretMotionTimeInterval) {
            Log.i(
                TAG,
                "Secret motion duration time more than 2 seconds, reseting secret motion: "
                    + (System.currentTimeMillis() - mSecretMotionStartTime));
            // The late coordinate is dropped rather than starting a new gesture; the next accepted
            // touch starts fresh.
            resetSecretMotion();
            return;
        }
        // Only exact x/y repeats are skipped, so holding a finger still adds nothing; the gesture
        // needs 56 distinct points.
        boolean sameCoordFound = false;
        for(Coordinate c : secretMotion) {
            if(c.getX() == coord.getX() && c.getY() == coord.getY()) {
                sameCoordFound = true;
            }
        }
        if(!sameCoordFound) {
            secretMotion.add(coord);
            Log.i(TAG, "Touch coord found: " + coord);
        }
        // size > 55 means the 56th distinct coordinate triggers the toggle.
        if(secretMotion.size() > SECRET_MOTION_STEPS) {
            Log.i(TAG, "\t!!!START TEST HERE!!!");
            // Clearing first also releases an idle wake lock before startAutoTester acquires a new
            // one.
            resetSecretMotion();
            if(!mConfig.isTestStarted()) {
                startAutoTester(activity);
            } else {
                stopTest();
            }
        } else {
            Log.i(TAG, "Secret motion size: " + secretMotion.size());
        }
    }


    
    /**
     * Opens the stop/continue dialog without pausing the executor loop, which keeps turning pages
     * while the dialog is open.
     */
    private static boolean stopTest() {
        if(mActivity == null) {
            Log.i(TAG, "Activity is null!");
            return false;
        }
        mConfig.mPauseStartTime = System.currentTimeMillis();
        final CharSequence[] stopContinueItems = { "Stop the test", "Continue test" };
        DialogInterface.OnClickListener clickHandler = getStartStopClickHandler(stopContinueItems);
        final AlertDialog dialog = createAlertDialogue(mActivity, stopContinueItems, "Stop current test?", clickHandler);
        // Dismissing this dialog with Back runs neither branch, so the test keeps running and the
        // stop time is not extended.
        dialog.show();
        return false;
    }

    /**
     * Acquires a wake lock and shows the dialogs for starting the test and setting its duration and page turn delay.
     */
    private static void startAutoTester(final DRPCommonActivity activity) {
            // Runs only when no test is marked started; it keeps the screen on through dialog
            // selection and the whole run.
            mPowerManager =
                    (PowerManager) activity.getApplicationContext()
                            .getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright and ACQUIRE_CAUSES_WAKEUP turns it
            // on when acquired.
            mWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            Log.i(TAG, "Acquire wake lock, isHeld?" + mWakeLock.isHeld());
            // Releases the lock if it reports held, so acquire starts from a single hold.
            if(mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock.acquire();
            final CharSequence[] start_cancel_items =
                { "Start!", "Cancel" };

            AlertDialog dialog =
                createAlertDialogue(activity, start_cancel_items,
                    "Start test",
                    getStartCancelClickHandler(start_cancel_items));
            // Each dialog opens its own window; the test needs a duration and a delay chosen
            // before Start is tapped. Backing out of it cancels like Cancel does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    resetSecretMotion();
                }
            });
            // The three dialogs are shown in the order Start, duration, delay; each opens a window
            // over the last, so the user meets delay first, then duration, then Start.
            dialog.show();
            
            final CharSequence[] page_turn_test_duration_items =
                { "1 min", "5 min", "35 min", "60 min", "Infinitely" };
            
            AlertDialog setPageTurnTestDurationDialog =
                createAlertDialogue(activity, page_turn_test_duration_items, "Test duration",
                    
                getSetPageTurnTestDurationClickHandler(page_turn_test_duration_items));
            // Duration must be chosen before Start: its tap sets the deadline, and with no choice
            // the stop time stays 0 or at a past deadline, so the loop ends at once.
            setPageTurnTestDurationDialog.show();
            
           final CharSequence[] page_turn_delay_items =
                { "3 second", "5 seconds", "10 seconds", "15 seconds", "30  seconds", "1 min", "3 min" };
            
            AlertDialog setPageTurnDelayDialog =
                createAlertDialogue(activity, page_turn_delay_items, "Page turn delay",
                    
                getSetPageTurnDelayClickHandler(page_turn_delay_items));
            // If this is dismissed without a choice, the delay stays 0 or at the value from an
            // earlier run.
            setPageTurnDelayDialog.show();
            
    }
    
    /**
     * Stop clears the started flag; Continue adds the time the dialog was open to the deadline.
     */
    private static DialogInterface.OnClickListener getStartStopClickHandler(final CharSequence[] stopContinueItems) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0) {  //stop item
                    Log.i(TAG, "Stopping the test");
                    // The loop sees the cleared flag only at its next check, after its current
                    // sleep, so with a 3-minute delay stopping can take up to 3 minutes.
                    if(mTestExecutor != null && mTestExecutor.isAlive()) {
                        mConfig.setTestStarted(false);
                    }
                } else {        //continue item
                    // Example: dialog opened at 10,000 ms and Continue tapped at 13,500 ms adds
                    // 3,500 ms to the stop time.
                    final long pauseTime = System.currentTimeMillis() - mConfig.mPauseStartTime;
                    Log.i(TAG, "Continue test, adding pause time: " + pauseTime);
                    mConfig.updateStopTimeAfterPause(pauseTime);
                }
            }
        };
    }

    private static DialogInterface.OnClickListener getStartCancelClickHandler(final CharSequence[] start_cancel_items) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0) {  //start item
                    Log.i(TAG, "\t!!! GOOOOO !!!");
                    // Marking the test started before the thread exists makes the loop condition
                    // true as soon as the thread runs.
                    mConfig.setTestStarted(true);
                    if(mActivity != null) {
                        try {                            
                            mTestExecutor = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        //main cycle of test, permormes each turn of pages
                                        //if test duration set to Infinitely, user
                                        //can stop test only using GUI
                                        while (System.currentTimeMillis() < mConfig.getTestStopTime() &&
                                            mConfig.isTestStarted()) {
                                            // Each iteration posts one page-turn runnable to the
                                            // UI thread and then sleeps the step delay here, so
                                            // the delay is counted from posting, not from when the
                                            // turn finishes.
                                            mActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    //if the page from two steps back repeats, change direction
                                                    if(pages.size() > 3 &&
                                                        pages.get(pages.size() - 2) ==
                                                        mActivity.getCurPageIndex(true)) {
                                                        // Example: pages [4, 5, 6, 6] with the current index
                                                        // 6 means the page has stopped changing at a book
                                                        // end, so direction reverses and history restarts;
                                                        // at least four entries are needed first.
                                                        mConfig.setIsForwardDirection(!mConfig.isForwardDirection());
                                                        pages.clear();
                                                    }
                                                    // Forward taps land 40 px from the right edge and
                                                    // backward taps at x = 50, both at half the screen
                                                    // height; on a 600 px wide screen the forward x is
                                                    // 560.
                                                    final int screenW =
                                                        mActivity.getWindowManager().getDefaultDisplay().getWidth();
                                                    final int screenH =
                                                        mActivity.getWindowManager().getDefaultDisplay().getHeight();
                                                    if(mConfig.isForwardDirection() == true) {
                                                        mActivity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                        SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, screenW - 40,
                                                        screenH / 2, 0));
                                                    } else {
                                                        mActivity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                        SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, 50, screenH / 2, 0));
                                                    }
                                                    // This runs on the UI thread, so the press lasts one
                                                    // second and the UI thread waits that long before
                                                    // the up event.
                                                    try {
                                                        Thread.sleep(1000); //user imitation
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if(mConfig.isForwardDirection() == true) {
                                                        mActivity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                        SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, screenW - 40,
                                                        screenH / 2, 0));
                                                    } else {
                                                        mActivity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                        SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, 50, screenH / 2, 0));
                                                    }
                                                        
                                                        Log.i(TAG,"Page index: " + mActivity.getCurPageIndex(true));
                                                        // The index is read after the up event, so it
                                                        // reflects the page the tap just produced.
                                                        pages.add(mActivity.getCurPageIndex(true));
                                                        logTestInfoToFile(String.format("Page index after test step: %d;", mActivity.getCurPageIndex(true)), true);
                                                }
                                            });
                                            try {
                                                // The delay is 0 if no delay item was ever chosen.
                                                Thread.sleep(mConfig.getTestStepDelay());
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The flag tells the two ways out of the loop apart:
                                        // cleared means Stop was tapped, still set means the
                                        // deadline passed.
                                        if(!mConfig.isTestStarted()) {
                                            Log.i(TAG, "TEST WAS STOPPED BY USER!");
                                            logTestInfoToFile("TEST WAS STOPPED BY USER!", true);
                                        } else {
                                            Log.i(TAG, "TEST FINISHED!");
                                            logTestInfoToFile("TEST FINISHED!", true);
                                        }
                                        //test ran out of time, mark it as stopped
                                        if(mConfig.isTestStarted()) mConfig.setTestStarted(false);
                                        // Releases the lock the run started with, leaving the
                                        // screen free to sleep once the test ends.
                                        Log.i(TAG, "Release wake lock, isHeld? " + mWakeLock.isHeld());
                                        if(mWakeLock.isHeld()) {
                                            mWakeLock.release();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mTestExecutor.start();
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {        //Cancel item
                    Log.i(TAG, "\t!!! CANCEL !!!");
                    Log.i(TAG, "Reseting state.");
                    // No test is marked started here, so resetSecretMotion also releases the wake
                    // lock taken by startAutoTester.
                    resetSecretMotion();
                }
            }
        };
    }

    /**
     * Maps the tapped index to milliseconds; "Infinitely" is Integer.MAX_VALUE ms, about 24.8
     * days, so it ends only by Stop.
     */
    private static DialogInterface.OnClickListener getSetPageTurnTestDurationClickHandler(final CharSequence[] items) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Default of one minute for any index outside 0–4.
                long testDuration = 1000 * 60;
                switch(item) {
                    case 0:
                        testDuration = 1000 * 60;
                        break;
                    case 1:
                        testDuration = 1000 * 60 * 5;
                        break;
                    case 2:
                        testDuration = 1000 * 60 * 35;
                        break;
                    case 3:
                        testDuration = 1000 * 60 * 60;
                        break;
                    case 4:
                        testDuration = Integer.MAX_VALUE;
                        break;
                }
                mConfig.setTestDuration(testDuration);
            }
        };
    }
    /**
     * Maps the tapped index of the seven delay labels to milliseconds; each of indexes 0–6
     * overrides the 1000 ms default, for example index 5 gives 60,000 ms.
     */
    private static DialogInterface.OnClickListener getSetPageTurnDelayClickHandler(final CharSequence[] items) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                long stepDelay = 1000;
                switch(item) {
                    case 0:
                        stepDelay = 1000 * 3;
                        break;
                    case 1:
                        stepDelay = 1000 * 5;
                        break;
                    case 2:
                        stepDelay = 1000 * 10;
                        break;
                    case 3:
                        stepDelay = 1000 * 15;
                        break;
                    case 4:
                        stepDelay = 1000 * 30;
                        break;
                    case 5:
                        stepDelay = 1000 * 60;
                        break;
                    case 6:
                        stepDelay = 1000 * 60 * 3;
                        break;
                }
                mConfig.setTestStepDelay(stepDelay);
            }
        };
    }
    
    /**
     * Appends one timestamped line of the form "<time>]\t<message>" to mLogFile.
     */
    private static void logTestInfoToFile(String message, boolean appendMessage) {
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            // Every call passes true, so the file is opened in append mode and the PrintWriter
            // flushes on println.
            fw = new FileWriter(mLogFile, appendMessage);
            pw = new PrintWriter(fw, appendMessage);
            pw.println(getTimeString() + "]\t" + message);
        } catch (Exception e) {
        } finally {
            // Open, write and close failures are swallowed, so a missing or read-only log never
            // interrupts the test.
            try {
                if (fw != null) {
                    fw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Formats the current local time as day/month/year with milliseconds; a new formatter is built
     * on each call.
     */
    public static String getTimeString(){
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return formatter.format(calendar.getTime());
    }

    /**
     * Builds a list dialog whose item taps call clickHandler with the item index; AlertDialog
     * dismisses a setItems list after a tap.
     */
    private static AlertDialog createAlertDialogue(Activity act, final CharSequence[] items,
        String title, DialogInterface.OnClickListener clickHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setItems(items, clickHandler);
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(act);
        return alert;
    }

    /**
     * Clears the secret motion and releases the wake lock if no test is running.
     */
    public static void resetSecretMotion() {
        // Clears the touch gesture unconditionally; the wake lock is kept while a test runs so the
        // screen stays on.
        secretMotion.clear();
        try {
            if(mWakeLock != null && mConfig != null) {
                // isHeld is checked because release on a lock that is not held throws.
                if(mWakeLock.isHeld() && !mConfig.isTestStarted()) {
                    mWakeLock.release();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
