/*
 * Hosts a pan-tilt-zoom control pane with three kinds of control: a draggable turn knob inside
 * MyFramelayout, hold-to-run zoom and focus buttons, and a row of numbered preset buttons. Each
 * control turns touches into named commands sent through ChannelCommands to the channel and target
 * given by bindChannel. A DOWN on the turn button arms the layout, which then takes the gesture,
 * moves the knob and reports direction codes back to the fragment. The fragment shows a status
 * text and sends the matching start-turn command; lifting the finger recentres the knob and calls
 * stopTurn. Until both channel and target are bound, commands are skipped but labels still change.
 */
package com.melraro.va.app.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.android.resources.DimenRes;
import com.melraro.android.resources.DrawableRes;
import com.melraro.android.resources.LayoutIds;
import com.melraro.android.resources.StringIds;
import com.melraro.android.resources.ViewIds;
import com.melraro.channel.Channel;
import app.model.ChannelCommands;
import app.model.ChannelCommands.ResourceRef;

import javax.xml.parsers.ParserConfigurationException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class PTZCtrlPaneFragment extends Fragment implements PtzDirectionListener, PtzStopListener {
    /**
     * An empty state set matches any view state, so it serves as the fallback entry of a
     * StateListDrawable.
     */
    private static final int[] emptyStateSet = new int[0];
    private static final int[] pressedStateSet = new int[]{android.R.attr.state_pressed};
    /**
     * Bottom margin in pixels for the preset row, read from the arguments in onCreate; it stays 0
     * when the fragment has no arguments.
     */
    private int marginBottom;
    private TextView statusView;
    private TextView zoomTypeView;
    private TextView focusTypeView;

    private ImageButton turnButton;
    private ImageButton zoomInButton;

    private ImageButton zoomOutButton;
    private ImageButton focusFarButton;

    private ImageButton focusNearButton;

    /**
     * Passing null restores the text captured by setStatusView, which is how status messages are
     * cleared after a turn or preset move.
     */
    private void showStatus(String text) {
        if (statusView != null) statusView.setText(text != null ? text : defaultStatusText);
    }

    /**
     * The view's current text becomes the default that showStatus(null) restores, so the view
     * should already show its resting text when it is passed in.
     */
    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
        if (statusView!=null)
            defaultStatusText=(String) statusView.getText();
    }

    private String defaultStatusText;
    private View rootView;

    /**
     * Needs rootView, so it may only be called after onCreateView has run.
     */
    public void setPresetPosVisibility(int visible) {
        View container = rootView.findViewById(ViewIds.preset_pos_container);
        container.setVisibility(visible);
    }

    /**
     * Called by the drag layout when the finger lifts or the gesture is cancelled; it clears the
     * status and sends the stop-turn command, and it always returns true.
     */
    @Override
    public boolean stopTurn() {
        showStatus(null);
        if (channel != null && target != null) {
            ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_StopTurn");
        }
        return true;
    }

    /**
     * Codes come from computeDirection: -2 left, 2 right, -1 up, 1 down. Any other code, including
     * 0, changes nothing and sends no command. Returning true tells the layout to accept the code
     * as its current direction.
     */
    @Override
    public boolean onDirection(byte direction) {
        String cmd;
        switch (direction) {
            case -2:
                showStatus(getString(StringIds.left));
                cmd = "C_PTZ_StartTurnLeft";
                break;
            case 2:
                showStatus(getString(StringIds.right));
                cmd = "C_PTZ_StartTurnRight";
                break;
            case 1:
                showStatus(getString(StringIds.down));
                cmd = "C_PTZ_StartTurnDown";
                break;
            case -1:
                showStatus(getString(StringIds.up));
                cmd = "C_PTZ_StartTurnUp";
                break;
            default:
                return true;
        }
        if (channel != null && target != null) {
            ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), cmd);
        }
        return true;
    }

    /**
     * Background of the turn knob: once the knob's DOWN sets dragging and draggedView, this layout
     * intercepts the rest of the gesture, moves the knob within a circle, and reports direction
     * changes and the final stop to its listeners. Its background must be a TransitionDrawable,
     * and setFragment must be called before any drag.
     */
    public static class MyFramelayout extends FrameLayout {
        protected PtzDirectionListener directionListener;
        protected PtzStopListener stopListener;
        /**
         * Last direction accepted by the listener; reset to 0 on each new DOWN, so the first
         * change in a new drag is always reported.
         */
        protected byte direction;
        protected boolean dragging = false;
        protected View draggedView = null;

        public MyFramelayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The larger axis wins and ties go horizontal: x=30, y=-50 gives -1 (up), and x=40, y=40
         * gives 2 (right).
         */
        private byte computeDirection(int xx, int yy) {
            if (Math.abs(yy) > Math.abs(xx)) {
                return (byte) (yy > 0 ? 1 : -1);
            } else {
                return (byte) (xx > 0 ? 2 : -2);
            }
        }

        /**
         * 当转动方向改变时，调用此方法
         *
         * @return 接收或丢弃此 direction
         * @see PtzDirectionListener
         */
        private boolean notifyDirection(byte direction) {
            Log.w("View", "onDirectionChanged : " + direction);
            return (directionListener == null || directionListener.onDirection(direction));
        }

        /**
         * Reports horizontal scrollability while a drag is active, so an ancestor that checks its
         * children before scrolling leaves the gesture here.
         */
        @Override
        public boolean canScrollHorizontally(int direction) {
            return dragging;
        }

        /**
         * Once dragging is set, the MOVE and UP events go to this layout's onTouchEvent instead of
         * to the turn button.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return dragging;
        }


        public void setFragment(PTZCtrlPaneFragment fragment) {
            this.fragment = fragment;
        }

        private PTZCtrlPaneFragment fragment;


        /**
         * Always consumes the event. The drag logic runs only after the knob's DOWN has set
         * draggedView and while the fragment's dragEnabled is true. It reads the private
         * dragEnabled field of the fragment directly.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (draggedView != null && fragment.dragEnabled) {

                FrameLayout.LayoutParams lp = (LayoutParams) draggedView.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Travel radius is half the free width; the vertical radius reuses it, so
                        // the knob moves within a circle. Example: layout 300 wide, knob 100,
                        // radius 100.
                        int offsetx = (getWidth() - draggedView.getWidth()) / 2;
                        int offsety = offsetx;

                        // Touch position relative to the layout centre.
                        int x = (int) (event.getX() - getWidth() / 2);
                        int y = (int) (event.getY() - getHeight() / 2);

                        int lm = lp.leftMargin;
                        int w = draggedView.getWidth() / 2;
                        int cw = getWidth() / 2;
                        int tw = lp.leftMargin;

                        int tm = lp.topMargin;
                        int th = draggedView.getHeight() / 2;
                        int ch = getHeight() / 2;
                        int tm2 = lp.topMargin;
                        // Example with radius 100 in a 300x300 layout: a touch at (260,150) gives
                        // x=110, y=0, len=110. This is clamped to px=100, py=0, so leftMargin=200
                        // and topMargin=100, which puts the knob at the right edge.
                        float len = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                        int px = x;
                        int py = y;
                        // keep the dragged view inside the circle of radius offsetx
                        if (len >= offsetx) {
                            px = (int) (offsetx * x / len);
                            py = (int) (offsetx * y / len);
                        }
                        // Margins are measured from the top-left corner, so gravity is switched
                        // from CENTER to TOP|LEFT for them to take effect.
                        lp.leftMargin = px + offsetx;
                        lp.topMargin = py + offsety;
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        // Directions are reported only beyond half the radius (50 px in the
                        // example), so small jitters near the centre do not start a turn.
                        if (len >= offsetx / 2) {
                            byte xx = computeDirection(x, y);
                            // The stored direction changes only when the listener accepts the new
                            // code; a refusing listener gets the same code offered again on the
                            // next move.
                            if (xx != direction && notifyDirection(xx)) {
                                direction = xx;
                            }
                        }
                        requestLayout();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Ending the drag recentres the knob with zero margins and CENTER gravity. It
                    // then tells the stop listener and reverses the 200 ms background transition
                    // started on the knob's DOWN.
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        lp.topMargin = 0;
                        lp.leftMargin = 0;
                        lp.gravity = Gravity.CENTER;

                        draggedView = null;
                        if (stopListener != null)
                            stopListener.stopTurn();
                        requestLayout();
                        ((TransitionDrawable) getBackground()).reverseTransition(200);

                        break;
                }
            }
            return true;
        }
    }

    /**
     * If set, it is called with a null dialog when the fragment detaches.
     */
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onDetach() {
        super.onDetach();
        if (dismissListener != null) dismissListener.onDismiss(null);
    }

    /**
     * Initialised true; MyFramelayout reads it before applying any drag.
     */
    private boolean dragEnabled = true;

    public PTZCtrlPaneFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument falls back to the activity vertical margin dimension when the key is
            // absent.
            marginBottom = getArguments().getInt("key_margin_bottom", getResources().getDimensionPixelSize(DimenRes.activity_vertical_margin));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(LayoutIds.fragment_ptz_ctrl_pane, container, false);
        rootView = rv;
        View preset_container = rv.findViewById(ViewIds.preset_pos_container);
        // The preset container must sit in a RelativeLayout, or this cast fails.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preset_container.getLayoutParams();
        lp.bottomMargin = marginBottom;
        return rv;
    }

    private ResourceRef target;
    private Channel channel;
    private GestureDetector gestureDetector;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        zoomTypeView = (TextView) view.findViewById(ViewIds.zoom_type);
        focusTypeView = (TextView) view.findViewById(ViewIds.foucs_type);
        turnButton = (ImageButton) view.findViewById(ViewIds.ptz_ctrl_pane_turn_ctrl_btn);
        zoomInButton = (ImageButton) view.findViewById(ViewIds.ptz_ctrl_pane_zoom_in_ctrl_btn);
        {
            // The pressed entry must be added before the empty set, because a StateListDrawable
            // uses the first entry that matches and the empty set matches every state.
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(pressedStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_add_pressed));
            stateDrawable.addState(emptyStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_add));
            zoomInButton.setImageDrawable(stateDrawable);
        }
        zoomOutButton = (ImageButton) view.findViewById(ViewIds.ptz_ctrl_pane_zoom_out_ctrl_btn);
        {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(pressedStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_dec_pressed));
            stateDrawable.addState(emptyStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_dec));
            zoomOutButton.setImageDrawable(stateDrawable);
        }
        focusFarButton = (ImageButton) view.findViewById(ViewIds.ptz_ctrl_pane_foucs_far_ctrl_btn);
        {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(pressedStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_dec_pressed));
            stateDrawable.addState(emptyStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_dec));
            focusFarButton.setImageDrawable(stateDrawable);
        }
        focusNearButton = (ImageButton) view.findViewById(ViewIds.ptz_ctrl_pane_focus_near_ctrl_btn);
        {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(pressedStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_add_pressed));
            stateDrawable.addState(emptyStateSet, getResources().getDrawable(DrawableRes.ptz_ctrl_pane_add));
            focusNearButton.setImageDrawable(stateDrawable);
        }
        // The layout needs a back reference to read dragEnabled before it handles any drag.
        final MyFramelayout dragLayout = (MyFramelayout) view.findViewById(ViewIds.ptz_ctrl_pane_bg);
        dragLayout.setFragment(this);
        turnButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On DOWN the knob hands the drag to the layout: it arms dragging, sets both
                // listeners to this fragment and resets the direction. It also starts the 200 ms
                // background transition that the layout reverses on UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragLayout.dragging = true;
                        dragLayout.draggedView = v;
                        dragLayout.directionListener = PTZCtrlPaneFragment.this;
                        dragLayout.stopListener = PTZCtrlPaneFragment.this;
                        dragLayout.direction = 0;

                        ((TransitionDrawable) dragLayout.getBackground()).startTransition(200);
                        break;
                }
                return true;
            }
        });
        zoomInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN sends the start command and UP or CANCEL sends the stop command; other
                // actions are ignored. The label is updated before the channel and target checks,
                // so it changes even when nothing is bound.
                boolean startMove = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    startMove = true;
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                    startMove = false;
                else {
                    return false;
                }
                if (startMove) {
                    zoomTypeView.setText(getString(StringIds.move_nearly));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_ZoomInPicture");
                } else {
                    zoomTypeView.setText(getString(StringIds.zoom));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_StopPictureZoom");
                }
                // Returning false lets the button's own touch handling run, so it keeps showing
                // the pressed drawable and receives the rest of the gesture.
                return false;
            }
        });
        zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean startMove = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    startMove = true;
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                    startMove = false;
                else {
                    return false;
                }
                if (startMove) {
                    zoomTypeView.setText(getString(StringIds.move_far));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_ZoomOutPicture");
                } else {
                    zoomTypeView.setText(getString(StringIds.zoom));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_StopPictureZoom");
                }
                return false;
            }
        });
        focusNearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean startMove = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    startMove = true;
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                    startMove = false;
                else {
                    return false;
                }
                if (startMove) {
                    focusTypeView.setText(getString(StringIds.focus_nearly));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_MakeFocusNear");
                } else {
                    focusTypeView.setText(getString(StringIds.foucs));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_StopFocusMove");
                }
                return false;
            }
        });
        focusFarButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean startMove = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    startMove = true;
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                    startMove = false;
                else {
                    return false;
                }
                if (startMove) {
                    focusTypeView.setText(getString(StringIds.focus_far));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_MakeFocusFar");
                } else {
                    focusTypeView.setText(getString(StringIds.foucs));
                    if (channel == null) return false;
                    if (target == null) return false;
                    ChannelCommands.moveDirection(channel, target.getOid(), target.getIndex(), "C_PTZ_StopFocusMove");
                }
                return false;
            }
        });
        // A confirmed single tap, rather than a tap that might start a double tap, closes the
        // pane.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismissPane();
                return true;
            }
        });
        View ptzCtrlPaneRoot = view.findViewById(ViewIds.ptz_ctrl_pane_root);
        ptzCtrlPaneRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        final ViewGroup presetContainer = (ViewGroup) view.findViewById(ViewIds.preset_pos_container);
        View.OnClickListener presetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckedTextView presetView = (CheckedTextView) v;
                // A preset button's text must be a plain integer, which is used as the preset
                // number. Tapping "3" shows the formatted "move to" status for 3 and sends
                // moveToPreset with 3.
                final int position = Integer.parseInt(presetView.getText().toString());
                presetView.setEnabled(false);
                String str = String.format(getString(StringIds.move_to_position_x), position);
                showStatus(str);
                if (channel != null && target != null) {
                    ChannelCommands.moveToPreset(channel, target.getOid(), target.getIndex(), position);
                }
                // All preset buttons stay disabled for 600 ms, so another move cannot be sent
                // while this one starts. The delayed task then unchecks the tapped one, clears the
                // status and re-enables them all.
                for (int o = 0; o < presetContainer.getChildCount(); o++) {
                    presetContainer.getChildAt(o).setEnabled(false);
                }
                presetView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presetView.setChecked(false);
                        showStatus(null);
                        for (int o = 0; o < presetContainer.getChildCount(); o++) {
                            presetContainer.getChildAt(o).setEnabled(true);
                        }
                    }
                }, 600);
            }
        };
        View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextView view = (TextView) v;
                final int position = Integer.parseInt(view.getText().toString());
                // A long press asks for confirmation before storing the camera's current position
                // under this preset number. A ParserConfigurationException from setPreset is only
                // printed.
                new AlertDialog.Builder(getActivity()).setMessage(String.format(getString(StringIds.sure_to_set_preset_pos_x), position))
                        .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if(channel!=null && target!=null) {
                                        ChannelCommands.setPreset(channel, target.getOid(), target.getIndex(), position);
                                    }
                                } catch (ParserConfigurationException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(StringIds.cancel, null)
                        .setTitle(StringIds.set_ptz_pos).show();
                // Returning true consumes the long press, so the click listener does not also send
                // a move.
                return true;
            }
        };
        // Every direct child of the preset container gets both listeners, so each child must be a
        // CheckedTextView showing its number.
        for (int o = 0; o < presetContainer.getChildCount(); o++) {
            View presetView = presetContainer.getChildAt(o);
            presetView.setOnClickListener(presetClickListener);
            presetView.setOnLongClickListener(presetLongClickListener);
        }
    }

    /**
     * Closes the pane through the activity's back handling; it does nothing once the fragment is
     * detached.
     */
    protected void dismissPane() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.onBackPressed();
    }

    /**
     * Either value may be null; every command path checks both before sending.
     */
    public void bindChannel(Channel channel, ResourceRef target) {
        this.channel = channel;
        this.target = target;
    }
}
