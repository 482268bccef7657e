/*
 * Subclasses WechatResponseActivity without adding anything, so all of its behaviour comes from
 * that class.
 */
package io.sytarex.words.wxapi;

import ee.forgr.plugin.capacitor_wechat.WechatResponseActivity;

public class WXPayEntryActivity extends WechatResponseActivity {
}
