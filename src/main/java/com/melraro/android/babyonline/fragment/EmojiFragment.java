/*
 * Builds a paged emoji keyboard from the images in the "face/png" asset folder and writes picks
 * into an EditText given through setInputText. onCreateView lists the assets, drops the delete
 * icon, and splits the rest into pages of 23 faces plus a delete cell. The pages are shown in a
 * ViewPager with a circle indicator. Tapping a face inserts at the cursor a "#[name]#" tag drawn
 * as an ImageSpan, replacing any selection. The delete cell removes the selection, a whole
 * 29-character face tag, or one character.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.android.babyonline.FaceImageAdapter;
import com.melraro.android.babyonline.ViewPagerAdapter;
import com.melraro.android.kfkt.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiFragment extends Fragment {

    private ArrayList<String> faceNames;
    /**
     * Each page holds columnCount * rowCount - 1 = 23 faces, because the 24th cell is the delete
     * key.
     */
    private static int columnCount = 6;
    private static int rowCount = 4;
    private EditText inputText;
    private ArrayList<View> faceViews;

    /**
     * Builds page i: a grid of up to 23 face names from faceNames followed by the delete entry,
     * with a tap handler bound to the given activity.
     */
    private View createFacePage(final Activity activity, int i) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.face_gridview, null);
        GridView gridView = (GridView) view.findViewById(R.id.chart_face_gv);

        List<String> list = new ArrayList<>();
        // Page i covers indexes 23*i up to the smaller of 23*(i+1) and the list size. With 50
        // faces the pages are [0,23), [23,46) and [46,50).
        list.addAll(faceNames.subList((columnCount * rowCount - 1) * i, ((i + 1) * (columnCount * rowCount - 1)) >
                faceNames.size() ? faceNames.size() : (columnCount * rowCount - 1) * (i + 1)));
        // the last cell of every page is the delete key
        list.add("emotion_del_normal.png");
        FaceImageAdapter faceImageAdapter = new FaceImageAdapter(list, activity);
        gridView.setAdapter(faceImageAdapter);

        gridView.setNumColumns(columnCount);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                try {

                    LinearLayout linearLayout = (LinearLayout) view;
                    // This assumes each cell is a LinearLayout whose second child is a TextView
                    // holding the asset name. Any exception in this handler, including a null
                    // inputText, is only printed.
                    TextView textView = (TextView) linearLayout.getChildAt(1);
                    String png = textView.getText().toString();
                    if (!png.contains("emotion_del_normal")) {
                        SpannableStringBuilder spannableString = buildFaceSpan(activity, png);
                        insertFaceText(activity, spannableString);
                    } else {
                        deleteBeforeCursor();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        return gridView;
    }

    /**
     * With a plain cursor after position 0, this removes a whole face tag if one ends at the
     * cursor, otherwise one character. With a selection it removes the selected text. A cursor at
     * 0 removes nothing.
     */
    private void deleteBeforeCursor() {
        if (inputText.getText().length() != 0) {
            //获取结束和选择的位置
            int end = Selection.getSelectionEnd(inputText.getText());
            int start = Selection.getSelectionStart(inputText.getText());
            if (end > 0) {
                if (end == start) {
                    if (isFaceTagBefore(end)) {
                        // end - 29 cannot go below 0, because isFaceTagBefore is true only when at
                        // least 29 characters precede end.
                        inputText.getText().delete(end - 29, end);
                    } else {
                        inputText.getText().delete(end - 1, end);
                    }
                } else {
                    inputText.getText().delete(start, end);
                }
            }
        }

    }

    /**
     * The ImageSpan covers the whole "#[name]#" text, so the field shows the picture while
     * getText() still yields the tag. If the asset cannot be opened, the error is printed and the
     * plain tag is returned without an image.
     */
    private static SpannableStringBuilder buildFaceSpan(Activity activity, String png) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        try {
            String text = "#[" + png + "]#";
            spannableString.append(text);
            InputStream inputStream = activity.getAssets().open(png);
            BitmapDrawable bitmapDrawable;
            try {
                bitmapDrawable = new BitmapDrawable(activity.getResources(),
                        BitmapFactory.decodeStream(inputStream));
            } finally {
                inputStream.close();
            }
            // Converts 25dp to pixels, rounded to nearest: at density 3.0 this is 75.5, which
            // becomes 75.
            int pixel = (int) (25 * activity.getResources().getDisplayMetrics().density + 0.5f);
            bitmapDrawable.setBounds(0, 0, pixel, pixel);
            ImageSpan span = new ImageSpan(bitmapDrawable);
            spannableString.setSpan(span, spannableString.length() - text.length(), spannableString
                    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Ceiling division by 23: 50 faces give 2 full pages plus a remainder of 4, so 3 pages. An
     * empty list gives 0 pages.
     */
    private int getPageCount() {
        int count = faceNames.size();
        int surplus = count % (columnCount * rowCount - 1);
        int pageSize = count / (columnCount * rowCount - 1);
        return surplus == 0 ? pageSize : pageSize + 1;
    }

    private void insertFaceText(Activity activity, CharSequence cs) {
        int begin = Selection.getSelectionStart(inputText.getText());
        int end = Selection.getSelectionEnd(inputText.getText());
        if (begin != end) {
            inputText.getText().replace(begin, end, "");
        }
        // The cursor is read again after the selection is removed, so the face lands where the
        // removed text began.
        int end1 = Selection.getSelectionEnd(inputText.getText());

        inputText.getText().insert(end1, cs);
    }

    /**
     * Checks the 29 characters ending at end, e.g. "#[face/png/f_static_012.png]#" (2+9+9+3+4+2 =
     * 29). Shorter text is never treated as a tag.
     */
    private boolean isFaceTagBefore(int end) {
        String beforeCursorText = inputText.getText().toString().substring(0, end);
        if (beforeCursorText.length() >= 29) {
            String text = beforeCursorText.substring(beforeCursorText.length() - 29, beforeCursorText
                    .length());
            Pattern pattern = Pattern.compile("(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)");
            Matcher matcher = pattern.matcher(text);
            return matcher.matches();
        } else {
            return false;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_face_container, container, false);
        faceViews = new ArrayList<>();

        faceNames = new ArrayList<>();
        try {

            // list gives bare file names. An IOException skips building any pages and leaves an
            // empty pager.
            String[] list = getContext().getAssets().list("face/png");
            for (int i = 0; i < list.length; i++) {
                faceNames.add(list[i]);
            }
            // The delete icon is taken out of the face list so it appears only as the fixed last
            // cell of each page.
            faceNames.remove("emotion_del_normal.png");
            int pageCount = getPageCount();
            int i = 0;
            for (; i < pageCount; i++) {
                View createFacePage = createFacePage(getActivity(), i);
                faceViews.add(createFacePage);
            }
            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(faceViews);
            ViewPager viewPage = (ViewPager) view.findViewById(R.id.face_viewpager);
            viewPage.setAdapter(viewPagerAdapter);
            CirclePageIndicator viewById = (CirclePageIndicator) view.findViewById(R.id.home_pager_inicator);
            viewById.setViewPager(viewPage);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Must be called before any cell is tapped; until then taps fail inside the click handler,
     * where the error is only printed.
     */
    public void setInputText(EditText editText) {
        this.inputText = editText;
    }
}
