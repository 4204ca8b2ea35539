package com.melraro.android.babyonline.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.tip.DatabaseTables;
import com.melraro.android.kfkt.R;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * Shows one pending system message per start in a dialog, if one is still marked unread.
 */
public final class MainFragment extends Fragment {
    private java.util.HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lookup runs on a background scheduler and the dialog is built on the main thread; an
        // empty result shows no dialog.
        Disposable disposable = Maybe.fromCallable(BabyInfoLoader.INSTANCE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((new Consumer<DatabaseTables>() {
            @Override
            public final void accept(final DatabaseTables info) {
                final AlertDialog.Builder builder = (new AlertDialog.Builder(MainFragment.this.getActivity())).setTitle((CharSequence)MainFragment.this.getString(R.string.system_msg));
                // Not cancelable, so the message can only be closed by a button.
                AlertDialog.Builder dialogBuilder = builder.setMessage((CharSequence)info.getContent()).setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)null).setCancelable(false);

                // The detail button is added only when a detail URL exists; without it the dialog
                // has just OK.
                if (!TextUtils.isEmpty((CharSequence)info.getDetailUrl())) {
                    String detailLabel = MainFragment.this.getString(R.string.view_detail);
                    dialogBuilder.setNegativeButton((CharSequence)detailLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainFragment.this.getActivity(), WebViewActivity.class);
                            intent.putExtra("extra-web-url", info.getDetailUrl());
                            MainFragment.this.startActivity(intent);
                        }
                    });
                }

                dialogBuilder.show();
            }
        }));
        // The subscription is disposed on the next stop, so a dialog is not shown after the
        // fragment has stopped.
        this.getLifecycle().addObserver(new DisposeOnStop(disposable));
    }


    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }
}
