/*
 * OkHttp authenticator that answers digest challenges with the e-mail and the MD5 hex digest of
 * the password, both first read from the default preferences. The setters rebuild or clear the
 * DigestAuthenticator, so it exists only while both values are set.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melraro.android.log.DigestUtil;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class CredentialAuthenticator implements Authenticator {

    private final Context context;

    private String email;
    private String password;
    private DigestAuthenticator credentials;

    private final SharedPreferences preferences;

    public CredentialAuthenticator(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        email = preferences.getString("com.Lo.EMAIL", null);
        // Must run after email is read, because setPassword builds the credentials only when an
        // e-mail is already present.
        setPassword(preferences.getString("com.PASSWORD", null));
    }

    @Override
    public Request authenticate(Route r, Response response) throws IOException {
        // Read once into a local so that a setter clearing the field between the check and the
        // call cannot cause a null dereference. Returning null makes OkHttp stop retrying and
        // return the challenge response.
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
        byte[] pwd = password.getBytes(kotlin.text.Charsets.UTF_8);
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
            // The stored password is already the hex digest, so it is reused without hashing
            // again.
            this.credentials = new DigestAuthenticator(new Credentials(email, password));
        }
        this.email = email;
    }
}
