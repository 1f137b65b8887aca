package com.baidu.duer.dcs.http;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;

/**
 * Keeps the network settings of the client. The network library it would build an engine with is
 * not present, so it has no engine and requests go through the speech side's own HTTP maker.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    private static HttpManager instance;
    private HashMap networkConfig;
    private String userAgent;
    private String appInfo;
    private String h2Hosts;
    private String backupHosts;
    private boolean enablePreconn;
    private boolean enableBdBus;

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public void setNetworkConfig(HashMap config) {
        this.networkConfig = config;
    }

    public void init(String userAgent, String appInfo, String h2Hosts, boolean enablePreconn, boolean enableBdBus,
                     String backupHosts) {
        this.userAgent = userAgent;
        this.appInfo = appInfo;
        this.h2Hosts = h2Hosts;
        this.enablePreconn = enablePreconn;
        this.enableBdBus = enableBdBus;
        this.backupHosts = backupHosts;
        LogUtil.dc(TAG, "init userAgent=" + userAgent + " appInfo=" + appInfo + " h2Hosts=" + h2Hosts
                + " preconn=" + enablePreconn + " bdBus=" + enableBdBus + " config=" + networkConfig);
    }

    public Object getTurbonetEngine() {
        return null;
    }

    public void release() {
        networkConfig = null;
        LogUtil.dc(TAG, "release");
    }
}
