/*
 * Lists cameras handed in as a JSON string extra, reusing the base camera screen but feeding it a
 * Cursor built over that JSON rather than loading class cameras. onCreate parses the array and
 * renames each "index" key, getLoadingProgress wraps the array as a cursor whose rows are the
 * array's elements and whose columns are COLUMN_NAMES, and onBindItem adds a description line to
 * each row through DescriptionViewHolder.
 */
package com.melraro.android.babyonline;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.CamerasActivity;
import com.melraro.android.kfkt.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishedCamerasActivity extends CamerasActivity {
    /**
     * Column order fixes the cursor's column indexes; each name is also the key looked up in a
     * row's JSON object.
     */
    public static final String[] COLUMN_NAMES = {"my_index", "name", "description", "puid", "idx", "flag", "played_times", "liked_times"
            , "icvs2_epid", "icvs2_id", "icvs2_password", "icvs2_host", "icvs2_port", "icvs2_fix_addr", "enabletimes", "open_class_camera"
            , "enable_record", "commentable", "audible", "callable"};
    /**
     * Filled in onCreate; every cursor method reads it, so it must be set before a cursor is
     * built.
     */
    JSONArray cameras;

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = getLayoutInflater().inflate(R.layout.published_camera_item, parent, false);
        return new DescriptionViewHolder(itemView);
    }

    @Override
    protected Object getLoadingProgress() {
        // Each getter reads the object at the cursor's current position and looks up the column's
        // name, so moving the cursor is what selects the row.
        return new AbstractCursor() {
            @Override
            public int getCount() {
                return cameras.length();
            }

            @Override
            public double getDouble(int column) {
                // optDouble yields NaN for a missing key; the int, long and short getters yield 0
                // and getString an empty string.
                JSONObject jo = cameras.optJSONObject(getPosition());
                return jo.optDouble(getColumnNames()[column]);
            }

            @Override
            public float getFloat(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                return (float) jo.optDouble(getColumnNames()[column]);
            }

            @Override
            public int getInt(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                return jo.optInt(getColumnNames()[column]);
            }

            @Override
            public long getLong(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                return jo.optLong(getColumnNames()[column]);
            }

            @Override
            public short getShort(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                // The value is read as an int and then narrowed, so values outside the short range
                // wrap around.
                return (short) jo.optInt(getColumnNames()[column]);
            }

            @Override
            public String getString(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                return jo.optString(getColumnNames()[column]);
            }

            @Override
            public String[] getColumnNames() {
                return COLUMN_NAMES;
            }

            @Override
            public boolean isNull(int column) {
                JSONObject jo = cameras.optJSONObject(getPosition());
                // True both for a missing key and for an explicit JSON null.
                return jo.isNull(getColumnNames()[column]);
            }
        };
    }

    /** The published cameras are the banner's; the class cameras of the base screen are not loaded over them. */
    @Override
    protected Object loadInBackground(Object[] params) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            cameras = new JSONArray(getIntent().getStringExtra("extra-cameras"));
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject o = cameras.optJSONObject(i);
                // Entries that are not objects are skipped; for objects, {"index":3} becomes
                // {"my_index":3}, and a missing index gives my_index 0, matching the first column
                // name.
                if(o != null) {
                    o.put("my_index", o.optInt("index"));
                    o.remove("index");
                }
            }
        } catch (JSONException e) {
            // On malformed JSON only the stack trace is printed and the activity still starts.
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);
        Cursor cursor = this.cursor;
        DescriptionViewHolder h = (DescriptionViewHolder) holder;
        String description = cursor.getString(cursor.getColumnIndex("description"));
        boolean empty = TextUtils.isEmpty(description);
        // An empty or missing description clears the text, so a recycled holder shows no leftover
        // description.
        h.descriptionView.setText(empty ? null : String.format(getString(R.string.description_s), description));
    }

    class DescriptionViewHolder extends CameraViewHolder {
        public final TextView descriptionView;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.desc);
        }
    }
}
