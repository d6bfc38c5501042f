/*
 * Hosts the reader for one book file. It works out from the launch intent which product this is
 * and how it was opened (by EAN, by plain path or in-store), then opens it through the base
 * reader. Position travels through handler messages: readLastReadingPoint hands LRP.loadOtherLRP
 * the handler with the GOTO_LRP and RIGHT_TO_LEFT_FIRST_TIME codes, and GOTO_LRP becomes
 * GOTO_PAGE_CMD. A position broadcast to lrpReceiver becomes OTHER_LRP_CHECK_CMD and, if it
 * differs from the page shown, a confirmation dialog. Connecting USB storage closes the book and
 * sets ignoreNewIntents, and the next media-mounted broadcast on the book's volume reopens
 * latestFile. Locked content is tried first with hashes from a content provider, then with a hash
 * built from credentials that CredCheckerActivity returns.
 */
package com.bn.nook.drpreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import com.bn.nook.platform.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.UrlInterceptHandler;
import android.webkit.UrlInterceptRegistry;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adobe.adept.client.Base64Util;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.ISettings;
import com.bn.nook.drpcommon.bookmarks.IBookmarkHandler;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.controllers.IScaleGestureDetector;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpreader.model.LRP;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.platform.PlatformStorageEventListenerProxy;
import com.bn.nook.reader.commonui.ReaderCommonConfView;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.Usage;
import com.bravo.util.AdobeNativeInterface;

import java.util.Set;

/**
 * Also serves as the URL intercept handler that onCreate registers and onDestroy removes.
 */
public class DRPReaderActivity extends DRPCommonActivity implements
        UrlInterceptHandler {

    private static final String ACTIVATION_LOCATION = "/media/.adobe-digital-editions/activation.xml";

    /**
     * Message codes for handleUIMessage. They are kept apart from ERROR_CMD and GOTO_PAGE_CMD,
     * which are also sent to the handler.
     */
    final static protected int GOTO_LRP = 3456001;
    final static protected int OTHER_LRP_CHECK_CMD = 3456000;
    final static protected int RIGHT_TO_LEFT_FIRST_TIME = 3456002;
    /**
     * Holds the product_details_ean extra or, when that extra is absent, the content path. It is
     * passed to LRP, checkIsSample, app.init and the details screen.
     */
    private String ean = null;
    /**
     * Base64 hash stored after the credential dialog succeeds. unlockContent tries it only when no
     * provider hash unlocked the license.
     */
    private String mCCHash = null;
    private DRPReaderApp app;

    /**
     * The confirmation view and dialog are built on first use and then reused. The dialog is
     * dismissed on pause, stop and USB connect.
     */
    private ReaderCommonConfView lastReadConfView;
    private AlertDialog lastReadAlertDialog;
    /**
     * Set by checkIsSample. onResume uses it to restore the buy-now view's visibility.
     */
    private boolean mIsSample = false;

    @Override
    public void onCreate(Bundle icicle) {

        Settings.getInstance().loadSettings(this);
        Settings.getInstance().setHandler(this.handler);
        super.onCreate(icicle);
        app = (DRPReaderApp) getApplication();
        // Interception may have been switched off globally, so it is turned back on before this
        // activity registers itself.
        if (UrlInterceptRegistry.urlInterceptDisabled()) {
            UrlInterceptRegistry.setUrlInterceptDisabled(false);
        }
        UrlInterceptRegistry.registerHandler(this);

        PlatformIface piface = PlatformIface.getImpl();
        if (piface != null)
            piface.registerStorageEventListener(app.getApplicationContext(),
                    storageNotification);

        // Media broadcasts carry a file: URI, so the filter needs the file scheme or the mount and
        // unmount intents would not match.
        IntentFilter intent_filter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        intent_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intent_filter.addDataScheme("file");
        this.registerReceiver(unmountReceiver, intent_filter);

        IntentFilter reader_device_shutdown_filter = new IntentFilter(
                Intent.ACTION_SHUTDOWN);
        this.registerReceiver(readerDeviceShutdownReceiver,
                reader_device_shutdown_filter);

        // Delivers a reading position and its EAN to lrpReceiver.
        IntentFilter lrpFilter = new IntentFilter(
                "com.bn.nook.intent.action.do.get.readposition.done");
        this.registerReceiver(lrpReceiver, lrpFilter);

        // Android does not pass the launch intent to onNewIntent, so it is called here to parse
        // that intent and open the book.
        onNewIntent(this.getIntent());

        final TextView buyNowTextView = (TextView) findViewById(R.id.reader_buy_text);
        if (buyNowTextView != null) {
            buyNowTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The view is hidden before the product details for ean are launched.
                    buyNowTextView.setVisibility(View.INVISIBLE);
                    LaunchUtils.launchDetailsActivity(DRPReaderActivity.this,
                            ean, 0, 0);
                }
            });
        }

        // Every callback returns false, so this listener claims no gesture.
        touchEventsController
                .setExternalListener(new GestureDetector.OnGestureListener() {

                    public boolean onSingleTapUp(MotionEvent event) {
                        return false;
                    }

                    public void onShowPress(MotionEvent event) {
                    }

                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
                        return false;
                    }

                    public void onLongPress(MotionEvent event) {
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        return false;
                    }

                    public boolean onDown(MotionEvent event) {
                        return false;
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each registration made in onCreate is undone here, and the settings are saved after
        // super.onDestroy.
        if (storageNotification != null)
            PlatformIface.getImpl().unregisterStorageEventListener(this,
                    storageNotification);
        if (unmountReceiver != null)
            this.unregisterReceiver(unmountReceiver);

        if (readerDeviceShutdownReceiver != null) {
            this.unregisterReceiver(readerDeviceShutdownReceiver);
        }
        if (lrpReceiver != null) {
            this.unregisterReceiver(lrpReceiver);
        }

        Settings.getInstance().saveSettings();

        UrlInterceptRegistry.unregisterHandler(this);
    }

    private BroadcastReceiver readerDeviceShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In portrait each view index is one element of pages. In landscape, index 0 maps to
            // element 0 and any index n above 0 maps to element 2n-1, so index 3 reads element 5.
            // That page's number goes to LRP.saveLastReadPoint before shutdown.
            if (pages != null && curPageIndex >= 0
                    && curPageIndex < pages.size()) {
                Page curPage = pages
                        .get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
                                : (curPageIndex > 0 ? curPageIndex * 2 - 1
                                        : curPageIndex));

                LRP.saveLastReadPoint(curPage.getPageNumber(), bookDna, ean,
                        DRPReaderActivity.this);
            }
        }
    };

    @Override
    protected void showErrorDialog(final String msg) {

        // Opens a separate error screen with request code 101. onActivityResult takes no action
        // for that code.
        Intent intent = new Intent("com.bn.nook.home.action.ERROR_DIALOG")
                .putExtra("color", 0)
                .putExtra(
                        "title",
                        getResources().getString(R.string.fatal_error))
                .putExtra("message", msg)
                .putExtra("err", -1);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed so it is not left showing over a stopped activity.
        if (lastReadAlertDialog != null && lastReadAlertDialog.isShowing()) {
            lastReadAlertDialog.dismiss();
        }
        // Saves the page shown, using the same landscape mapping as readerDeviceShutdownReceiver.
        if (pages != null && curPageIndex >= 0 && curPageIndex < pages.size()) {
            Page curPage = pages
                    .get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
                            : (curPageIndex > 0 ? curPageIndex * 2 - 1
                                    : curPageIndex));

            LRP.saveLastReadPoint(curPage.getPageNumber(), bookDna, ean, this);
        }

        // Stopping asks for a sync, while onPause passes false instead.
        stopReader(true);
        usageLog(Usage.DrpReader__product_closed.name(), null); // call after
                                                                // stopReader()
    }

    /**
     * Only logs and delegates. With sync true the sync broadcast may be sent; with false it never
     * is.
     */
    public void stopReader(boolean sync) {
        Log.v("AF/DRP/DRPCommonActivity", "Stop drp reader, sync:" + sync);
        sendIntentToSyncUserData(sync);
    }

    private void sendIntentToSyncUserData(boolean sync) {
        // The sync broadcast is sent only when asked to, for books opened by EAN (bookDna 0), and
        // only when the app reports unsaved user data.
        if (sync && this.bookDna == 0 && app.isDirty()) {
            Intent intent = new Intent(
                    "com.bn.nook.intent.action.do.sync");
            intent.putExtra("com.bn.intent.extra.do.sync.category", -2);
            intent.putExtra("com.bn.intent.extra.do.sync.reason.bookclosed", true);
            this.sendBroadcast(intent);
        } else {
            Log.v("AF/DRP/DRPCommonActivity", "Do not sync");

        }
    }

    private BroadcastReceiver lrpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception here, including missing extras, is logged and the broadcast is
                // dropped.
                String lrpFromCloud = intent.getExtras().getString(
                        "com.bn.intent.extra.getreadposition.value");
                String returnedEan = intent.getExtras().getString(
                        "com.bn.intent.extra.getreadposition.ean");
                Log.w("AF/DRP/DRPCommonActivity", "EXTRA_BN_GET_READPOSITION_VALUE: " + lrpFromCloud
                        + "EXTRA_BN_GET_READPOSITION_EAN: " + returnedEan);
                // A null EAN counts as a match. A different EAN means the reply belongs to another
                // book.
                if (returnedEan == null || returnedEan.equals(ean)) {
                    if (lrpFromCloud != null && handler != null) {
                        // A value that does not parse as an integer stays -1 and is ignored, so
                        // "42" becomes 42 while "abc" sends nothing.
                        int lrp = -1;
                        try {
                            lrp = Integer.parseInt(lrpFromCloud);
                        } catch (Exception e) {
                        }
                        // A position equal to the one already stored with setNewLRP counts as
                        // already handled and is dropped.
                        if ((LRP.getInstance().getNewLRP() != -1)
                                && (LRP.getInstance().getNewLRP() == lrp)) {
                            Log.w("AF/DRP/DRPCommonActivity", "Received old LRP");
                            return;
                        }
                        // Only non-negative positions reach handleUIMessage as
                        // OTHER_LRP_CHECK_CMD.
                        if (lrp != -1 && lrp >= 0) {
                            handler.sendMessage(handler.obtainMessage(
                                    OTHER_LRP_CHECK_CMD, lrp));
                        }
                    }
                } else {
                    Log.w("AF/DRP/DRPCommonActivity",
                            "This book is already closed... ignore lrp returned from server.");
                }
            } catch (Exception e) {
                Log.e("AF/DRP/DRPCommonActivity", "lrpReceiver, failed", e);
            }
        }
    };

    private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("AF/DRP/DRPCommonActivity", "unmountReceiver, onReceive: " + intent.getAction());
            // Only mount events matter, and only while ignoreNewIntents is set, which
            // onUmsConnected does after closing the book.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
                    && ignoreNewIntents) {
                String upath = null;
                Uri uri = intent.getData();
                if (uri != null && uri.getScheme().equals("file")) {
                    upath = uri.getPath();
                }

                // With no remembered file there is nothing to reopen, so an error message goes to
                // the handler.
                if (latestFile == null) {
                    Message msg = handler.obtainMessage(
                            ERROR_CMD,
                            "Unable to open a book: " + latestFile);
                    handler.sendMessage(msg);
                } else {
                    // A book under /media ignores mounts whose path contains /sdcard, and any
                    // other book ignores mounts containing /media. Only the volume holding the
                    // book therefore triggers reopening.
                    boolean isOnMedia = latestFile.contains("/media");
                    if ((isOnMedia && upath.contains("/sdcard"))
                            || (!isOnMedia && upath.contains("/media"))) {
                        return;
                    }
                    // Clearing ignoreNewIntents lets onNewIntent parse intents again. Clearing the
                    // checked flag lets readLastReadingPoint look up the position for the reopened
                    // book.
                    ignoreNewIntents = false;
                    LRP.getInstance().setLRPChecked(false);
                    openProduct(latestFile, bookDna, ean);
                }
            }
        }
    };

    private PlatformStorageEventListenerProxy storageNotification = new PlatformStorageEventListenerProxy() {

        @Override
        public void onUsbMassStorageConnectionChanged(boolean connected) {
            // true means USB storage was connected and the book must be closed; false only logs.
            if (connected) {
                onUmsConnected();
            } else {
                onUmsDisconnected();
            }
        }

        @Override
        public void onStorageStateChanged(String path, String oldState,
                String newState) {
        }

    };

    @Override
    protected IBookmarkHandler getBookmarkHandler() {
        return app.getBookmarkHandler();
    }

    /**
     * Performance logging is a no-op in this reader.
     */
    @Override
    protected void perfLogStart(Action action) {
    }

    @Override
    protected void perfLogStop() {
    }

    @Override
    protected void usageLog(String eventType, String eventData) {
        Usage.log(this, eventType, eventData);
    }

    @Override
    public ISettings getSettings() {
        return Settings.getInstance();
    }

    @Override
    public Parameters getParameters() {
        return Parameters.getInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("AF/DRP/DRPCommonActivity", "onNewIntent ignoreNewIntents: " + ignoreNewIntents);
        // The checked flag is cleared before anything else, so the position is looked up again
        // even when this intent is ignored.
        LRP.getInstance().setLRPChecked(false);
        super.onNewIntent(intent);
        setIntent(intent);

        // While USB storage is connected, new intents are still stored with setIntent, but no book
        // is opened.
        if (!ignoreNewIntents) {
            String contentUrl = intent.getDataString();
            if (contentUrl != null && contentUrl.startsWith("file:///")) { // sanity
                                                                           // check
                contentUrl = contentUrl.replace("file:///", "/");
            }

            // With no intent data a fixed path is opened, so contentUrl is never null after this
            // point.
            if (contentUrl == null) { // for debugging
                contentUrl = "/media/B&N Downloads/Magazines/2940000301852_drp.epub";
            }

            ean = null;
            // bookDNA records how the book was opened: 1 for a plain file or absent extras, 2 for
            // an in-store read marked by the read-seconds extra, and 0 when product_details_ean is
            // present. readLastReadingPoint looks up a position only for 0 and 1, and
            // sendIntentToSyncUserData syncs only for 0.
            int bookDNA = -1;
            Uri uri = null;
            if (contentUrl != null) {
                uri = Uri.parse(contentUrl);
            }
            if (intent.getExtras() == null || uri == null) {
                String path = uri != null ? uri.toString() : null;

                bookDNA = 1;
            } else if (intent.getExtras()
                    .containsKey("product_details_type")) {
                if (intent
                        .getExtras()
                        .containsKey("com.bn.intent.extra.instore.read.seconds")) {
                    String productId = intent.getExtras().getString(
                            "product_details_ean"); // it's in
                                                    // store.
                    bookDNA = 2;
                    // The in-store duration in milliseconds is only logged.
                    long msSeconds = (long) (intent.getExtras().getLong(
                            "com.bn.intent.extra.instore.read.seconds") * 1000);
                    Log.v("AF/DRP/DRPCommonActivity", " [READER] " + "[ACTION_BN_READ_IN_STORE]"
                            + " [ProductID]" + productId + " [BOOKDNA] "
                            + bookDNA + " [DELAY] " + msSeconds);
                } else if (intent.getExtras().containsKey(
                        "product_details_ean")) {
                    ean = intent.getExtras().getString(
                            "product_details_ean");
                    if (ean == null) { // debug only
                        String path = uri != null ? uri.toString() : null;
                        bookDNA = 1;
                    } else {
                        ean = intent.getExtras().getString(
                                "product_details_ean");
                        bookDNA = 0;
                    }
                } else {
                    String path = uri != null ? uri.toString() : null;
                    bookDNA = 1;
                }
            } else {
                bookDNA = 1;
            }

            // ean is set again whichever branch ran: to the extra when present, otherwise to the
            // content path. An in-store intent with that extra therefore also gets its EAN.
            if (intent.getExtras() == null
                    || intent.getExtras().getString(
                            "product_details_ean") == null) {
                ean = contentUrl;
            } else {
                ean = intent.getExtras().getString(
                        "product_details_ean");
            }
            // The book is opened before the sample check and app.init run.
            openProduct(contentUrl, bookDNA, ean);
            
            checkIsSample(ean);
            app.init(this.handler, ean);
        }
    }

    private void onUmsDisconnected() {
        Log.w("AF/DRP/DRPCommonActivity", "onUmsDisconnected");
    }

    private void onUmsConnected() {
        Log.w("AF/DRP/DRPCommonActivity", "onUmsConnected: " + latestFile);
        // The reader's current file name, when known, replaces latestFile so unmountReceiver
        // reopens the same book.
        if (ContentReader.getInstance().getFileName() != null)
            latestFile = ContentReader.getInstance().getFileName();

        // Set before closing, so both onNewIntent and unmountReceiver see it.
        ignoreNewIntents = true;
        taskManager.cancelTasks();
        closeProduct();
        try {
            if (lastReadAlertDialog != null && lastReadAlertDialog.isShowing()) {
                lastReadAlertDialog.dismiss();
            }
            // The position is saved with the same page mapping as readerDeviceShutdownReceiver;
            // any exception is only logged.
            if (pages != null && curPageIndex >= 0
                    && curPageIndex < pages.size()) {

                Page curPage = pages
                        .get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
                                : (curPageIndex > 0 ? curPageIndex * 2 - 1
                                        : curPageIndex));
                LRP.saveLastReadPoint(curPage.getPageNumber(), bookDna, ean,
                        this);
            }

        } catch (Exception e) {
            Log.w("AF/DRP/DRPCommonActivity", "exception in onUmsConnected :", e);
        }
    }

    @Override
    public IScaleGestureDetector createScaleGestureDetector() {
        return new DRPScaleGestureDetector(this);
    }

    /**
     * A newPageNumber of -1 shows nothing. The dialog and view are built once, with the first
     * context passed, and reused; each call refreshes the body text.
     */
    public void dialogShowForLastReadConfirmation(int newPageNumber,
            Context context) {
        if (newPageNumber != -1) {
            if (lastReadConfView == null) {
                if (lastReadAlertDialog == null) {
                    lastReadAlertDialog = new AlertDialog.Builder(context)
                            .create();
                }
                if (lastReadConfView == null) {
                    lastReadConfView = new ReaderCommonConfView(
                            context,
                            context.getResources().getString(
                                    R.string.last_read_conf_title), "");
                }
                lastReadConfView.getGoButton().setText(
                        context.getResources().getString(
                                R.string.last_read_yes_button_lable));
                lastReadConfView.getCancelButton().setText(
                        context.getResources().getString(
                                R.string.last_read_no_button_lable));
                lastReadConfView
                        .setButtonOnclickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                case R.id.common_conf_button_go:
                                    // Go jumps to LRP's stored new position, which handleUIMessage
                                    // sets before calling this method.
                                    if (handler != null) {
                                        handler.sendMessage(handler
                                                .obtainMessage(GOTO_PAGE_CMD,
                                                        LRP.getInstance()
                                                                .getNewLRP())); // display
                                                                                // new
                                                                                // lrp
                                    }
                                    break;
                                }
                                // Any button closes the dialog. Only Go moves to the new position,
                                // via GOTO_PAGE_CMD.
                                lastReadAlertDialog.dismiss();
                            }
                        });
            }

            // pageNumber stays 0 when no page is shown, so the cover wording is used for the
            // current position.
            int pageNumber = 0;
            if (pages != null && curPageIndex >= 0
                    && curPageIndex < pages.size()) {
                Page curPage = pages
                        .get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
                                : (curPageIndex > 0 ? curPageIndex * 2 - 1
                                        : curPageIndex));

                if (curPage != null)
                    pageNumber = curPage.getPageNumber();
            }

            // A page number of 0 selects the cover wording. For example, current page 12 and new
            // page 30 give two texts, each formatted with its number and joined by a space.
            String currentPageFormat = context
                    .getResources()
                    .getString(
                            pageNumber == 0 ? R.string.last_read_conf_text_1_cover
                                    : R.string.last_read_conf_text_1);
            String newPageFormat = context
                    .getResources()
                    .getString(
                            newPageNumber == 0 ? R.string.last_read_conf_text_2_cover
                                    : R.string.last_read_conf_text_2);
            String confirmationString = String.format(currentPageFormat, pageNumber)
                    + " " + String.format(newPageFormat, newPageNumber);

            lastReadConfView.setBodyText(confirmationString);

            // show
            lastReadAlertDialog.show();
            lastReadAlertDialog.setContentView(lastReadConfView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lastReadAlertDialog != null && lastReadAlertDialog.isShowing()) {
            lastReadAlertDialog.dismiss();
        }
        // Pausing never syncs. The buy-now view is hidden, and onResume restores it from
        // mIsSample.
        stopReader(false);
        TextView buyNowTextView = (TextView) findViewById(R.id.reader_buy_text);
        if (buyNowTextView != null) {
            buyNowTextView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView buyNowTextView = (TextView) findViewById(R.id.reader_buy_text);
        if (buyNowTextView != null) {
            if (mIsSample) {
                buyNowTextView.setVisibility(View.VISIBLE);
            } else {
                buyNowTextView.setVisibility(View.GONE);
            }
        }
        LRP.getInstance().setLRPChecked(false);
    }

    private int getDefaultFirstPage() {
        // first page in rtol mode is last page, 0th is cover for ltor
        if (readingDirection == Meta.ReadingDirection.leftToRight) {
            return 0;
        } else {
            // With 20 pages, a right-to-left book starts at index 19.
            return pages.size() - 1;
        }
    }

    @Override
    public void readLastReadingPoint() {
        Log.i("AF/DRP/DRPCommonActivity", "load last reading point, bookDna: " + bookDna + " ean: "
                + ean + " isLRPChecked: "
                + LRP.getInstance().isLRPChecked());
        // The last read point is looked up once per intent, remount or resume, since onNewIntent,
        // the remount and onResume clear the flag. In-store reads (bookDna 2) never look it up:
        // they start at the first page.
        if (!LRP.getInstance().isLRPChecked()) {
            if (bookDna == 0
                    || bookDna == 1) {
           
                // LRP receives the handler, the GOTO_LRP and RIGHT_TO_LEFT_FIRST_TIME codes and
                // the default first page.
                LRP.getInstance()
                        .loadOtherLRP(curPageIndex, ean, this, handler,
                                GOTO_LRP, RIGHT_TO_LEFT_FIRST_TIME,
                                getDefaultFirstPage());
               
            } else {
                // In-store reads go straight to GOTO_LRP with the default first page.
                handler.obtainMessage(GOTO_LRP, getDefaultFirstPage()).sendToTarget();
            }
        }
        // The flag is set even when the lookup was skipped, so repeated calls do nothing until it
        // is cleared.
        LRP.getInstance().setLRPChecked(true);
    }

    @Override
    protected void handleUIMessage(Message msg) {
        switch (msg.what) {
        case OTHER_LRP_CHECK_CMD:
            // msg.obj is the boxed Integer that lrpReceiver sent.
            int lrp = (Integer) msg.obj;
            if (lrp != -1) {
                int curPageNumber = -1;
                if (pages != null && curPageIndex >= 0
                        && curPageIndex < pages.size()) {
                    Page curPage = pages
                            .get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
                                    : (curPageIndex > 0 ? curPageIndex * 2 - 1
                                            : curPageIndex));

                    curPageNumber = curPage.getPageNumber();
                }
                // For example, with current page 12 and position 30, 30 is stored as the new
                // position and the user is asked before moving.
                if (curPageNumber != lrp || curPageNumber == -1) { // if
                                                                   // lastread
                                                                   // position
                                                                   // is not
                                                                   // equal
                                                                   // current
                                                                   // page show
                                                                   // dialog
                    LRP.getInstance().setNewLRP(lrp); // in case onPause happen
                    dialogShowForLastReadConfirmation(lrp, this);
                }
            }
            break;

        case GOTO_LRP:
            int newLrp = (Integer) msg.obj;
            // Negative positions are clamped, so -1 opens index 0 through GOTO_PAGE_CMD.
            if (newLrp < 0) {
                newLrp = 0;
            }
            LRP.getInstance().setNewLRP(newLrp); // in case onPause happens
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(GOTO_PAGE_CMD, newLrp)); // display
                                                                       // new
                                                                       // lrp
            }
            break;
        case RIGHT_TO_LEFT_FIRST_TIME:
            // Shows the right-to-left tip below the buy-now view, offset by 50 and 25, with the
            // left pointer padded by 15.
            onShowTipBubble(
                    com.bn.nook.drpreader.R.string.right_to_left_tip,
                    com.bn.nook.drpreader.R.id.reader_buy_text, 50, 25, true, 15);
        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        // 1001 is the credential screen started by showUserCredentialDialog.
        case 1001:
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra("user_name");
                String password = data.getStringExtra("credit_card");
                /******** Generate passhash with username & credit card ********/
                int result = -1;
                // The native platform is initialised, given a pass hash built from the user_name
                // and credit_card extras, then cleaned up. result stays -1 if either extra is
                // missing.
                if (email != null && password != null) {
                    result = AdobeNativeInterface.doInitRmsdkPlatform();
                    if (result >= 0) {
                        result = AdobeNativeInterface.setPassHash(email,
                                password);
                        AdobeNativeInterface.cleanupRmsdkPlatform();
                    }
                }

                // Only a zero result stores the hash that unlockContent falls back to.
                if (result == 0) {
                    mCCHash = AdobeNativeInterface.getHash();
                }
        
                // restart this activity to retry use user's hashcode
                Intent restartDRPReaderActivityIntent = this.getIntent();
                // With clear-top and single-top set, an activity already on top receives the same
                // intent through onNewIntent rather than a new instance.
                restartDRPReaderActivityIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                restartDRPReaderActivityIntent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartDRPReaderActivityIntent
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(restartDRPReaderActivityIntent);

            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled credential screen reports that the book cannot be opened.
                Message msg = handler.obtainMessage(
                        ERROR_CMD, this
                                .getResources().getString(
                                        R.string.unable_to_open_book));
                handler.sendMessage(msg);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void showUserCredentialDialog() {
        // The result arrives in onActivityResult under code 1001.
        Intent credentialIntent = new Intent(this, CredCheckerActivity.class);
        this.startActivityForResult(credentialIntent,
                1001);
    }

    @Override
    public String getCBZMIMEType() {
        return ReaderUtils.getCBZMIMEType();
    }

    @Override
    public Set<String> getImageMIMETypes() {
        return ReaderUtils.getImageMIMETypes();
    }

    @Override
    public String getMIMEType(String filePath) {
        return ReaderUtils.getMimeType(filePath);
    }

    @Override
    public String getActivationLocation() {
        return ACTIVATION_LOCATION;
    }

    @Override
    public boolean unlockContent(License license) {
        // Each row's hash column is Base64-decoded and tried against the license in order. The
        // first hash that works is also given to the native platform with setHash, and the loop
        // stops.
        boolean unlocked = false;

        Cursor c = getContentResolver()
                .query(ReaderUtils.CCHASH_EPUB_CONTENT_URI, null, null, null,
                        null);
        String ccHash;
        // An empty cursor skips the loop, leaving only the mCCHash fallback.
        if (c.getCount() != 0 && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ccHash = c.getString(c.getColumnIndex("hash"));
                unlocked = license.decryptKeyBytesWithPasshash(Base64Util.decode(ccHash));
                if (unlocked) {
                    int result = AdobeNativeInterface.doInitRmsdkPlatform();
                    if (result >= 0) {
                        Log.d("AF/DRP/DRPCommonActivity", "Setting cchash");
                        // A setHash failure is only logged, and the license stays unlocked.
                        if (AdobeNativeInterface.setHash(ccHash) != 0) {
                            Log.e("AF/DRP/DRPCommonActivity", "AdobeNativeInterface.setHash failed");
                        }
                        AdobeNativeInterface.cleanupRmsdkPlatform();
                    }

                    break;
                } else {
                    Log.e("AF/DRP/DRPCommonActivity", "Unable to initialize rmsdk");
                }

                c.moveToNext();
            }
        }
        c.close();

        // If No hashs exist in the contentProvider then try to check user
        // credential from Library/Home
        if (!unlocked && mCCHash != null && mCCHash.length() > 0) {
            unlocked = license.decryptKeyBytesWithPasshash(Base64Util.decode(mCCHash));
            
        }

        return unlocked;
    }

    /**
     * Looks up the product by EAN on a background thread and applies the result on the UI thread.
     * A null EAN starts no task and leaves mIsSample unchanged.
     */
    private void checkIsSample(final String ean) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                final String[] SHOP_PROVIDER_DETAILS_PROJECTION = {
                        "title",
                        "product_type",
                        "publisher",
                        "date_published",
                        "isSample" };

                // Default
                boolean isSample = false;

                Cursor c = getContentResolver().query(
                        MediaStore.Docs.Products.INTERNAL_CONTENT_URI_CLIENT,
                        SHOP_PROVIDER_DETAILS_PROJECTION,
                        "ean=?",
                        new String[] { ean }, null);
                // No matching row leaves isSample false.
                if (c != null && c.moveToFirst() && c.getCount() > 0) {
                    // 4 is the position of isSample in the projection above.
                    final int isSampleCol = 4;
                    if (c.getInt(isSampleCol) == 1)
                        isSample = true;
                    else
                        isSample = false;
                }
                if (c != null) {
                    c.close();
                }
                return isSample ? Boolean.TRUE : Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean isSample) {
            
                // Stored so that onResume can reapply the same visibility.
                mIsSample = isSample;
                TextView buyNowTextView = (TextView) findViewById(R.id.reader_buy_text);
                if (buyNowTextView != null) {
                    if (isSample) {
                        buyNowTextView.setVisibility(View.VISIBLE);
                    } else {
                        buyNowTextView.setVisibility(View.GONE);
                    }
                }

            }
        };
        if (ean != null)
            task.execute();
    }
    /**
     * Inflates the tip bubble into a focusable popup and shows it below anchorId, offset by xdip
     * and ydip. The pointer on the chosen side is padded by pointerOffset and the other one is
     * hidden. Returns false and shows nothing when the activity is finishing, which is checked
     * again just before showing.
     */
    private boolean onShowTipBubble(int tipStringId, int anchorId, int xdip,
            int ydip, boolean pointerOnLeft, int pointerOffset) {
        if (isFinishing())
            return false;

        LayoutInflater inflater = getLayoutInflater();
        View tipsView = inflater.inflate(R.layout.tip_bubble_first_time, null);

        TextView tip = (TextView) tipsView.findViewById(R.id.bubble);
        tip.setText(tipStringId);

        PopupWindow pw = new PopupWindow(tipsView);
        pw.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_transparent));

        pw.setFocusable(true);

        ImageView pointerLeft = (ImageView) tipsView
                .findViewById(R.id.pointer_left);
        ImageView pointerRight = (ImageView) tipsView
                .findViewById(R.id.pointer_right);
        if (pointerOnLeft) {
            pointerLeft.setVisibility(View.VISIBLE);
            pointerLeft.setPadding(pointerOffset, 0, 0, 0);
            pointerRight.setVisibility(View.GONE);
        } else {
            pointerRight.setVisibility(View.VISIBLE);
            pointerRight.setPadding(pointerOffset, 0, 0, 0);
            pointerLeft.setVisibility(View.GONE);
        }

        View anchor = findViewById(anchorId);
        if (isFinishing()) {
            return false;
        } else {
            pw.showAsDropDown(anchor, xdip, ydip);
            return true;
        }
    }
    
}
