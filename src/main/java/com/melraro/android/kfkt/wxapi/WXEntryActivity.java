/*
 * Empty subclass: reuses the inherited activity unchanged under this package's path.
 */
package com.melraro.android.kfkt.wxapi;

public class WXEntryActivity extends com.melraro.android.lnas.babyonline.wechat.WXEntryActivity {
}
