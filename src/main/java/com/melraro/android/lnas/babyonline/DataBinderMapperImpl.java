/*
 * Maps a layout resource id and its inflated root view to the generated binding class for that
 * layout, for the Android data binding framework. A static table turns each of fourteen layout ids
 * into a local case number, and getDataBinder switches on that number. It then checks that the
 * root view's tag names the same layout before it builds the binding. Unknown layout ids yield
 * null, and the single dependency listed in collectDependencies is the library's base-adapters
 * mapper.
 */
package com.melraro.android.lnas.babyonline;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.melraro.android.lnas.babyonline.databinding.CameraDiscussItemBinding;
import com.melraro.android.lnas.babyonline.databinding.CalendarBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.AvatarNameBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.CropBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.DiscussBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.DiscussItemBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.HomeHeaderBinding;
import com.melraro.android.lnas.babyonline.databinding.FragmentChatHistoryItemBinding;
import com.melraro.android.lnas.babyonline.databinding.HomePagerBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.ListBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.PlayBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.ReplayRenderBinding;
import com.melraro.android.lnas.babyonline.databinding.StatBindingImpl;
import com.melraro.android.lnas.babyonline.databinding.VideoSurfaceBindingBase;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Keys are layout resource ids from the kfkt R class, and values are the case numbers 1 to 14
     * used in getDataBinder; the initial capacity of 14 matches the number of entries put below.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(14);

    static {
        // Each case number must stay unique and match its case in the switch, or a layout would be
        // bound with the wrong binding class.
        layoutIds.put(com.melraro.android.kfkt.R.layout.activity_camera_viewpager, 1);
        layoutIds.put(com.melraro.android.kfkt.R.layout.activity_crop_image, 2);
        layoutIds.put(com.melraro.android.kfkt.R.layout.activity_history_video, 3);
        layoutIds.put(com.melraro.android.kfkt.R.layout.attendance_date_picker, 4);
        layoutIds.put(com.melraro.android.kfkt.R.layout.attendance_item_user_profile, 5);
        layoutIds.put(com.melraro.android.kfkt.R.layout.attendance_stat, 6);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_camera_discuss, 7);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_camera_discuss_item, 8);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_camera_discuss_item_send, 9);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_chat_history_item, 10);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_play, 11);
        layoutIds.put(com.melraro.android.kfkt.R.layout.fragment_play2, 12);
        layoutIds.put(com.melraro.android.kfkt.R.layout.one_day_attendance, 13);
        layoutIds.put(com.melraro.android.kfkt.R.layout.open_class, 14);
    }

    /**
     * Returns a new list holding one other mapper, the base-adapters mapper from the data binding
     * library, so it is listed alongside this one.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Builds the binding for a single root view: known layouts need a matching tag, and an unknown
     * layout id returns null instead of throwing.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so any layout id not put in the static
        // block gives 0 and fails the check below.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // The tag check runs before the switch, so a known layout whose root view has no tag
            // fails with a RuntimeException whatever its case.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts only the tag "layout/<name>_0" for its own layout; any other tag
            // throws an IllegalArgumentException that names the layout and the tag received.
            switch(localizedLayoutId) {
                case  1: {
                    if ("layout/activity_camera_viewpager_0".equals(tag)) {
                        return new HomePagerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_camera_viewpager is invalid. Received: " + tag);
                }
                case  2: {
                    if ("layout/activity_crop_image_0".equals(tag)) {
                        return new CropBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_crop_image is invalid. Received: " + tag);
                }
                case  3: {
                    if ("layout/activity_history_video_0".equals(tag)) {
                        return new PlayBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_history_video is invalid. Received: " + tag);
                }
                case  4: {
                    if ("layout/attendance_date_picker_0".equals(tag)) {
                        return new CalendarBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for attendance_date_picker is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/attendance_item_user_profile_0".equals(tag)) {
                        return new AvatarNameBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for attendance_item_user_profile is invalid. Received: " + tag);
                }
                case  6: {
                    if ("layout/attendance_stat_0".equals(tag)) {
                        return new StatBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for attendance_stat is invalid. Received: " + tag);
                }
                case  7: {
                    if ("layout/fragment_camera_discuss_0".equals(tag)) {
                        return new ListBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_camera_discuss is invalid. Received: " + tag);
                }
                case  8: {
                    if ("layout/fragment_camera_discuss_item_0".equals(tag)) {
                        return new DiscussItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_camera_discuss_item is invalid. Received: " + tag);
                }
                case  9: {
                    if ("layout/fragment_camera_discuss_item_send_0".equals(tag)) {
                        return new CameraDiscussItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_camera_discuss_item_send is invalid. Received: " + tag);
                }
                case  10: {
                    if ("layout/fragment_chat_history_item_0".equals(tag)) {
                        return new FragmentChatHistoryItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_chat_history_item is invalid. Received: " + tag);
                }
                // For example, the fragment_play id maps to 11; a root tagged
                // "layout/fragment_play_0" gets a ReplayRenderBinding, while a root tagged
                // "layout/fragment_play2_0" throws here.
                case  11: {
                    if ("layout/fragment_play_0".equals(tag)) {
                        return new ReplayRenderBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_play is invalid. Received: " + tag);
                }
                case  12: {
                    if ("layout/fragment_play2_0".equals(tag)) {
                        return new VideoSurfaceBindingBase(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_play2 is invalid. Received: " + tag);
                }
                case  13: {
                    if ("layout/one_day_attendance_0".equals(tag)) {
                        return new HomeHeaderBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for one_day_attendance is invalid. Received: " + tag);
                }
                case  14: {
                    if ("layout/open_class_0".equals(tag)) {
                        return new DiscussBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for open_class is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layout ids missing from the table, because every case either returns or
        // throws.
        return null;
    }

    /**
     * Overload for layouts with several root views: it never builds a binding and returns null on
     * every path.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array returns null before the table is consulted.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked, and only for layout ids present in the table.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        // Reached for both unknown and known layout ids once the tag check passes.
        return null;
    }
}
