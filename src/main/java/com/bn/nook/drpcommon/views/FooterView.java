/*
 * Bottom reader panel that pairs a scrollable page-thumbnail gallery with a seek bar and three
 * toggle buttons, and reports user actions to a client Handler as messages. The gallery and the
 * seek bar mirror each other. Dragging the bar moves the gallery through delayed uihandler
 * messages. A gallery selection moves the bar only when no drag or programmatic move is pending,
 * which scrubberProgressTrackingTouch and scrubberProgressAnimation track. The view must be
 * inflated from XML inside a DRPCommonActivity, because init() runs from onFinishInflate and casts
 * its context. While handler is null, no message is sent.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.adapters.TocAdapter;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;

import java.util.ArrayList;

public class FooterView extends LinearLayout implements View.OnClickListener {
    /**
     * Codes sent to the handler when the footer opens or closes and when a toggle button is
     * clicked; for a click, arg1 carries one of the button constants below.
     */
    public static final int ON_FOOTER_CLOSED_CMD = 60001;
    public static final int ON_FOOTER_OPENED_CMD = 60002;
    public static final int CONTROL_BUTTON_CLICKED_CMD = 6000;

    /**
     * Button ids used as arg1 and by showButton, hideButton and resetButtons; only content, text
     * and brightness map to views here, so showButton and hideButton ignore other values and
     * resetButtons clears all three for them.
     */
    public final static int CONTENT_BUTTON = 0;
    public final static int FIND_BUTTON = 1;
    public final static int BRIGHTNESS_BUTTON = 2;
    public final static int SHARE_BUTTON = 3;
    public final static int TEXT_BUTTON = 4;

    private DRPCommonActivity context;
    private Handler handler;
    private ImageView contentBtn;
    private ImageView textBtn;
    private ImageView brightnessBtn;
    private ScrubberGallery preview;
    private SeekBar scrubberProgress;
    private View toolBar;
    private View scrubberPanel;
    /**
     * Count of programmatic gallery moves whose onItemSelected callback must not write back to the
     * seek bar; uihandler raises it, each callback lowers it, and syncNavigationPreview zeroes it.
     */
    private int scrubberProgressAnimation = 0;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, while the user drags the seek bar
     * thumb.
     */
    private boolean scrubberProgressTrackingTouch = false;
    /**
     * Read only by loadPages when it builds the TocAdapter, so it must be set before pages are
     * loaded to take effect.
     */
    private boolean readLeftToRight = true;
    private Animation slideIn;
    private Animation slideOut;

    public FooterView(Context context) {
        super(context);
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public void setReadLeftToRight(boolean readLeftToRight) {
        this.readLeftToRight = readLeftToRight;
    }

    private void init() {
        // Starts hidden; open() or animateOpen() reveals it.
        setVisibility(View.GONE);

        // Throws ClassCastException if the hosting context is not a DRPCommonActivity.
        context = (DRPCommonActivity) getContext();

        contentBtn = (ImageView) findViewById(R.id.content_button);
        textBtn = (ImageView) findViewById(R.id.text_button);
        brightnessBtn = (ImageView) findViewById(R.id.brightness_button);
        toolBar = findViewById(R.id.option_panel);
        scrubberPanel = findViewById(R.id.scrubber_panel);

        scrubberPanel.setOnTouchListener(new OnTouchListener() {
            // Consume all touches on the scrubber panel
            public boolean onTouch(View v, MotionEvent event) {
                return true;

            }
        });

        contentBtn.setOnClickListener(this);
        textBtn.setOnClickListener(this);
        brightnessBtn.setOnClickListener(this);

        scrubberProgress = (SeekBar) findViewById(R.id.scrubber_progress);
        scrubberProgress.setProgress(0);
        scrubberProgress
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release, the gallery lands on the final thumb position and the
                        // reader goes to that page.
                        preview.setSelection(scrubberProgress.getProgress(),
                                true);
                        // The page index travels in obj as a boxed Integer.
                        if (handler != null)
                            handler.obtainMessage(DRPCommonActivity.GOTO_PAGE_CMD, scrubberProgress.getProgress())
                                    .sendToTarget();
                        scrubberProgressTrackingTouch = false;
                        preview.postInvalidate();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        scrubberProgressTrackingTouch = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Each change during a drag queues its own message 100 ms ahead, and
                        // queued messages are not merged. Each one moves the gallery to whatever
                        // progress the bar shows when it runs, so dragging from 3 to 6 queues
                        // three messages that may all select 6.
                        if (scrubberProgressTrackingTouch) {
                            uihandler.sendEmptyMessageDelayed(1, 100);
                        }
                    }
                });
        preview = (ScrubberGallery) findViewById(R.id.preview);
        preview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // A tapped thumbnail both opens its page and moves the bar to it.
                if (handler != null)
                    handler.obtainMessage(DRPCommonActivity.GOTO_PAGE_CMD, position)
                            .sendToTarget();
                scrubberProgress.setProgress(position);
            }
        });
        preview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The bar follows the gallery only when the change did not come from the bar
                // itself; otherwise the thumb would jump back to the gallery's older position
                // during a drag.
                if (scrubberProgressAnimation == 0
                        && !scrubberProgressTrackingTouch) {
                    scrubberProgress.setProgress(position);

                }
                // With the counter at 2, the next two selections leave the bar alone and bring the
                // counter back to 0.
                if (scrubberProgressAnimation > 0)
                    scrubberProgressAnimation--;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Setup animations
        slideIn = AnimationUtils.loadAnimation(getContext(),
                R.anim.my_slide_down_in);
        slideIn.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.VISIBLE);
            }
        });
        slideOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.my_slide_down_out);
        // The footer is hidden only once the slide-out finishes, so the animation stays on screen
        // while it plays and isOpened() still reports true during it.
        slideOut.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Built in a field initializer with no Looper argument, so it is bound to the thread that
     * constructs the view. Only message code 1 is used, and syncNavigationPreview removes pending
     * ones.
     */
    private Handler uihandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Raised before setSelection so the resulting onItemSelected callback is skipped. A
            // position already selected brings no callback, so it raises nothing.
            if (preview.getSelectedItemPosition() != scrubberProgress.getProgress())
                scrubberProgressAnimation++;
            preview.setSelection(scrubberProgress.getProgress(), true);
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_button:
                if (handler != null)
                    handler.obtainMessage(CONTROL_BUTTON_CLICKED_CMD,
                            CONTENT_BUTTON, 0).sendToTarget();

                // Clears the other two buttons but not this one, so the next line can toggle it.
                // With content selected, a text click deselects content and selects text, and a
                // second text click deselects text.
                resetButtons(CONTENT_BUTTON);

                contentBtn.setSelected(!contentBtn.isSelected());
                break;
            case R.id.text_button:
                if (handler != null)
                    handler.obtainMessage(CONTROL_BUTTON_CLICKED_CMD,
                            TEXT_BUTTON, 0).sendToTarget();

                resetButtons(TEXT_BUTTON);

                textBtn.setSelected(!textBtn.isSelected());
                break;

            case R.id.brightness_button:
                if (handler != null)
                    handler.obtainMessage(CONTROL_BUTTON_CLICKED_CMD,
                            BRIGHTNESS_BUTTON, 0).sendToTarget();

                resetButtons(BRIGHTNESS_BUTTON);

                brightnessBtn.setSelected(!brightnessBtn.isSelected());
                break;
        }
    }

    /**
     * Ids other than the three mapped buttons are ignored.
     */
    public void showButton(int type) {
        switch (type) {
            case CONTENT_BUTTON:
                contentBtn.setVisibility(View.VISIBLE);
                break;
            case TEXT_BUTTON:
                textBtn.setVisibility(View.VISIBLE);
                break;
            case BRIGHTNESS_BUTTON:
                brightnessBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hideButton(int type) {
        switch (type) {
            case CONTENT_BUTTON:
                contentBtn.setVisibility(View.GONE);
                break;
            case TEXT_BUTTON:
                textBtn.setVisibility(View.GONE);
                break;
            case BRIGHTNESS_BUTTON:
                brightnessBtn.setVisibility(View.GONE);
                break;
        }
    }

    public void loadPages(ArrayList<Page> pages) {
        preview.setAdapter(new TocAdapter(context, pages, readLeftToRight));
        // Max is the last index, so progress 0 to size-1 lines up with gallery positions; for 10
        // pages the bar runs 0 to 9.
        scrubberProgress.setMax(pages.size() - 1);
    }

    public void hide() {
        animateClose();
    }

    /**
     * Reads the gallery, not the seek bar, which can lead it during a drag.
     */
    public int getCurPageIndex() {
        return preview.getSelectedItemPosition();
    }

    public void resetButtons() {
        // -1 matches no button constant, so all three are cleared.
        resetButtons(-1);
    }

    public boolean isAllButtonsShown() {
        // The text button alone serves as the signal. isShown() also needs every ancestor to be
        // visible, so it is false while the footer is GONE, and false is returned before inflation
        // sets the field.
        if (textBtn != null)
            return textBtn.isShown();
        return false;
    }

    public void resetButtons(int pressedButtonId) {
        if (pressedButtonId != BRIGHTNESS_BUTTON)
            brightnessBtn.setSelected(false);
        if (pressedButtonId != TEXT_BUTTON)
            textBtn.setSelected(false);
        if (pressedButtonId != CONTENT_BUTTON)
            contentBtn.setSelected(false);
    }

    public void syncNavigationPreview(int pageIndex) {
        // Pending drag messages, the skip counter and the drag flag are dropped first. A leftover
        // count would swallow later genuine selections, and a late message would move the gallery
        // away from pageIndex.
        uihandler.removeMessages(1);
        scrubberProgressAnimation = 0;
        scrubberProgressTrackingTouch = false;
        // The gallery moves without animation and the bar is set directly, so no GOTO_PAGE_CMD
        // goes to the handler.
        preview.setSelection(pageIndex, false);
        scrubberProgress.setProgress(pageIndex);
    }

    public void hidePreview() {
        // INVISIBLE keeps the scrubber's layout space, unlike GONE.
        preview.setVisibility(View.INVISIBLE);
        scrubberPanel.setVisibility(View.INVISIBLE);
        scrubberProgress.setVisibility(View.INVISIBLE);
        toolBar.setVisibility(View.VISIBLE);
    }

    public void showPreview() {
        // The toolbar is left as it is.
        preview.setVisibility(View.VISIBLE);
        scrubberPanel.setVisibility(View.VISIBLE);
        scrubberProgress.setVisibility(View.VISIBLE);
    }

    public void animateClose() {
        // The closed message goes out as the slide-out starts, not when it ends, and the buttons
        // are cleared at once.
        startAnimation(slideOut);
        onDrawerClosed();
    }

    public void animateOpen() {
        // Likewise, "opened" is sent before slideIn finishes. A GONE view would not run the
        // animation, so the footer is made visible first.
        setVisibility(View.VISIBLE);
        startAnimation(slideIn);
        onDrawerOpened();
    }

    public void close() {
        // Instant counterparts of animateClose and animateOpen, sending the same messages.
        setVisibility(View.GONE);
        onDrawerClosed();
    }

    public void open() {
        setVisibility(View.VISIBLE);
        onDrawerOpened();
    }

    public boolean isOpened() {
        return getVisibility() == View.VISIBLE;
    }

    private void onDrawerOpened() {
        if (handler != null)
            handler.sendEmptyMessage(ON_FOOTER_OPENED_CMD);
    }

    private void onDrawerClosed() {
        // Every close path clears the button selection before notifying.
        resetButtons();
        if (handler != null)
            handler.sendEmptyMessage(ON_FOOTER_CLOSED_CMD);
    }
}
