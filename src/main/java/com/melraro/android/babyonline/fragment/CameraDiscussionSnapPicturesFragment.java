/*
 * Shows a captured picture, whose Uri arrives in the arguments under EXTRA_URI, and lets the user
 * type a comment and then either discard the picture or send it. On send, the image is uploaded to
 * the "/image" path of the URL stored under "key-nodejs-url". A non-empty response is wrapped with
 * the comment into a "#[picture/[...]/...]#" message and passed to the host activity's
 * sendDiscuss. The local file is then deleted and the fragment is popped. Cancel also deletes the
 * file, after the user confirms. The keyboard is shown when the view is created and hidden on
 * destroy.
 */
package com.melraro.android.babyonline.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melraro.android.BabyOnlineLiveVideoActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.UploadHelper;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;

public class CameraDiscussionSnapPicturesFragment extends Fragment implements View.OnClickListener {
    public static final String EXTRA_URI="com.melraro.android.babyonline.fragment.CameraDiscussionSnapPicturesFragment.EXTRA_URI";
    private Uri imageUri;
    private EditText discussInput;

    @Override
    public void onClick(View v) {
        // Tapping the preview passes the tapped view and the same image Uri to
        // ImageGalleryActivity.start.
        ImageGalleryActivity.start(getActivity(), v, imageUri);



    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding this key. Without it imageUri is
        // null and the path check in onViewCreated throws.
        imageUri=getArguments().getParcelable(EXTRA_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_discussion_snap_pictures, container, false);
    }

    @Override
    public void onDestroy() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // discussInput stays null when onViewCreated returned early for an empty path, so the
        // keyboard is only hidden if the comment box was ever looked up.
        if (discussInput != null) {
            imm.hideSoftInputFromWindow(discussInput.getWindowToken(), 0);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.picture_discuss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string
                        .sure_to_cancel_and_the_pic_will_not_be_saved)).setPositiveButton(android.R
                        .string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picture file is removed only after the user confirms; the negative
                        // button just closes the dialog and keeps everything.
                        new File(imageUri.getPath()).delete();
                        getFragmentManager().popBackStack();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
        });

        // With an empty path only the cancel button works: no send handler, keyboard request or
        // preview is set up.
        if(TextUtils.isEmpty(imageUri.getPath())){
            return;
        }


        discussInput= (EditText) view.findViewById(R.id.picture_discuss_text_content);
        view.findViewById(R.id.picture_discuss_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be a BabyOnlineLiveVideoActivity, since
                // sendDiscuss is called on it after the upload.
                final BabyOnlineLiveVideoActivity activity = (BabyOnlineLiveVideoActivity) getActivity();
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString
                        (R.string.uploading_picture), getString(R.string.please_waiting));
                // The URL is read at each click, so a changed preference applies to the next send.
                String uploadUrl = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("key-nodejs-url", null);
                UploadHelper.uploadImage(activity, imageUri, uploadUrl+"/image", null,
                        new UploadHelper.UploadCallback(new Handler()) {
                            @Override
                            public void onUploadResult(String respJson, Throwable exception, int rcode) {
                                // The progress dialog is closed first so it goes away on both
                                // success and failure.
                                progressDialog.dismiss();
                                // Success is judged only by a non-empty response string; the
                                // exception and rcode arguments are not inspected.
                                if (!TextUtils.isEmpty(respJson)) {
                                    // For example, a response "abc.jpg" with the comment "hi"
                                    // gives "#[picture/[abc.jpg]/hi]#".
                                    String fmt="#[picture/[%s]/%s]#";

                                    activity.sendDiscuss(String.format(fmt,respJson,discussInput.getText().toString()));
                                    // The file is deleted only after a successful upload, so on
                                    // failure it stays and the user can press send again.
                                    new File(imageUri.getPath()).delete();
                                    getFragmentManager().popBackStack();
                                }else {
                                    Toast.makeText(activity,R.string.upload_pic_failed,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // Asks for the keyboard for the comment box as soon as the view is set up; SHOW_IMPLICIT
        // marks the request as not explicitly made by the user.
        imm.showSoftInput(discussInput,InputMethodManager.SHOW_IMPLICIT);

        ImageView viewById = (ImageView) view.findViewById(R.id.camera_discussion_image);
        // Glide loads the local Uri center-cropped into the preview, with the request tied to this
        // fragment's lifecycle through with(this).
        DrawableRequestBuilder request = Glide.with(this).load(imageUri);
        request.centerCrop();
        request.into(viewById);

        viewById.setOnClickListener(this);
    }
}
