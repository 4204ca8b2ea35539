/*
 * List adapter that shows one face image per asset file name. Each getView call decodes
 * face/png/<name> from the app assets and labels the row with that same path. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FaceImageAdapter extends BaseAdapter {
    private Context context;
    private List<String> faces;

    public FaceImageAdapter(List<String> faces, Context context) {
        this.faces = faces;
        this.context = context;
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are the asset file names, not bitmaps.
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView image;
        TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout params on the root of face_image are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.face_image, null);
            holder.image = (ImageView) convertView.findViewById(R.id.face_img);
            holder.text = (TextView) convertView.findViewById(R.id.face_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // If the asset cannot be opened, the error is only logged, and a recycled row keeps the
        // image of its previous item.
        try {
            InputStream in = null;
            in = context.getAssets().open("face/png/" + faces.get(position));
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            holder.image.setImageBitmap(bmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.text.setText("face/png/" + faces.get(position));
        return convertView;
    }


}
