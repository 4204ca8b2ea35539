package com.melraro.android.babyonline.record;

/**
 * A recorded video fragment that the socket announces: its group (class), its id and the baby.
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
