/*
 * Runs a full-screen open-class screen built from two PlayFragment instances, a discussion panel,
 * a draggable player holder, a send button and a text field that posts discussion messages. Launch
 * values arrive through the extras written by createIntent and are read once in onCreate. _toggle
 * slides the discussion panel and the send button, and also the player holder when it sits at the
 * left edge. It runs once after first layout, on every emission from the player view model's
 * subject, and on new messages while the panel is at translation 0. savedPanelX carries the player
 * holder's position from one toggle to the next so the reverse toggle can restore it.
 */
package com.melraro.android;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.DiscussBinding;
import com.melraro.android.lnas.babyonline.fragment.CameraDiscussFragment;
import com.melraro.android.lnas.babyonline.fragment.CameraDiscussViewModel;
import com.melraro.android.lnas.babyonline.fragment.PlayFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

// 直播开放课堂
public class OpenClassActivity extends AppCompatActivity {
    /**
     * Copied from the launch extras in onCreate, defaulting to 0 (puid to null) when an extra is
     * absent; the fragments and discussion view models are built from them.
     */
    private int schoolIndex;
    private String puid;
    private int cameraIndex;
    private int userIndex;

    /**
     * The keys written here must match those read in onCreate exactly; the user index key uses an
     * underscore while the others use hyphens.
     */
    public static Intent createIntent(Context context, int nSchoolIdx, int cameraIndex, int userIndex, String puid) {
        Intent mainIntent = new Intent(context, OpenClassActivity.class);
        mainIntent.putExtra("extra-school-idx", nSchoolIdx);
        mainIntent.putExtra("extra-camera-index", cameraIndex);
        mainIntent.putExtra("extra_user_index", userIndex);
        mainIntent.putExtra("key-puid", puid);
        return mainIntent;
    }

    private DiscussBinding binding;
    /**
     * Float.MIN_VALUE means the last toggle did not move the player holder aside; any other value
     * is the holder's x before it was pushed off.
     */
    private float savedPanelX = Float.MIN_VALUE;

    /**
     * Exact translation 0 of the discussion holder is the resting state: from 0 it slides
     * everything aside, and from any other value, including mid-animation, it animates back to 0.
     */
    private void _toggle() {
        float to;
        if (binding.discussFragmentHolder.getTranslationX() != 0) {
            binding.discussFragmentHolder.animate().translationX(0);
            binding.sendDiscussButton.animate().translationX(0);

            if (savedPanelX == Float.MIN_VALUE) {
            } else {
                // translationX = savedPanelX - left puts getX() back at savedPanelX, e.g. left 0
                // and saved 12 gives translationX 12.
                binding.playerFragmentHolder.animate().translationX(savedPanelX - binding.playerFragmentHolder.getLeft());
            }

        } else {

            to = binding.discussFragmentHolder.getWidth();
            binding.discussFragmentHolder.animate().translationX(-to);

            // Stops the button 16dp plus its own width short of the panel's travel, e.g. panel
            // 300px, button 48px, density 2 gives 300 - 48 - 32 = 220, so translationX -220.
            to = binding.discussFragmentHolder.getWidth() - binding.sendDiscussButton.getWidth() - getResources().getDisplayMetrics().density * 16;
            binding.sendDiscussButton.animate().translationX(-to);

            // Only a holder within 10dp of the left edge (30px at density 3) is pushed off; one
            // further right stays, and the sentinel is stored so the reverse toggle leaves it
            // alone.
            if (binding.playerFragmentHolder.getX() <= (10 * getResources().getDisplayMetrics().density)) {
                savedPanelX = binding.playerFragmentHolder.getX();
                to = -binding.playerFragmentHolder.getWidth();
                // Subtracting getLeft makes the final getX() equal -width, so the holder ends
                // fully past the left edge whatever its layout position.
                binding.playerFragmentHolder.animate().translationX(to - binding.playerFragmentHolder.getLeft());
            } else {
                savedPanelX = Float.MIN_VALUE;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();

        schoolIndex = intent.getIntExtra("extra-school-idx", 0);
        puid = intent.getStringExtra("key-puid");
        binding = DataBindingUtil.setContentView(this, R.layout.open_class);

        cameraIndex = intent.getIntExtra("extra-camera-index", 0);
        userIndex = intent.getIntExtra("extra_user_index", 0);

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and adding again would duplicate them.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.main_player_fragment_holder, PlayFragment.newInstance(this, schoolIndex, puid, 0, true))
                    .add(R.id._player_fragment_holder, PlayFragment.newInstance(this, schoolIndex, puid, 1, false))
                    .add(R.id.discuss_fragment_holder, CameraDiscussFragment.newInstance(cameraIndex, userIndex))
                    .commit();
        }



        binding.playerFragmentHolder.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Stores the finger's offset from the view's left and top, so each move keeps
                    // the same grab point.
                    downX = motionEvent.getRawX() - view.getX();
                    downY = motionEvent.getRawY() - view.getY();

                    float x = motionEvent.getX();
                    float y = motionEvent.getY();

                    Log.i("OpenClassActivity", String.format("x:%.02f,y:%.02f   downX:%.02f,downY:%.02f", x, y, downX, downY));
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float rX = motionEvent.getRawX();
                    float x = motionEvent.getX();
                    float rY = motionEvent.getRawY();
                    float y = motionEvent.getY();
                    ViewGroup parent = (ViewGroup) view.getParent();
                    Log.i("OpenClassActivity", String.format("vx:%.02f,vy:%.02f   rx:%.02f,ry:%.02f    x:%.02f,y:%.02f", view.getX(), view.getY(), rX, rY, x, y));

                    // Each axis moves only when the new position lies within 0..parentSize -
                    // viewSize (e.g. 0..720 for parent 1080 and view 360); an out-of-range move
                    // leaves that axis where it was instead of clamping to the edge.
                    if ((rX - downX) >= 0 && (rX - downX) <= (parent.getWidth() - view.getWidth())) {
                        view.setX(rX - downX);
                    }
                    if ((rY - downY) >= 0 && (rY - downY) <= (parent.getHeight() - view.getHeight())) {
                        view.setY(rY - downY);
                    }

                }
                // Consuming every event, ACTION_UP included, means the holder's own touch handling
                // never runs.
                return true;
            }
        });

        binding.sendDiscussButton.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    downX = motionEvent.getRawX() - view.getX();
                    downY = motionEvent.getRawY() - view.getY();

                    float x = motionEvent.getX();
                    float y = motionEvent.getY();

                    Log.i("OpenClassActivity", String.format("x:%.02f,y:%.02f   downX:%.02f,downY:%.02f", x, y, downX, downY));
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // only a long press drags the button, and only vertically
                    if (motionEvent.getEventTime() - motionEvent.getDownTime() >= 500) {
                        float rX = motionEvent.getRawX();
                        float x = motionEvent.getX();
                        float rY = motionEvent.getRawY();
                        float y = motionEvent.getY();
                        ViewGroup parent = (ViewGroup) view.getParent();
                        Log.i("OpenClassActivity", String.format("vx:%.02f,vy:%.02f   rx:%.02f,ry:%.02f    x:%.02f,y:%.02f", view.getX(), view.getY(), rX, rY, x, y));

                        if ((rY - downY) >= 0 && (rY - downY) <= (parent.getHeight() - view.getHeight())) {
                            view.setY(rY - downY);
                        }
                        return true;
                    }
                }
                // Returning false for down, early moves and up leaves them to the button's own
                // handling, so a normal tap still works.
                return false;
            }
        });

        // Each emission toggles the panel whatever integer it carries; the subscription lives
        // until ON_DESTROY disposes it.
        Disposable subscription = ViewModelProviders.of(this).
                get(PlayFragment.PlayFragmentViewModel.class).
                getSubject()
                .subscribe(integer -> {
                    _toggle();
                });

        // Posted so it runs after layout, when getWidth() returns real sizes; translation is 0
        // then, so the first toggle slides the panel aside.
        binding.discussFragmentHolder.post(() -> _toggle());

        getLifecycle().addObserver(new LifecycleObserver() {

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void destroy() {
                subscription.dispose();
            }

        });

        CameraDiscussViewModel model = CameraDiscussViewModel.create(this, cameraIndex, userIndex);
        model.getMessages()
                .observe(this, cameraDiscussItems -> {
                    // A new message only triggers a toggle when the panel is at translation 0.
                    if (binding.discussFragmentHolder.getTranslationX() == 0) {
                        _toggle();
                    }
                });

        model.getCloseEvents()
                .observe(this, closed -> {
                    if (closed) {
                        // Not cancelable, so the dialog can only be left with OK, which finishes
                        // the activity.
                        new AlertDialog.Builder(this)
                                .setMessage("开放课堂已结束.")
                                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish())
                                .setCancelable(false)
                                .show();
                    }
                });
    }

    /**
     * Shows the text field, then on a later message-loop pass focuses it and forces the soft
     * keyboard, which lets the visibility change apply before focus is requested. Each call
     * installs a fresh editor action listener, replacing the previous one.
     */
    public void onOpenEdit(View view) {
        binding.discussionEditText.setVisibility(View.VISIBLE);
        binding.discussionEditText.post(() -> {
            Log.i("OpenClassActivity", "requestFocus:" + binding.discussionEditText.requestFocus());
            Log.i("OpenClassActivity", "showSoftInput:" + ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(binding.discussionEditText, InputMethodManager.SHOW_FORCED, new ResultReceiver(new Handler()) {
            }));

            binding.discussionEditText.setOnEditorActionListener((textView, keyCode, keyEvent) -> {
                // keyCode holds the editor action id: 0 with a key-down event comes from an Enter
                // key, and IME_ACTION_DONE from the keyboard's done action.
                if ((keyCode == 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || keyCode == EditorInfo.IME_ACTION_DONE) {
                    CameraDiscussViewModel model = CameraDiscussViewModel.create(this, cameraIndex, userIndex);

                    Editable editable = binding.discussionEditText.getText();
                    // Empty input sends nothing and only hides the field.
                    if (TextUtils.isEmpty(editable)) {
                        //hide
                        binding.discussionEditText.setVisibility(View.GONE);
                        return false;
                    }
                    // The result is observed on AndroidSchedulers.mainThread(), so the view updates
                    // run on the main thread. The text is cleared only after the send succeeds.
                    model.sendDiscussion(String.valueOf(editable))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(sendDiscussItem -> {
                                //hide
                                binding.discussionEditText.setText(null);
                                binding.discussionEditText.setVisibility(View.GONE);
                            }, throwable -> Log.e("OpenClassActivity", "sendDiscussion failed", throwable));
                }

                // Returning false in every path lets the default editor action handling run as
                // well.
                return false;
            });
        });
    }
}
