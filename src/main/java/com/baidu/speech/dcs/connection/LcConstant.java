/*
 * Shared constants for the connection layer: message type codes, server endpoints, timing values,
 * broadcast and key names, and connection status codes.
 */
package com.baidu.speech.dcs.connection;

public class LcConstant {

    /**
     * Request codes are in the 0x1X range and response codes in the 0xAX range, so the two sets
     * never overlap.
     */
    public static final int  MESSAGE_REQUEST_ACTIVE = 0x10;
    public static final int  MESSAGE_REQUEST_CONTROL = 0x11;
    public static final int  MESSAGE_REQUEST_DATA  = 0x12;

    public static final int  MESSAGE_RESPONSE_ACTIVE = 0xA0;
    public static final int  MESSAGE_RESPONSE_CONTROL = 0xA1;
    public static final int  MESSAGE_RESPONSE_DATA  = 0xA2;
    //data推送
    public static final int MESSAGE_RESPONSE_PUSH_DATA = 0xA3;


    //服务器端
    public static final String NAME_SERVER="服务器";
    //客户端
    public static final String NAME_CLIENT="客户端";



    //服务器地址
    public static final String SERVER_HOST_QA="203.0.113.10";
    public static final String SERVER_HOST="audiolc.speechvendor.example";

    //服务器端口
    public static final int  SERVER_PORT_QA=80;
    /**
     * Util.getDcsLCPort returns this value when its reflective lookup fails.
     */
    public static final int  SERVER_PORT=443;

    //用户id
    public static final int LC_PID = 771;
    //用户key
    public static final String LC_KEY = "YOUR_LC_KEY";

    //数据读取超时时间
    public static final int SOCKET_READ_TIMEOUT = 8;
    public static final int SOCKET_ACTIVE_TIME = 30;
    public static final int SOCKET_READ_INTERNAL_TIME = 30;
    public static final int SOCKET_DIED_TIME = 38000;
    //连接断开通知间隔，单位：秒
    public static final int DISCONN_NOTIFY_INTERNAL_TIME = 1;

    public static final String ACTION_SOCKET_MESSSAGE = "com.baidu.speech.dcs.connection1.socketmessage";
    public static final String ACTION_SOCKET_STATUS = "action_socket_status";


    public static final String LC_DATA="lc.data";
    public static final String LC_CONTROL_STATUS="lc.connect.status";
    public static final String LC_CONTROL_ERROR="lc.error";

    /**
     * All status codes are distinct, so one int can carry any of them; the socket-level and error
     * codes are negative, while the business-level and transition codes are zero or positive.
     */
    public static final int STATUS_SOCKET_CONNECT=-1;
    //未连接
    public static final int STATUS_SOCKET_DISCONNECT=-2;
    public static final int STATUS_BUSSINESS_CONNECT=1;
    public static final int STATUS_BUSSINESS_DISCONNECT=0;
    public static final int STATUS_CONNECTTING=2;
    public static final int STATUS_DISCONNECTTING=3;
    //error
    public static final int STATUS_ERROR=-3;

}
