// Stand-in for com.burgstaller.okhttp.digest.Credentials (okhttp-digest, not served): the user
// name and password that digest authentication answers a challenge with.
package com.burgstaller.okhttp.digest;

public class Credentials {

    private final String userName;
    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
