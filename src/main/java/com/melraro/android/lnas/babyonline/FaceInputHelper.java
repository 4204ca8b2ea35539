/*
 * Builds a paged emoji picker for a chat input and edits the input's text when a cell is clicked.
 * initFacePanelWithExtend fills the static state: the input field, the emoji file names from the
 * face/png assets and the page views. It must run before any click is handled. Each page holds up
 * to 23 emoji plus a delete cell, with an optional extra page at the end. Clicking an emoji
 * inserts its name wrapped as "#[name]#" under an image span, and the delete cell removes either
 * one such 29-character tag or one character. release clears the static state.
 */
package com.melraro.android.lnas.babyonline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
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

public class FaceInputHelper {
    // 表情列
    private static int faceColumns = 6;
    // 表情行
    private static int faceRows = 4;
    // 表情页
    private static List<View> facePages;
    // 输入框 edittext

    private static EditText messageInput;
    // 按表情的顺序以文件名加入到集合中

    private static List<String> faceNames;

    /**
     * 删除图标执行事件 根据选中图标删除对应EditText上的图标
     *
     */
    private static void deleteLastChar() {
        // An empty input returns at once, before any selection offsets are read.
        if (messageInput.getText().length() == 0) {
            return;
        }
        int selectionEnd = Selection.getSelectionEnd(messageInput.getText());
        int selectionStart = Selection.getSelectionStart(messageInput
                .getText());
        // A cursor at offset 0 has nothing before it, so nothing is deleted.
        if (selectionEnd > 0) {
            if (selectionEnd == selectionStart) {
                // With a collapsed cursor, a whole face tag ending at the cursor is removed as one
                // unit of 29 characters, so no half tag is left behind; otherwise one character is
                // removed.
                if (isFaceTagBefore(selectionEnd))
                    messageInput.getText().delete(selectionEnd - 29, selectionEnd);
                else
                    messageInput.getText().delete(selectionEnd - 1, selectionEnd);
            } else {
                // A non-empty selection is deleted as a whole, whatever it contains.
                messageInput.getText().delete(selectionStart, selectionEnd);
            }

        }
    }

    /**
     * 根据表情文件名生成带图片的文本
     */
    private static SpannableStringBuilder createFaceSpan(Activity activity, String text) {
        // The tag text is appended before the asset is opened, so if opening or decoding fails the
        // plain "#[text]#" text is still returned, without an image span.
        SpannableStringBuilder editText = new SpannableStringBuilder();
        try {
            String substring = "#[" + text + "]#";
            editText.append(substring);
            // text is used as a path relative to the assets root.
            InputStream is = activity.getAssets().open(text);
            // 转换成bitmap图片
            Bitmap b;
            try {
                b = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
            Drawable drawable = new BitmapDrawable(activity.getResources(), b);
            // Converts 25 dp to pixels, rounded to the nearest pixel; at density 2.0 this gives
            // (int) 50.5 = 50.
            int size = (int) (25 * activity.getResources().getDisplayMetrics().density + 0.5f);
            drawable.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(drawable);
            // The span covers the whole "#[text]#" run, so the image stands in for the tag while
            // the text keeps the tag characters.
            editText.setSpan(span, editText.length() - substring.length(),
                    editText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editText;

    }

    /**
     * 根据表情数量以及GridView设置的行数和列数计算Pager数量
     */
    private static int countPages(boolean haveImageExtend) {
        // Each page holds faceColumns * faceRows - 1 = 23 emoji, because the last of its 24 cells
        // is the delete icon.
        int total = faceNames.size();
        int remain = total % (faceColumns * faceRows - 1);
        int result = total / (faceColumns * faceRows - 1);
        if (haveImageExtend) {
            // For example, 50 faces give 50 / 23 = 2 remainder 4, so 3 face pages, or 4 with the
            // extra page; 0 faces give 0 pages, or 1 with the extra page.
            return remain == 0 ? result + 1 : result + 2;
        } else {
            return remain == 0 ? result : result + 1;
        }
    }

    /**
     * 初始化表情
     */
    public static void initFacePanel(Activity activity, View root) {
        initFacePanelWithExtend(activity, root, false);
    }

    /**
     * Replaces all static state on each call; haveExtend adds a last page inflated from
     * input_type_extend and shows the image_extend view.
     */
    public static void initFacePanelWithExtend(Activity activity, View root, boolean haveExtend) {
        facePages = new ArrayList<>();

        messageInput = (EditText) root.findViewById(R.id.chat_et_message);

        faceNames = new ArrayList<>();
        String[] emotionNames = new String[0];
        try {
            // If listing fails, emotionNames stays empty and the panel is built with no emoji
            // pages.
            emotionNames = activity.getAssets().list("face/png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < emotionNames.length; i++) {
            faceNames.add(emotionNames[i]);

        }
        // The delete icon is taken out of the emoji list so it is not paged as an emoji;
        // createFacePage adds it back as the last cell of each page.
        faceNames.remove("emotion_del_normal.png");
        // countPages reads faceNames, so the list must be filled and the delete icon removed
        // before this call.
        int pagerCount = countPages(haveExtend);

        // 遍历所有page，扩展页不在其中
        int facePageCount = haveExtend ? pagerCount - 1 : pagerCount;
        for (int pagerNo = 0; pagerNo < facePageCount; pagerNo++) {
            facePages.add(createFacePage(activity, pagerNo));
        }
        // The extra page is added after all emoji pages, so it is always the last pager page.
        if (haveExtend) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View extend = inflater.inflate(R.layout.input_type_extend, null);
            facePages.add(extend);
        }

        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(facePages);
        ViewPager vp_face = (ViewPager) root.findViewById(R.id.face_viewpager);
        vp_face.setAdapter(vpAdapter);
        // 设置圆点指示器
        CirclePageIndicator pageIndicator = (CirclePageIndicator) root.findViewById(R.id.home_pager_inicator);
        pageIndicator.setViewPager(vp_face);

        // image_extend is shown only when the extra page exists.
        View image_extend = root.findViewById(R.id.image_extend);
        if (haveExtend) {
            image_extend.setVisibility(View.VISIBLE);
        } else {
            image_extend.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces any selected text, then inserts at the cursor.
     */
    private static void insertText(Activity activity, CharSequence text) {
        int iCursorStart = Selection.getSelectionStart(messageInput.getText());
        int iCursorEnd = Selection.getSelectionEnd(messageInput.getText());
        if (iCursorStart != iCursorEnd) {
            messageInput.getText().replace(iCursorStart, iCursorEnd, "");
        }
        // After the replace, the selection collapses to where the removed text began, so the
        // insert goes there.
        int iCursor = Selection.getSelectionEnd(messageInput.getText());
        messageInput.getText().insert(iCursor, text);
    }

    /**
     * Checks whether the 29 characters just before selectionEnd form a face tag such as
     * "#[face/png/f_static_001.png]#".
     */
    private static boolean isFaceTagBefore(int selectionEnd) {
        String content = messageInput.getText().toString().substring(0, selectionEnd);
        // Fewer than 29 characters before the cursor cannot hold a tag.
        if (content.length() < 29) {
            return false;
        }
        String tag = content.substring(content.length() - 29, content.length());
        Pattern pattern = Pattern.compile("(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)");
        Matcher matcher = pattern.matcher(tag);
        return matcher.matches();
    }

    /**
     * Detaches the pager adapter and drops the static references; initFacePanel must be called
     * again before the panel is used.
     */
    public static void release(final Activity activity, ViewPager faceViewPager) {
        if (faceViewPager != null) faceViewPager.setAdapter(null);
        messageInput = null;
        faceNames = null;
        facePages = null;
    }

    private static View createFacePage(final Activity activity, int currentPager) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.face_gridview, null);
        // The page's slice runs from 23 * currentPager up to the smaller of the list size and 23 *
        // (currentPager + 1); for example, with 50 faces, page 2 takes indexes 46 to 49.
        GridView gv = (GridView) root.findViewById(R.id.chart_face_gv);
        List<String> emotionNames = new ArrayList<>();
        // 将特定的表情页表情取出
        emotionNames.addAll(faceNames.subList(
                (faceColumns * faceRows - 1) * currentPager,
                faceNames.size() < (faceColumns * faceRows - 1)
                        * (currentPager + 1) ? faceNames.size()
                        : (faceColumns * faceRows - 1) * (currentPager + 1)));
        // 表情页末尾加入删除图标
        emotionNames.add("emotion_del_normal.png");
        // The adapter receives the slice plus the delete icon name at its end.
        FaceImageAdapter adapter = new FaceImageAdapter(emotionNames, activity);
        gv.setAdapter(adapter);
        gv.setNumColumns(faceColumns);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The clicked cell is taken to be a LinearLayout whose second child is a
                    // TextView holding the emoji name; any failure in this handler is caught and
                    // printed.
                    TextView tv = (TextView) ((LinearLayout) view)
                            .getChildAt(1);
                    String str = tv.getText().toString();
                    // The delete cell is recognised by its name, and any other name is inserted as
                    // a face span.
                    if(str.contains("emotion_del_normal"))
                        deleteLastChar();
                    else {
                        SpannableStringBuilder builder = createFaceSpan(activity, str);
                        insertText(activity, builder);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        // The returned page is the grid view itself, not the inflated root that contains it.
        return gv;
    }
}
