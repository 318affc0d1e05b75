package uni.UNIA9D07BC.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

//微信支付回调入口，处理逻辑由DCloud基类提供
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
