package cn.norvofen.bigcaption.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;

/**
 * The keyboard height provider, this class uses a PopupWindow
 * to calculate the window height when the floating keyboard is opened and closed.
 */
public class KeyboardHeightPopup extends PopupWindow {

    public static String TAG = "keyboardHeightProvider";

    /** The view that is used to calculate the keyboard height */
    private View contentView;

    /** The keyboard height observer */
    private OnSizeChangedListener listener;

    /** Cached landscape height of the keyboard */
    private int landscapeHeight;

    /** Cached portrait height of the softKeyboard */
    private int portraitHeight;

    /** The bottom of the visible display frame when it was first measured */
    private int initialBottom;

    /** Whether initialBottom has been set */
    private boolean initialized;

    /** The status bar height when the popup was created */
    private int topInsetHeight;

    /** This can be any visible view to use as an anchor */
    private View anchorView;

    private Fragment fragment;

    /**
     * Uses the fragment's R.id.layout_parent view as the anchor. If the fragment or its view is
     * null, the anchor is null and the popup stays uninitialised.
     */
    public KeyboardHeightPopup(Fragment fragment) {
        this(fragment, fragment != null && fragment.getView() != null ? fragment.getView().findViewById(R.id.layout_parent) : null);
    }

    public KeyboardHeightPopup(Fragment fragment, View anchorView) {
        super();
        // If the fragment, its activity or the anchor is missing, nothing is set up: contentView
        // stays null and no layout listener is added.
        if(fragment != null && fragment.getActivity() != null && anchorView != null) {
            this.fragment = fragment;
            initPopup(fragment.getActivity(), anchorView);
        }
    }

    /**
     * Falls back to portrait once the fragment is detached from its activity.
     */
    private int getOrientation() {
        if(fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity().getResources().getConfiguration().orientation;
        }else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * The keyboard height is how far the visible frame's bottom has moved from the first measured
     * bottom. For example, with a first bottom of 2340 and a current bottom of 1500, the height is
     * 840 px.
     */
    private void computeKeyboardHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        // The frame seen on the first layout pass becomes the baseline for every later pass.
        if(!initialized){
            initialized = true;
            initialBottom = rect.bottom;
        }

        int keyboardSize = initialBottom - rect.bottom;

        // A frame bottom below the baseline counts as the same distance as one above it.
        if (keyboardSize < 0){
            keyboardSize = -keyboardSize;
        }
        if (fragment != null && fragment.getActivity() != null) {
            int top = DisplayUtils.getStatusBarHeight(fragment.getActivity());
            // subtract the status bar height when it differs from the one measured at creation
            if (top > 0 && topInsetHeight != top) {
                keyboardSize -= top;
                if (keyboardSize < 0) {
                    keyboardSize = 0;
                }
            }
        }
        // if the size is less than 200dp, consider that the keyboard is closed.
        if (keyboardSize < DisplayUtils.dpToPx(200)) {
            keyboardSize = 0;
        }

        int screenHeight = DisplayUtils.getScreenHeight(Application.appContext);
        // Heights above three quarters of the screen are logged and dropped, with no notification.
        // The division happens first, so a 2340 px screen gives a limit of 2340 / 4 * 3 = 1755.
        if (screenHeight / 4 * 3 < keyboardSize) {
            LogUtils.logMessage(TAG, "keyboardHeight > 3 / 4 screen, screen height = " + screenHeight + "  keyboard Height = " + keyboardSize + "  the height in sp = " + AppPreferences.getInstance(Application.appContext).getLongValueOrDefault("HEIGHT_INPUT_METHOD", -1L));
            return;
        }
        notifyHeightChanged(keyboardSize);
    }

    private void initPopup(FragmentActivity activity, View anchorView) {
        // Saved so computeKeyboardHeight can tell when the status bar height has changed since
        // creation.
        topInsetHeight = DisplayUtils.getStatusBarHeight(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Construct a dummy view
        contentView = inflater.inflate(R.layout.keyboard_popup_window, null, false);
        setContentView(contentView);

        // Set the keyboard mode, so that the popup is resized when the keyboard is opened.
        setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Tie popup window to the layout
        this.anchorView = anchorView;

        // Set the width to 0 so that it is not covering any other content but still listening to the events at the window back.
        setWidth(0);
        // Set the window height to the full screen height.
        setHeight(LayoutParams.MATCH_PARENT);

        // Recompute the keyboard height whenever the layout of the dummy view changes.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes only compute a height once initPopup has inflated the content
                // view.
                if (contentViewOf(KeyboardHeightPopup.this) != null) {
                    dispatchLayout(KeyboardHeightPopup.this);
                }
            }
        });
    }

    public static void dispatchLayout(KeyboardHeightPopup keyboardHeightPopup) {
        keyboardHeightPopup.computeKeyboardHeight();
    }

    public static View contentViewOf(KeyboardHeightPopup keyboardHeightPopup) {
        return keyboardHeightPopup.contentView;
    }

    /**
     * The listener is cleared before dismissing, so later layout passes compute heights but notify
     * nobody.
     */
    public void release() {
        listener = null;
        dismiss();
    }

    public void setListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // showAtLocation needs the anchor attached to a window, so the popup is only shown when
        // the anchor has a window token and is not already showing.
        if (!isShowing() && anchorView.getWindowToken() != null){
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    private void notifyHeightChanged(int height) {
        // Get current orientation
        int orientation = getOrientation();
        // A zero height is passed on without touching the cached per-orientation heights.
        if (height == 0){
            notifyListener(0, orientation);
        }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            portraitHeight = height;
            notifyListener(height, orientation);
        } else {
            landscapeHeight = height;
            notifyListener(height, orientation);
        }
    }

    private void notifyListener(int height, int orientation){
        if (listener != null) {
            listener.onSizeChanged(height, orientation);
        }
    }
}
