/*
 * Proxy host and port, as returned by SdkConfigProvider.httpProxy().
 */
package com.baidu.duer.dcs.util;

public class HttpProxy {
    public String proxyIp;
    public int proxyPort;

    public HttpProxy(String proxyIp, int proxyPort) {
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
    }
}
