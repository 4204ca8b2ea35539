package com.melraro.android.babyonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melraro.android.log.DigestUtil;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import g.c_2;
import g.d0;
import g.f0;
import g.h0;

public final class CredentialAuthenticator implements c_2 {

    private final Context context;

    private String email;
    private String password;
    private DigestAuthenticator credentials;

    private final SharedPreferences preferences;

    public CredentialAuthenticator(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        email = preferences.getString("com.Lo.EMAIL", null);
        password = preferences.getString("com.PASSWORD", null);
    }

    @Override
    public d0 b(h0 r, f0 response) {
        DigestAuthenticator credentials = this.credentials;
        return credentials != null
                ? credentials.authenticate(r, response)
                : null;
    }

    public final void setPassword(String password) {
        if (null == password) {
            this.credentials = null;
            this.password = null;
            return;
        }
        byte[] pwd = password.getBytes(f.x.c_2.a);
        // the stored password is the hex form of its MD5 digest
        this.password = DigestUtil.toHexString(DigestUtil.md5(pwd));
        if (null != email) {
            this.credentials = new DigestAuthenticator(new Credentials(email, this.password));
        }
    }

    public final void setEmail(String email) {
        if (null == email) {
            this.credentials = null;
        } else if (null != password) {
            this.credentials = new DigestAuthenticator(new Credentials(email, password));
        }
        this.email = email;
    }
}
