package com.melraro.android.babyonline.record;

/**
 * One "record_fragment" push from the socket: the group, the person and the baby it concerns.
 */
public class RecordItem {
    public final int gid;
    public final int pid;
    public final int babyIndex;

    public RecordItem(int gid, int pid, int babyIndex) {
        this.gid = gid;
        this.pid = pid;
        this.babyIndex = babyIndex;
    }
}
