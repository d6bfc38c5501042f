/*
 * Top reader bar that inflates its own layout with a title and a bookmark toggle, and drives a
 * mode button that the caller supplies through setModeBtn. A click on either control flips local
 * state and sends MODE_CHANGED_CMD or BOOKMARK_STATE_CHANGED_CMD to the client Handler, with the
 * new state in arg1. The mode button's icon, visibility and selection depend on orientation and
 * multipleArticles. setModeBtn() must run before any method that dereferences modeBtn, and
 * setOrientation() before setTextMode(boolean, boolean).
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;

public class HeaderView extends FrameLayout implements View.OnClickListener {
    /**
     * arg1 values for BOOKMARK_STATE_CHANGED_CMD.
     */
    public final static int BOOKMARKED = 1;
    public final static int NOT_BOOKMARKED = 0;
    public static final int BOOKMARK_STATE_CHANGED_CMD = 5001;

    public static final int MODE_CHANGED_CMD = 5000;
    /**
     * arg1 values for MODE_CHANGED_CMD.
     */
    public final static int IMAGE_MODE = 0;
    public final static int TEXT_MODE = 1;

    private android.widget.TextView title;
    private ImageView modeBtn;
    private boolean textMode = false;
    private boolean pageBookmarked = false;
    private Handler handler;
    private boolean multipleArticles = false;

    /**
     * Starts at 0, which matches neither Configuration.ORIENTATION_PORTRAIT nor
     * ORIENTATION_LANDSCAPE, so the non-portrait branches apply until setOrientation() runs.
     */
    private int orientation = 0;
    private ImageView bookmarkImage;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderView(Context context) {
        this(context, null);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void init() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this frame, so the findViewById calls below search the inflated children.
        li.inflate(R.layout.header, this, true);
        title = (android.widget.TextView) findViewById(R.id.title);
        bookmarkImage = (ImageView) findViewById(R.id.bookmark_img);
        bookmarkImage.setOnClickListener(this);

        modeBtnInAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_in);

        modeBtnOutAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_out);

        modeBtnOutAnimation
                .setAnimationListener(new BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the fade-out ends, the button is hidden unless several articles are
                        // open, and its selection is cleared in both cases.
                        if (modeBtn != null && !multipleArticles)
                            modeBtn.setVisibility(GONE);
                        modeBtn.setSelected(false);
                    }
                });
    }

    private Animation modeBtnInAnimation;
    private Animation modeBtnOutAnimation;

    public void setModeBtn(ImageView modeBtn) {
        this.modeBtn = modeBtn;
        // The header becomes the click listener, so the button's clicks reach onClick().
        this.modeBtn.setOnClickListener(this);
    }

    public ImageView getModeBtn() {
        return this.modeBtn;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void onClick(View v) {
        if (modeBtn != null && v.getId() == modeBtn.getId()) {
            // Clicks act only while the button is visible, and the new mode is sent before the
            // multiple-articles handling below.
            if (modeBtn.getVisibility() == View.VISIBLE) {

                this.textMode = !this.textMode;
                if (handler != null)
                    handler.obtainMessage(MODE_CHANGED_CMD,
                            this.textMode ? TEXT_MODE : IMAGE_MODE, 0)
                            .sendToTarget();

                if (multipleArticles) {
                    // With multiple articles, textMode false and the button unselected, a click
                    // sends TEXT_MODE, then returns textMode to false and selects the button. The
                    // next click sends TEXT_MODE again, leaves textMode true and deselects the
                    // button.
                    if (!modeBtn.isSelected()) {
                        this.textMode = !this.textMode;
                        modeBtn.setSelected(true);
                    } else {
                        modeBtn.setSelected(false);
                    }
                }

                // With one article, entering text mode hides the button.
                if (this.textMode && !multipleArticles) {
                    modeBtn.setVisibility(GONE);
                    modeBtn.setSelected(false);
                }
            }
        } else if (v.getId() == R.id.bookmark_img) {
            // Toggles from the local flag, which setBookmarked() keeps in step with the page.
            pageBookmarked = !pageBookmarked;
            if (handler != null)
                handler.obtainMessage(BOOKMARK_STATE_CHANGED_CMD,
                        pageBookmarked ? BOOKMARKED : NOT_BOOKMARKED, 0)
                        .sendToTarget();

            bookmarkImage.setSelected(pageBookmarked);
        }
    }

    public boolean isMultipleArticles() {
        return multipleArticles;
    }

    public void showModeBtn() {
        // Only a hidden button is faded in, so repeated calls do not restart the animation.
        if (modeBtn.getVisibility() != View.VISIBLE) {
            modeBtn.setVisibility(VISIBLE);
            modeBtn.setEnabled(true);
            modeBtn.startAnimation(modeBtnInAnimation);
        }
    }

    public void hideModeBtn() {
        // With multiple articles in portrait the button stays visible. Its selection is
        // cleared either way.
        if (modeBtn.getVisibility() == View.VISIBLE)
            if (orientation != Configuration.ORIENTATION_PORTRAIT || !multipleArticles)
                modeBtn.setVisibility(GONE);
        modeBtn.setSelected(false);
    }

    public void hideAlwaysModeBtn() {
        // Hides the button whatever the orientation or article count.
        modeBtn.setVisibility(GONE);
        modeBtn.setSelected(false);
    }

    public void setBookmarked(boolean bookmarked) {
        // Sets state without sending a message, unlike a user click.
        this.pageBookmarked = bookmarked;
        bookmarkImage.setSelected(bookmarked);
        bookmarkImage.setVisibility(View.VISIBLE);
    }

    public void setTextMode(boolean textMode, boolean multipleArticles) {
        this.textMode = textMode;
        this.multipleArticles = multipleArticles;
        int id = 0;
        // Portrait picks the landscape icons, so setOrientation() must come first. Visibility
        // is not changed here.
        if (multipleArticles)
            id = orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.dropdown_article_landscape_button
                    : R.drawable.dropdown_article_portrait_button;
        else
            id = orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.article_button_landscape
                    : R.drawable.article_button_portrait;
        modeBtn.setImageResource(id);
        modeBtn.setSelected(false);

    }

    public void setTextMode(boolean textMode) {
        // Leaves the icon and selection unchanged.
        this.textMode = textMode;
    }

    public void setModeBtnPressed(boolean pressed) {
        modeBtn.setSelected(pressed);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
