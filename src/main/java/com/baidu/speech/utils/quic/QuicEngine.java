/*
 * Builds one turbonet engine object by calling its builder reflectively, using defaults from
 * getTurbonetParams, the static preconnect and backup-host strings, and URLs from CommonParam.
 * setCuid, setLibraryPath and setPreConnectHost only take effect if called before init, since init
 * reads their values once while building. After init, getTurbonetEngine hands the object to
 * callers and getDnsResult resolves hosts through it. shutdownEngine releases the object so a
 * later init can rebuild, and setTurbonetEngine can inject an engine instead. getTurbonetUrl
 * rewrites a URL for the QUIC path without touching engine state.
 */
package com.baidu.speech.utils.quic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

/**
 * Singleton that drives the turbonet engine only through reflection. If TurbonetEngine is not on
 * the classpath, turbonetEngineCls stays null and init() ends in its catch with no engine.
 */
public final class QuicEngine {

    private static final String TAG = QuicEngine.class.getSimpleName();
    /**
     * Consulted only by init, and only when CommonParam.REQUEST_URL is empty, to choose the test
     * preconnect prefix.
     */
    public static boolean useTestUrl = false;
    private Context mContext;

    /**
     * Set only after build returns; a failed init leaves it false, so the next init retries.
     */
    private boolean hasInit = false;

    /**
     * Also used by shutdownEngine and getDnsResult to find methods on the held engine; if it is
     * null, those calls throw inside their try and are caught.
     */
    private Class turbonetEngineCls = null;
    private Object turbonetEngineObj = null;

    /**
     * Passed to setAppCuid during init, so setCuid has no effect on an engine that is already
     * built.
     */
    private String mCuid = "";

    /** 引用外部 QuicEngine */
    public static boolean USE_EXTERNAL_ENGINE = false;

    /**
     * Comma-terminated list of url|number entries; serves as the default for addPreconnPrefixes
     * and is rebuilt by setPreConnectHost.
     */
    private static String preConnectUrl = "https://vse.speech.example|2,https://qvse.speech.example|1,";
    private static String preConnectHost = null;
    /**
     * Joined from string pieces with no separators; these four public mutable fields are read
     * whenever init or getTurbonetParams builds the backup-host list.
     */
    public static String TcpVipTB = new StringBuffer("203").append("0")
            .append("113").append("10").toString();
    public static String TcpVipTN = new StringBuffer("203").append("0")
            .append("113").append("20").toString();

    public static String QuicVipTB = new StringBuffer("203").append("0")
            .append("113").append("10").toString();
    public static String QuicVipTN = new StringBuffer("203").append("0")
            .append("113").append("20").toString();
    /**
     * Passed to setLibraryName only when non-empty.
     */
    private String libraryPath = "";


    private static volatile QuicEngine mInstance;

    /**
     * A missing class prints a stack trace and leaves turbonetEngineCls null instead of failing
     * construction.
     */
    private QuicEngine() {
        try {
            turbonetEngineCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static QuicEngine getInstance() {
        if (null == mInstance) {
            synchronized (QuicEngine.class) {
                if (null == mInstance) {
                    mInstance = new QuicEngine();
                }
            }
        }

        return mInstance;
    }

    /**
     * 获取turbonet对象.
     *
     * @return turbonet对象
     */
    public synchronized Object getTurbonetEngine() {
        // Null until init builds an engine or setTurbonetEngine supplies one.
        return turbonetEngineObj;
    }

    public synchronized void shutdownEngine() {
        if (turbonetEngineObj != null) {
            try {
                turbonetEngineCls.getDeclaredMethod("shutdown").invoke(turbonetEngineObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared with the engine, even when shutdown threw, so init can build a new one.
            hasInit = false;
            turbonetEngineObj = null;
        }
    }

    public synchronized void init(Context context) {
        // An engine that is already present, whether built or injected, ends init before the
        // context is checked.
        if (turbonetEngineObj != null) {
            return;
        }

        if (context == null || hasInit) {
            return;
        }

        // The builder receives the application context, not the context the caller passed.
        mContext = context.getApplicationContext();

        try {
            Class<?> builderCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
            Constructor<?> builderConstructor = builderCls
                    .getDeclaredConstructor(Context.class);
            Object builder = builderConstructor.newInstance(mContext);

            boolean enableBaiduDns = true;
            boolean enableQuic = true;
            boolean enablePreconn = true;

            // getTurbonetParams puts every key read below, so the values come from there; the null
            // checks fall back to the same defaults.
            HashMap params = getTurbonetParams();

            enableBaiduDns = params.get("enableBaiduDns") == null ? true
                    : (boolean) params.get("enableBaiduDns");
            enableQuic = params.get("enableQuic") == null ? true : (boolean) params
                    .get("enableQuic");
            enablePreconn = params.get("enablePreconn") == null ? true : (boolean) params
                    .get("enablePreconn");
            String setForcedQuicHints = params.get("setForcedQuicHints") == null
                    ? "qvse.speech.example:443"
                    : (String) params.get("setForcedQuicHints");

            String addPreconnPrefixes = params.get("addPreconnPrefixes") == null
                    ? preConnectUrl
                    : (String) params.get("addPreconnPrefixes");

            // Each builder method is looked up by name and signature. A missing one throws, and
            // the outer catch logs it, leaving no engine and hasInit false.
            builderCls.getDeclaredMethod(
                    "setAppName", String.class).invoke(builder, "vse");
            builderCls.getDeclaredMethod(
                    "setAppVersion", String.class).invoke(builder, "1.0");

            builderCls.getDeclaredMethod(
                    "setAppCuid", String.class).invoke(builder, mCuid);

            builderCls.getDeclaredMethod(
                    "enableBaiduDns", boolean.class).invoke(builder, enableBaiduDns);

            builderCls.getDeclaredMethod(
                    "enableQuic", boolean.class).invoke(builder, enableQuic);

            builderCls.getDeclaredMethod(
                    "setForcedQuicHints",
                    String.class)
                    .invoke(builder, setForcedQuicHints);

            builderCls.getDeclaredMethod(
                    "enablePreconn", boolean.class).invoke(builder, enablePreconn);

            if (!TextUtils.isEmpty(libraryPath)) {
                builderCls.getDeclaredMethod(
                        "setLibraryName",
                        String.class)
                        .invoke(builder, libraryPath);

            }

            if (!TextUtils.isEmpty(CommonParam.REQUEST_URL)) {
                StringBuilder sbUrl = new StringBuilder();
                sbUrl.append("https://").append(CommonParam.REQUEST_URL).append("|2,https://qvse.speech.example|1,");
                LogUtil.d(TAG, "addPreconnPrefixes:" + sbUrl.toString());

                builderCls.getDeclaredMethod(
                        "addPreconnPrefixes",
                        String.class)
                        .invoke(builder, sbUrl.toString());
            } else {
                if (useTestUrl) {
                    builderCls.getDeclaredMethod(
                            "addPreconnPrefixes",
                            String.class)
                            .invoke(builder,
                                    "https://audiotest.speech.example|2,https://qvse.speech.example|1,");
                } else {
                    builderCls.getDeclaredMethod(
                            "addPreconnPrefixes",
                            String.class)
                            .invoke(builder, addPreconnPrefixes);
                }
            }

            // The proxy host is resolved with InetAddress while this lock is held. A URL without
            // an explicit port passes -1 as the port, because URL.getPort returns -1 in that case.
            if (!TextUtils.isEmpty(CommonParam.AGENT_URL)) {
                try {
                    Log.d(TAG, "setHttpProxy begin");
                    URL url = new URL(CommonParam.AGENT_URL);
                    String ip = InetAddress.getByName(url.getHost()).getHostAddress();
                    Log.d(TAG, "proxy ip: " + ip + " port: " + url.getPort());
                    builderCls.getDeclaredMethod(
                            "setProxyForApp", Proxy.Type.class, String.class, int.class)
                            .invoke(builder, Proxy.Type.HTTP, ip, url.getPort());
                    Log.d(TAG, "setHttpProxy end");
                } catch (IOException e) {
                    // A malformed URL or an unresolvable host is caught here, so init goes on to
                    // build the engine without a proxy.
                    e.printStackTrace();
                    Log.e(TAG, "SetAgent fail: agent url not invalid!");
                }

            }

            builderCls.getDeclaredMethod(
                    "applyBaiduConfiguration", String.class).invoke(builder,
                    "{  \"conn\": {    \"preconnect_first_start_delay\": 500,    " +
                            "\"maintain_check_interval\": 7210,  },  " +
                            "\"bdns\": {    \"label\": \"vse\"," +
                            "    \"force_http_dns_to_v2\": true,  },}");


            // Three host entries, each in the form "host|first;second,". The test host reuses the
            // TCP pair, and the string matches the one getTurbonetParams stores under
            // addBdnsBackupHosts.
            StringBuffer bdnsBackupHost = new StringBuffer();
            bdnsBackupHost.append("vse.speech.example").append("|")
                    .append(TcpVipTB).append(";")
                    .append(TcpVipTN).append(",")
                    .append("qvse.speech.example").append("|")
                    .append(QuicVipTB).append(";")
                    .append(QuicVipTN).append(",")
                    .append("audiotest.speech.example").append("|")
                    .append(TcpVipTB).append(";")
                    .append(TcpVipTN).append(",");
            builderCls.getDeclaredMethod(
                    "addBdnsBackupHosts",
                    String.class)
                    .invoke(builder, bdnsBackupHost.toString());
            // The built object is stored before hasInit is set, so an exception from build leaves
            // both unset.
            turbonetEngineObj = builderCls.getDeclaredMethod("build")
                    .invoke(builder);
            LogUtil.d(TAG, "turbonet init successfully");
            hasInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turbonet lib init failed ");

        }
    }

    /**
     * 获取针对Turbonet服务的URL.
     * <p>
     * 如果使用Quic传输，会在host前加上"q"，并在URL最后加上"_qc"，以代表Quic协议。
     * </p>
     */
    public URL getTurbonetUrl(String url, boolean isQuic) throws MalformedURLException {
        URL turbonetUrl = null;
        if (isQuic) {
            URL parsed = new URL(url);
            int host = url.indexOf(parsed.getAuthority()) + parsed.getAuthority().lastIndexOf(parsed.getHost());
            url = url.substring(0, host) + "q" + url.substring(host);
            // The suffix goes at the very end, after any query, so "/x?a=1" becomes "/x?a=1_qc".
            url += "_qc";
            turbonetUrl = new URL(url);
        } else {
            turbonetUrl = new URL(url);
        }
        LogUtil.i(TAG, "getTurbonetUrl url=" + url + " ,isQuic=" + isQuic);
        return turbonetUrl;
    }

    /**
     * 获取默认引擎参数.
     */
    public static HashMap getTurbonetParams() {
        // A new map is built on each call, so its values reflect the current preConnectUrl and
        // backup-address fields; the booleans are boxed, and init casts them back.
        HashMap paramMap = new HashMap();

        paramMap.put("enableBaiduDns", true);
        paramMap.put("enableQuic", true);
        paramMap.put("enablePreconn", true);
        paramMap.put("addPreconnPrefixes", preConnectUrl);
        paramMap.put("setForcedQuicHints", "qvse.speech.example:443");

        StringBuffer bdnsBackupHost = new StringBuffer();
        bdnsBackupHost.append("vse.speech.example").append("|")
                .append(TcpVipTB).append(";")
                .append(TcpVipTN).append(",")
                .append("qvse.speech.example").append("|")
                .append(QuicVipTB).append(";")
                .append(QuicVipTN).append(",")
                .append("audiotest.speech.example").append("|")
                .append(TcpVipTB).append(";")
                .append(TcpVipTN).append(",");
        paramMap.put("addBdnsBackupHosts", bdnsBackupHost.toString());
        return paramMap;
    }

    /**
     * 设置Turbonet Engine.
     */
    public void setTurbonetEngine(Object engine) {
        // Replaces the held engine without touching hasInit; shutdownEngine and getDnsResult then
        // invoke turbonetEngineCls methods on it.
        turbonetEngineObj = engine;
    }

    /**
     * 设置设备Cuid.
     *
     * @param cuid 设备大Cuid
     */
    public void setCuid(String cuid) {
        LogUtil.i(TAG, "cuid = " + cuid);
        mCuid = cuid;
    }

    public static String getPreConnectHost() {
        return preConnectHost;
    }

    /**
     * PerConnect host.
     *
     * @param preConnectHost host
     */
    public static void setPreConnectHost(String preConnectHost) {
        // Only init calls made after this use the new prefix; a null host is appended as the text
        // "null".
        Log.i(TAG, "setPreConnectHost : " + preConnectHost);
        QuicEngine.preConnectHost = preConnectHost;
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append("https://").append(preConnectHost).append("|2,https://qvse.speech.example|1,");
        preConnectUrl = sbUrl.toString();
    }

    /**
     * 通过TurbonetEngine进行DNS解析.
     *
     * @param hostname 域名
     * @return ip地址
     */
    public String getDnsResult(String hostname) {
        String ipaddress = "";
        // getInstance returns this same object, since only getInstance calls the private
        // constructor.
        QuicEngine mQuicEngine = QuicEngine.getInstance();
        if (mQuicEngine.getTurbonetEngine() != null) {
            try {
                LogUtil.d(TAG, "getDnsResult start:" + System.currentTimeMillis());
                // Returns "" when no engine is held or the call throws; a null result from
                // resolveHost is returned as null.
                ipaddress = (String) turbonetEngineCls.getDeclaredMethod("resolveHost", String.class,
                        boolean.class, int.class).invoke(turbonetEngineObj, hostname, false, 500);
                LogUtil.d(TAG, "getDnsResult end:" + System.currentTimeMillis());
                LogUtil.d(TAG, "getDnsResult ipAddress:" + ipaddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ipaddress;
    }


    /**
     * 设置内核库路径.
     */
    public void setLibraryPath(String path) {
        libraryPath = path;
    }


}
