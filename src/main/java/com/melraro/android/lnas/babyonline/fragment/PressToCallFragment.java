/*
 * Shows the status of a press-to-call action from a stream of integer codes supplied by the
 * caller. setStatusSource must be called before the view is created, because onViewCreated
 * subscribes to it at once and receives on the main thread. onDestroyView disposes the
 * subscription. visibleSubject emits true once the view is set up and false when it is torn down.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.kfkt.R;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class PressToCallFragment extends Fragment {
    /**
     * Emits true after the subscription is made in onViewCreated and false in onDestroyView.
     */
    private PublishSubject<Boolean> visibleSubject = PublishSubject.create();
    public PressToCallFragment() {

    }
    private Flowable<Integer> statusSource;

    private Disposable disposable;

    /**
     * serverIdx is stored under the camera_index key and cameraIndex under idx.
     */
    public static PressToCallFragment newInstance(int serverIdx,
                                                  @NonNull String puid, int cameraIndex) {

        Bundle bundle = new Bundle();
        bundle.putInt("camera_index", serverIdx);
        bundle.putString("puid", puid);
        bundle.putInt("idx", cameraIndex);
        PressToCallFragment fragment = new PressToCallFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getString("puid");
        getArguments().getInt("idx");
        getArguments().getInt("camera_index");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.press_to_call_camera_action_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // disposable is null if onViewCreated never ran. Disposing it stops status updates to the
        // old TextView.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        visibleSubject.onNext(false);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getContext().getApplicationContext();

        final TextView statusView = (TextView) view.findViewById(R.id.press_call_camera_status);
        // Values move to the main thread before setText. 0 and 1 select the two status texts, and
        // any other value leaves the text as it is.
        disposable = statusSource.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) {
                        if (value == 0) {
                            statusView.setText("请稍后");
                        } else if (value == 1) {
                            statusView.setText("喊话中");
                        }
                    }
                }, new Consumer<Throwable>() {
                    // An error ends the subscription, so after the toast and the final text no
                    // further status arrives.
                    @Override
                    public void accept(Throwable throwable) {
                        Toast.makeText(PressToCallFragment.this.getContext(), "喊话未能成功", Toast.LENGTH_SHORT).show();
                        statusView.setText("喊话终止");
                    }
                });
        visibleSubject.onNext(true);
    }

    /**
     * Must run before onViewCreated, where the source is read. A later call affects only the next
     * view that is created.
     */
    public void setStatusSource(Flowable<Integer> statusSource) {
        this.statusSource = statusSource;
    }
}
