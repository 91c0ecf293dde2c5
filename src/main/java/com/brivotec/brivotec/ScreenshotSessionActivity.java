/*
 * Keeps bitmap captures of a session and lets the user page through them in an overlay.
 * setReadyState drives it: a change from commence firing to ceasefire tries to render the camera
 * root layout into a bitmap and append it, and every change ends in refreshUi, which also drops
 * the list once the state leaves the session states. onTouch gets events from the touch-down
 * layout and the overlay: in the firing states a tap reports a reload or a capture to the static
 * listener, and while paused a horizontal drag slides a copy and steps currentIndex. The static
 * frameMat gates captures and feeds the Mat snapshot view.
 */
package com.brivotec.brivotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class ScreenshotSessionActivity extends HitOffsetActivity implements View.OnTouchListener {
    /**
     * Static, so it outlives any one activity; a null or empty Mat makes both
     * captureScreenIfAvailable and captureMatBitmap return null.
     */
    protected static Mat frameMat;
    /**
     * Static, so setListener on any instance replaces it for all of them; the touch and button
     * handlers call it without a null check, so it must be set before the first touch arrives.
     */
    static ScreenshotListener listener;
    private ImageView animatedScreenshotView;
    /**
     * Null until the first capture is added and again after clearScreenshots, which is why most
     * readers check for null before calling size.
     */
    private ArrayList<Bitmap> screenshots;
    /**
     * Index of the capture on show; selectLastScreenshot sets it to size - 1, or to -1 when there
     * is no list, and readers compare it against size before calling get.
     */
    private int currentIndex;
    private RelativeLayout screenshotLayout;
    private ImageView screenshotView;
    private ImageView matSnapshotView;
    private TextView titleView;
    private TextView subtitleView;
    private Button screenshotsButton;
    private Button closeButton;
    private LinearLayout touchDownLayout;
    /**
     * X of the last paused ACTION_DOWN in view coordinates; the move and up handlers measure the
     * drag from it.
     */
    private float touchStartX;

    public void setListener(ScreenshotListener listener) {
        ScreenshotSessionActivity.listener = listener;
    }


    /**
     * Example: down at x=500 and up at x=350 give diffX=150, which is past the 100 threshold and
     * positive, so the next capture is shown and the copy slides off to the left. A drag of 80
     * either way changes nothing, and the copy slides back to 0 and hides. The event is always
     * consumed.
     */
    private boolean onTouchSwipeEnd(MotionEvent event) {
        float x = event.getX();
        float diffX = touchStartX - x;

        boolean swipeHappened = false;
        if (Math.abs(diffX) > 100) {
            if (diffX < 0) {
                // A negative diffX means the finger ended further right, which pages back; whether
                // the index moved decides between sliding the copy off and sliding it back.
                swipeHappened |= showPreviousScreenshot();
            }
            if (diffX > 0) {
                swipeHappened |= showNextScreenshot();
            }
        }
        animateSlideOut(swipeHappened, diffX);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();


        bindMatSnapshotView();
        bindAnimatedScreenshotView();
        bindScreenshotViews();
        bindScreenshotsButton();
        bindCloseButton();
    }


    private void hideMatSnapshot() {
        if (matSnapshotView != null) {
            matSnapshotView.setVisibility(View.GONE);

        }
    }

    private void bindMatSnapshotView() {
        matSnapshotView = findViewById(R.id.matSnapshotImageView);
    }

    /**
     * Does nothing when the view was not found or no frame converts; otherwise it shows the frame
     * at alpha 192 out of 255, so it is drawn partly transparent.
     */
    private void showMatSnapshot() {
        if (matSnapshotView == null) return;
        Bitmap bm = captureMatBitmap();
        if (bm != null) {
            matSnapshotView.setImageBitmap(bm);
            matSnapshotView.setVisibility(View.VISIBLE);
            matSnapshotView.setImageAlpha(192);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onReadyTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                // Handle swipe motion
                return screenshots != null && screenshots.size() > 1 && onTouchSwipeMove(event);
            case MotionEvent.ACTION_UP:
                // Handle swipe end; a single screenshot slides back out too
                return screenshots != null && screenshots.size() > 0 && onTouchSwipeEnd(event);
        }
        return false;
    }


    protected int getScreenshotCount() {
        return screenshots != null ? screenshots.size() : 0;
    }

    /**
     * Asks the listener for a capture, then opens the overlay, which also starts routing its
     * touches to onTouch, and redraws the image, button and titles.
     */
    protected void requestScreenshot() {
        listener.onCaptureRequested();
        showScreenshotLayout();
        refreshUi();
    }

    /**
     * In firing and ceasefire the reload-mark test runs first, so a touch that is both on the mark
     * and inside the capture rectangle only reports the reload. While paused, it records the drag
     * start and, if the copy is hidden, loads the current capture into it. Only the paused case
     * returns true; in other states the event is left to the view.
     */
    private boolean onReadyTouchDown(MotionEvent event) {
        SessionState.ReadyState state = getReadyState();
        switch (state) {
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                if (isTouchOnReloadMark(event)) {
                    listener.onReloadMarkTouched();
                } else if (isTouchInsideView(event)) {
                    requestScreenshot();
                }
                break;
            case ReadyStatePaused:
                touchStartX = event.getX();
                // Start showing the bitmap
                if (animatedScreenshotView.getVisibility() != View.VISIBLE && screenshots != null && screenshots.size() > 0) {
                    // Set the current screenshot on animatedScreenshotView
                    if (currentIndex < screenshots.size()) {
                        Bitmap bitmap = screenshots.get(currentIndex);
                        animatedScreenshotView.setImageBitmap(bitmap);
                        animatedScreenshotView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * A zero-length animation moves the copy to the raw drag offset so it follows the finger: down
     * at 500 and now at 420 puts its x at -80. y is pinned to 0.
     */
    private boolean onTouchSwipeMove(MotionEvent event) {
        if (animatedScreenshotView.getVisibility() == View.VISIBLE) {
            float currentX = event.getX();
            float dX = currentX - touchStartX;
            animatedScreenshotView.animate().x(dX).y(0).setDuration(0).start();
        }
        return true;
    }


    /**
     * getRawX and getRawY are screen coordinates, so the capture rectangle has to be in the same
     * space.
     */
    private boolean isTouchInsideView(MotionEvent event) {
        Rect rect = super.getCaptureRect();
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Steps back only while the index is above 0; the result tells onTouchSwipeEnd whether to
     * slide the copy off.
     */
    private boolean showPreviousScreenshot() {
        if (currentIndex > 0) {
            SoundEffects.getInstance().playDryFire();
            --currentIndex;
            refreshUi();
            return true;
        }
        return false;
    }

    /**
     * There is no null check here; the method is reached only through onTouchSwipeEnd, after
     * onTouch has checked that the list is non-empty.
     */
    private boolean showNextScreenshot() {
        if (currentIndex < screenshots.size() - 1) {
            SoundEffects.getInstance().playDryFire();

            ++currentIndex;
            refreshUi();
            return true;
        }
        return false;
    }

    /**
     * Maps the touch into hitRect's space by dividing both the touch and the preview's top-left
     * corner by the display scale and subtracting one from the other. Example: scale 2, touch
     * (400, 300) and preview corner (100, 50) give (200-50, 150-25) = (150, 125), which is then
     * tested against hitRect. A null rectangle or a scale that is not positive gives false, which
     * also avoids dividing by zero.
     */
    private boolean isTouchOnReloadMark(MotionEvent event) {

        double scale = super.getDisplayScale();
        Rect drawRect = null;
        Rect behindRect = null;
        boolean result = false;
        behindRect = super.getPreviewRect();
        drawRect = this.hitRect;
        if (behindRect != null && drawRect != null && scale > 0) {
            int currentX = (int) (event.getX() / scale);
            int currentY = (int) (event.getY() / scale);

            currentX -= (int) (behindRect.left / scale);
            currentY -= (int) (behindRect.top / scale);
            result = drawRect.contains(currentX, currentY);
        }
        return result;
    }

    private Bitmap captureScreenIfAvailable() {
        // No frame has come yet while frameMat is null.
        return frameMat == null || frameMat.empty() ? null : captureScreen();
    }


    private void bindAnimatedScreenshotView() {
        animatedScreenshotView = findViewById(R.id.screenshotAnimatedImageView);
        animatedScreenshotView.setVisibility(View.GONE);
    }

    /**
     * Acts only while paused. The overlay is hidden before refreshUi, so the screenshots button
     * shows the count again instead of X.
     */
    private void bindCloseButton() {
        closeButton = findViewById(R.id.screenshotCloseButton);
        if (closeButton == null) return;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionState.ReadyState readyState = getReadyState();
                switch (readyState) {
                    case ReadyStatePaused:
                        SoundEffects.getInstance().playDryFire();
                        listener.onDismissRequested();
                        hideScreenshotLayout();
                        refreshUi();
                        break;
                }
            }
        });
    }

    /**
     * With doFade the copy goes off by the view width, to the right when moveX is negative and to
     * the left when it is positive; otherwise it goes back to x=0. Either way it is set GONE when
     * the 250 ms animation ends, which lets the next paused touch-down load it again.
     */
    private void animateSlideOut(boolean doFade, float moveX) {
        if (animatedScreenshotView.getVisibility() == View.VISIBLE) {
            float dX = 0;
            if (doFade) {
                float viewWidth = (float) animatedScreenshotView.getWidth();
                dX = moveX < 0 ? viewWidth : -viewWidth;
            }

            animatedScreenshotView.animate().x(dX).y(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // After animation end, set visibility to GONE
                    animatedScreenshotView.setVisibility(View.GONE);
                }
            }).start();
        }
    }


    /**
     * Leaves the previous bitmap in place when the list is empty or the index is out of range.
     */
    private void updateScreenshotImage() {
        if (screenshotView == null || screenshotLayout == null) return;
        if (screenshots == null) return;

        if (screenshots.size() > 0) {
            if (currentIndex < screenshots.size()) {
                Bitmap bmp = screenshots.get(currentIndex);
                screenshotView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * The touch listener is detached along with hiding, so touches on the hidden overlay no longer
     * reach onTouch; nothing happens unless the overlay is VISIBLE, so the INVISIBLE state set at
     * bind time is left as it is.
     */
    private void hideScreenshotLayout() {
        if (screenshotLayout != null) {
            if (screenshotLayout.getVisibility() == View.VISIBLE) {
                screenshotLayout.setVisibility(View.GONE);
                screenshotLayout.setOnTouchListener(null);
            }

        }
    }

    /**
     * The overlay starts INVISIBLE; showScreenshotLayout treats any value other than VISIBLE as
     * hidden.
     */
    private void bindScreenshotViews() {
        screenshotLayout = findViewById(R.id.layout_screenshot);
        screenshotView = findViewById(R.id.screenshotImageView);
        titleView = findViewById(R.id.screenshotTitleTextView);
        subtitleView = findViewById(R.id.screenshotSubtitleTextView);

        if (screenshotLayout != null) {
            screenshotLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaching this as the touch listener is what lets paused swipes on the overlay reach
     * onTouch; the visibility check keeps repeat calls from attaching it again.
     */
    private void showScreenshotLayout() {
        if (screenshotLayout != null && screenshotLayout.getVisibility() != View.VISIBLE) {
            screenshotLayout.setVisibility(View.VISIBLE);
            screenshotLayout.setOnTouchListener(this);
        }
    }

    /**
     * Both fields are set only by the bind methods and are used here without null checks, so both
     * views must have been found on resume.
     */
    protected void invalidateViews() {
        screenshotLayout.invalidate();
        screenshotsButton.invalidate();
    }

    /**
     * Hides the overlay in every state except ceasefire and paused, including commence firing; the
     * two listed cases leave it as it is.
     */
    private void updateForState() {
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            default:
                hideScreenshotLayout();
                break;
            case ReadyStateCeasefire:
                // fall through
            case ReadyStatePaused:
                break;
        }
    }

    /**
     * The swipe hint is added only when there are at least two captures to page between.
     */
    private void updateSubtitle() {
        if (subtitleView == null) return;

        String subtitle = "TAP [X] TO EXIT";
        if (screenshots != null && screenshots.size() > 1) {
            if (currentIndex < screenshots.size()) {
                subtitle = "SWIPE LEFT OR RIGHT. " + subtitle;
            }
        }
        subtitleView.setText(subtitle);
    }

    /**
     * Shows a 1-based position: index 2 of a 5-item list gives SESSION 3 of 5. An empty list or an
     * index out of range shows the hold title.
     */
    private void updateTitle() {
        if (titleView == null) return;
        String title;
        if (screenshots != null && screenshots.size() > 0) {
            if (currentIndex < screenshots.size()) {
                title = String.format(Locale.US, "SESSION %d of %d", 1 + currentIndex, screenshots.size());
            } else {
                title = "SESSION ON HOLD";
            }
        } else {
            title = "SESSION ON HOLD";
        }
        titleView.setText(title);
    }

    /**
     * Captures only when super.shotCount() is positive and the state is already ceasefire; a
     * missing frame or a failed render adds nothing. Each new capture is appended and becomes the
     * current one.
     */
    private void addScreenshot() {
        if (super.shotCount() > 0) {
            SessionState.ReadyState readyState = getReadyState();
            if (readyState == SessionState.ReadyState.ReadyStateCeasefire) {
                Bitmap b = captureScreenIfAvailable();
                if (b != null) {
                    // Creates the list on the first capture after a clear.
                    ArrayList<Bitmap> newScreenshots = screenshots == null ? new ArrayList<>() : screenshots;
                    newScreenshots.add(b);
                    screenshots = newScreenshots;
                    selectLastScreenshot();
                }
            }
        }
    }

    /**
     * In the firing states the button opens the overlay at the newest capture, and while paused it
     * dismisses through the listener; in any other state it returns before refreshUi.
     */
    private void bindScreenshotsButton() {
        screenshotsButton = findViewById(R.id.screenshotsButton);
        if (screenshotsButton == null) {
            return;
        }
        screenshotsButton.setVisibility(View.GONE);
        screenshotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionState.ReadyState readyState = getReadyState();
                switch (readyState) {
                    default:
                        return;
                    case ReadyStatePaused:
                        SoundEffects.getInstance().playDryFire();
                        listener.onDismissRequested();
                        hideScreenshotLayout();
                        break;
                    case ReadyStateCommenceFiring: //fall through
                    case ReadyStateCeasefire:
                        selectLastScreenshot();
                        showScreenshotLayout();
                        break;
                }
                refreshUi();
            }
        });
    }

    /**
     * The title is X while the overlay is VISIBLE and the capture count otherwise, for example 3
     * after three strings. The button is shown in commence firing, ceasefire and paused, and set
     * GONE in every other state.
     */
    private void updateScreenshotsButton() {
        if (screenshotsButton == null || screenshotLayout == null) return;
        int count = screenshots != null ? screenshots.size() : 0;
        String buttonTitle;
        boolean layoutShown = screenshotLayout.getVisibility() == View.VISIBLE;
        buttonTitle = layoutShown ? "X" : String.format(Locale.US, "%d", count);
        screenshotsButton.setText(buttonTitle);
        boolean shouldHide = true;
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            case ReadyStateCommenceFiring:
                // fall through
            case ReadyStateCeasefire:
                // fall through
            case ReadyStatePaused:
                shouldHide = false;
                break;
            default:
                shouldHide = true;
                break;
        }
        if (shouldHide) {
            if (screenshotsButton.getVisibility() == View.VISIBLE) {
                screenshotsButton.setVisibility(View.GONE);
            }
        } else {
            screenshotsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters. Clearing runs first, so the image, count and titles come from the list after
     * any clear. updateForState runs before updateScreenshotsButton, so the button title reflects
     * an overlay that has just been hidden.
     */
    private void refreshUi() {
        clearScreenshotsOutsideSession();
        updateForState();
        updateScreenshotImage();
        updateScreenshotsButton();
        updateTitle();
        updateSubtitle();

    }

    /**
     * Called from setReadyState on the ceasefire change; it redraws only the button, and the
     * refreshUi that follows there redraws the rest.
     */
    protected void refreshScreenshots() {
        addScreenshot();
        updateScreenshotsButton();
    }

    private void clearScreenshots() {
        screenshots = null;
    }

    /**
     * Every state not listed here discards all captures, so they survive only while the session
     * stays in one of these seven states.
     */
    private void clearScreenshotsOutsideSession() {
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            default: {
                clearScreenshots();
            }
            break;
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
            case ReadyStatePaused:
            case ReadyStateCountdown:
            case ReadyStateHitReload:
            case ReadyStateReloading:
            case ReadyStateAutoReloading:
                break;
        }
    }

    /**
     * Makes the newest capture the current one; with no list the index becomes -1.
     */
    private void selectLastScreenshot() {
        currentIndex = screenshots != null ? screenshots.size() - 1 : -1;
    }


    /**
     * Makes the touch-down layout visible and routes its touches to onTouch, which is how taps in
     * the firing states become capture or reload requests.
     */
    private void bindTouchDownLayout() {
        touchDownLayout = findViewById(R.id.touchDownLayout);
        if (touchDownLayout != null) {
            touchDownLayout.setVisibility(View.VISIBLE);
            touchDownLayout.setOnTouchListener(this);
        }
    }


    /**
     * Looks the view up again rather than reusing the field, so it also works before
     * bindTouchDownLayout has run.
     */
    private void hideTouchDownLayout() {
        touchDownLayout = findViewById(R.id.touchDownLayout);
        if (touchDownLayout != null) {
            touchDownLayout.setVisibility(View.GONE);
            touchDownLayout.setOnTouchListener(null);
        }
    }

    @Override
    protected void setReadyState(SessionState.ReadyState state) {
        // A string that ends in a ceasefire keeps a screenshot of its hits.
        boolean stringEnded = hitState != null && state == SessionState.ReadyState.ReadyStateCeasefire
                && hitState.getReadyState() == SessionState.ReadyState.ReadyStateCommenceFiring;
        // stringEnded is computed before this call, so it sees hitState as it was before the
        // change.
        super.setReadyState(state);
        // Firing and ceasefire bind the touch-down layout, paused leaves it as it is, and every
        // other state hides it; the closing refreshUi also clears the captures if the new state is
        // outside the session.
        switch (getReadyState()) {
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                bindTouchDownLayout();
                if (stringEnded)
                    refreshScreenshots();
                break;
            default:
                hideTouchDownLayout();
                break;
            case ReadyStatePaused:
                break;
        }
        refreshUi();
    }

    /**
     * Copies the Mat into an ARGB_8888 bitmap of the same size with OpenCV's Utils.matToBitmap;
     * any exception during conversion returns null instead of propagating.
     */
    protected Bitmap captureMatBitmap() {
        Bitmap bmp = null;
        if (frameMat != null && !frameMat.empty()) {
            try {
                bmp = Bitmap.createBitmap(frameMat.cols(), frameMat.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(frameMat, bmp);
            } catch (Exception e) {
                bmp = null;
            }
        }
        return bmp;
    }


    /**
     * Can be called from any thread, because the view change is posted to the UI thread, the only
     * thread allowed to touch views.
     */
    protected void hideMatSnapshotOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMatSnapshot();
            }
        });
    }

    protected void showMatSnapshotOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMatSnapshot();
            }
        });
    }

    /**
     * An exception thrown while rendering returns null, while one thrown by the second draw
     * returns the bitmap that was already rendered.
     */
    private Bitmap captureScreen() {
        Bitmap bm = null;
        try {
            View v = findViewById(R.id.root_camera_base_layout);
            bm = renderViewToBitmap(this, v);
            Canvas bigCanvas = new Canvas(bm);
            v.draw(bigCanvas);
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Forces a measure and layout of the live view at exactly the display's pixel size, for
     * example 1080x2340, then draws it into a bitmap of that size.
     */
    private Bitmap renderViewToBitmap(Context context, View v) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY);

        v.measure(widthMeasureSpec, heightMeasureSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        v.draw(c);

        return bitmap;
    }


    /**
     * Capture and reload come from taps in the firing states; dismiss comes from either button
     * while paused.
     */
    public interface ScreenshotListener {
        void onDismissRequested();

        void onCaptureRequested();

        void onReloadMarkTouched();
    }
}
