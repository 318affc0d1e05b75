package uni.UNIA9D07BC.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

//微信回调入口，处理逻辑由DCloud基类提供
public class WXEntryActivity extends AbsWXCallbackActivity {}
