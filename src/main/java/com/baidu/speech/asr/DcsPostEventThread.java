/*
 * Serializes queued event posts through a single background loop that polls every 100 ms. It sends
 * the head of the public mDCSEvents list through SpeechEventManager only while no post is in
 * flight, and in stream mode reads the body from an InputStream registered under the event's
 * message id. mDcsEventsListener receives the core's "dcs.partial" callbacks and forwards partial
 * results to the matching event's listener. On an end or an error it calls postEventCallBack,
 * which removes finished events and sets sendEventStatus to POSTFINISH so the loop can send the
 * next one. Queue and stream-map access in this file holds the mDCSEvents monitor.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DcsPostEventThread implements Runnable{

    private final static String TAG = "DcsPostEventThread";
    public static DcsPostEventThread mThread;
    public static  ArrayList<DCSEvents> mDCSEvents = new ArrayList<>();
    public static Map<String,InputStream> mDcsInputStream = new HashMap<>();
    public static boolean isExit;
    /**
     * Post states: START and POSTFINISH both let the loop send the head event. POSTING blocks
     * sending until a callback or the watchdog changes the state.
     */
    private static int EVENT_STATUS_START=0;
    private static int EVENT_STATUS_POSTING=1;
    public static int EVENT_STATUS_POSTFINISH=2;
    public static int sendEventStatus=EVENT_STATUS_START;
    /**
     * Time of the last send, used by the watchdog in run.
     */
    private long lastSendMsgTime=0l;
    /**
     * When true, each event's body is read from its registered InputStream and sent as data
     * commands after the start. When false, the event's own data goes inline with the start.
     */
    public static boolean isStream = false;
    private static ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

    public static class DCSEvents{
        private String messageId;
        private HashMap paramsMap;
        private byte[] data;
        private EventListener listener;
        /**
         * Copies the data array so later changes by the caller don't affect the queued payload.
         * The params map and the listener are kept by reference.
         */
        public void setParam(String messageId,HashMap paramsMap,byte[] data,EventListener listener){
            this.messageId=messageId;
            this.paramsMap=paramsMap;
            this.listener=listener;
            if (data != null){
                int dataSize = data.length;
                this.data=new byte[dataSize];
                System.arraycopy(data, 0, this.data, 0, dataSize);
            }else{
                this.data = null;
            }
        }
    }

    /**
     * Clears the exit flag and submits the polling loop to the single-thread executor.
     */
    private DcsPostEventThread(){
        this.isExit=false;
        mThreadExecutor.execute(this);//启动线程
    }

    /**
     * Creates the instance lazily. After reset clears mThread, the next call starts a fresh loop.
     */
    public static DcsPostEventThread getInstance(){
        if (mThread == null){
            mThread = new DcsPostEventThread();
        }
        return mThread;
    }


    @Override
    public void run() {
        // Each pass runs under the queue lock, then sleeps 100 ms outside it so that callbacks can
        // take the lock.
        while (!isExit){
            synchronized (mDCSEvents){
                if (mDCSEvents.size() > 0) {
                    LogUtil.d(TAG, "DcsPostEventThread run， mDCSEvents.size()=" + mDCSEvents.size() + ", sendEventStatus=" +sendEventStatus );
                }
                // Sends only the head event and leaves it queued. postEventCallBack removes it
                // later, when its end or error arrives.
                if (SpeechEventManager.getEventManager() != null && mDCSEvents.size() > 0 && (sendEventStatus != EVENT_STATUS_POSTING)){
                    DCSEvents events = mDCSEvents.get(0);
                    try{
                        // In stream mode the start carries events.data, then the registered stream
                        // is drained and sent as data commands using the same params.
                        if (isStream) {
                            SpeechEventManager.getEventManager().send(UPLOADER_CMD_START, new JSONObject(events.paramsMap).toString(), events.data,0,0);
                            InputStream input = mDcsInputStream.get(events.messageId);
                            if(mDcsInputStream.size() >10){
                                Log.e(TAG, "mDcsInputStream.size:" + mDcsInputStream.size());
                            }
                            if (input != null) {
                                byte[] data = getByteDataByStream(input);
                                if (data != null && data.length != 0) {
                                    // Chunking trace with DCS_EVENT_DATA_LEN 4096 and 10000 bytes:
                                    // writeLen goes 0, 4096, 8192 and the chunks are 4096, 4096
                                    // and 1808 bytes. The last chunk goes in a new buffer sized to
                                    // fit, and writeLen 12288 then ends the loop.
                                    byte[] buffer = new byte[SpeechConstant.DCS_EVENT_DATA_LEN];
                                    int writeLen = 0;

                                    while (writeLen < data.length) {
                                        int needWriteLen = data.length - writeLen;
                                        int copyLen = (needWriteLen >= SpeechConstant.DCS_EVENT_DATA_LEN) ? SpeechConstant.DCS_EVENT_DATA_LEN : needWriteLen;
                                        if (needWriteLen >= SpeechConstant.DCS_EVENT_DATA_LEN) {
                                            System.arraycopy(data, writeLen, buffer, 0, SpeechConstant.DCS_EVENT_DATA_LEN);
                                        } else {
                                            buffer = new byte[copyLen];
                                            System.arraycopy(data, writeLen, buffer, 0, needWriteLen);
                                        }
                                        LogUtil.d(TAG, "third data len" + copyLen);
                                        writeLen += SpeechConstant.DCS_EVENT_DATA_LEN;
                                    if (SpeechEventManager.getEventManager() != null) {
                                        SpeechEventManager.getEventManager().send(UPLOADER_CMD_DATA, new JSONObject(events.paramsMap).toString(), buffer,0,0);
                                    }
                                    }
                                } else  {
                                    // An empty stream still sends one data command with no
                                    // payload.
                                    if (SpeechEventManager.getEventManager() != null) {
                                        Log.e(TAG, "post event no data");
                                        SpeechEventManager.getEventManager().send(UPLOADER_CMD_DATA, new JSONObject(events.paramsMap).toString(),null,0,0);
                                    }
                                }
                                // The stream entry is dropped once it is drained;
                                // getByteDataByStream has already closed it.
                                mDcsInputStream.remove(events.messageId);
                                LogUtil.d(TAG, "mDcsInputStream.size:" + mDcsInputStream.size());
                            }else{
                                // When no stream is registered for this id, one empty data command
                                // is also sent.
                                SpeechEventManager.getEventManager().send(UPLOADER_CMD_DATA, new JSONObject(events.paramsMap).toString(),null,0,0);
                            }
                        } else {
                            // Without streaming, the start command alone carries the event's data.
                            SpeechEventManager.getEventManager().send(UPLOADER_CMD_START, new JSONObject(events.paramsMap).toString(), events.data,0,0);

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The status becomes POSTING even when sending threw, so the loop then waits
                    // for a callback or the watchdog.
                    sendEventStatus=EVENT_STATUS_POSTING;
                    lastSendMsgTime = System.currentTimeMillis();
                }
                // Watchdog: after more than 60 s without a send, with at least 20 events queued,
                // the status returns to START so the head event is sent again. For example, 25
                // queued events and 61 s elapsed trigger it; 19 queued events never do.
                if (System.currentTimeMillis() - lastSendMsgTime > 60 * 1000 && mDCSEvents.size() >= 20){
                    sendEventStatus=EVENT_STATUS_START;
                    LogUtil.d(TAG, "DcsPostEventThread run2， mDCSEvents.size()=" + mDCSEvents.size() + ", " + "sendEventStatus="+sendEventStatus);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "thread exit");
    }
    /**
     * Routes core callbacks by message id. errorCode 0 without isEnd is forwarded to the first
     * queued event with that id and leaves the queue unchanged. isEnd true, or any nonzero
     * errorCode, goes to postEventCallBack to retire events. A missing errorCode counts as -1,
     * which is an error.
     */
    public static EventListener mDcsEventsListener = new EventListener() {

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if(name.equals("dcs.partial")){
                JSONObject json = null;
                try {
                    json = new JSONObject(params);
                    int errorCode = json.optInt("errorCode",-1);
                    EventListener listener = null;
                    String messageId =  json.optString("dcsMessageid","");
                    if(errorCode ==0){
                        boolean isEnd = json.optBoolean("isEnd",false);
                        if(isEnd){
                            postEventCallBack(messageId,name,params,data,offset,length);
                        }else{
                            synchronized (mDCSEvents) {
                                if (!TextUtils.isEmpty(messageId)) {
                                    for (int i = 0; i < mDCSEvents.size(); i++) {
                                        DCSEvents myEvents = mDCSEvents.get(i);
                                        listener = myEvents.listener;
                                        LogUtil.d(TAG,"lists.size()=" + mDCSEvents.size());
                                        if (messageId.equals(myEvents.messageId)) {
                                            listener.onEvent(name,params,data,offset,length);
                                            LogUtil.d(TAG,"mDcsEventsListener,lists.size()2=" + mDCSEvents.size());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        int errorDomain = json.optInt("errorDomain");
                        int errorCode1 = json.optInt("errorCode");
                        postEventCallBack(messageId,name,params,data,offset,length,true,errorDomain,errorCode1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * End-of-message path: the same as the full form with no error flag.
     */
    private static void postEventCallBack(String messageId,String name,String params,byte[] data,int offset,int length){
        postEventCallBack(messageId,name,params,data,offset,length,false,0,0);
    }
    /**
     * Unless error domain 100 applies, events are removed from the head until the one matching
     * messageId. That event's listener gets the callback unchanged, while each earlier event gets
     * a synthesized client error -1000 in domain -100. If the id is not queued at all, every event
     * is removed with that error; an empty id removes none. Either way the status becomes
     * POSTFINISH, which allows the next send.
     */
    private static void postEventCallBack(String messageId,String name,String params,byte[] data,int offset,int length,boolean isError,int errorDomain,int errorCode){
        synchronized (mDCSEvents) {
            // Error domain 100 fails every queued event. Each listener gets the error, then the
            // queue is cleared and all streams are closed and cleared.
            if(isError && errorDomain == 100){
                for(int i=0;i<mDCSEvents.size();i++){
                    DCSEvents myEvents = mDCSEvents.get(i);
                    EventListener listener = myEvents.listener;
                    listener.onEvent(name,params,null,0,0);
                }
                closeInputStreams();

                sendEventStatus=EVENT_STATUS_POSTFINISH;
                mDCSEvents.clear();
                mDcsInputStream.clear();
                return;
            }
            if (!TextUtils.isEmpty(messageId)) {
                DCSEvents myEvents ;
                for (int i = 0; i < mDCSEvents.size(); i++) {
                    myEvents = new DCSEvents();
                    myEvents.setParam(mDCSEvents.get(i).messageId,mDCSEvents.get(i).paramsMap,mDCSEvents.get(i).data ,mDCSEvents.get(i).listener);
                    EventListener listener = myEvents.listener;
                    // The next event moves into index i, so i steps back with the removal.
                    mDCSEvents.remove(i--);
                    mDcsInputStream.remove(messageId);
                    if (messageId.equals(myEvents.messageId)) {
                        listener.onEvent(name, params, data, offset, length);
                        LogUtil.d(TAG,"postEventCallBack, lists.size()2=" + mDCSEvents.size());
                        break;
                    } else {
                        params = "{\"errorCode\":-1000,\"errorDesc\":\"Client error: -1000\",\"dcsMessageid\":\""+ myEvents.messageId +"\",\"errorDomain\":-100}";
                        listener.onEvent(name, params, data, offset, length);
                        LogUtil.w(TAG,"客户端异常造成请求堆积");
                    }
                }

            }
            sendEventStatus=EVENT_STATUS_POSTFINISH;
    }
    }
    /**
     * Stops the loop at its next check, closes and clears all streams and events, and drops the
     * instance so that getInstance builds a new one.
     */
    public static void reset(){
        isExit = true;
        synchronized (mDCSEvents) {
            closeInputStreams();
            mDCSEvents.clear();
            mDcsInputStream.clear();
        }
        sendEventStatus=EVENT_STATUS_START;
        mThread = null;
    }
    /**
     * Closes every registered stream; the caller holds mDCSEvents and clears the map.
     */
    private static void closeInputStreams(){
        if (mDcsInputStream.size() > 0) {
            Set<Map.Entry<String, InputStream>> set = mDcsInputStream.entrySet();
            Iterator<Map.Entry<String, InputStream>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, InputStream> entry = it.next();
                InputStream value = entry.getValue();
                if (value != null) {
                    try {
                        value.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Reads the stream to its end in 4 KB reads, then closes it. If an IOException occurs during
     * reading, the bytes read before it are returned.
     */
    private static byte[] getByteDataByStream(InputStream input){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;

        try {
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] audio = null;
        try {
            audio = output.toByteArray();
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return audio;
    }

    /**
     * The same command strings that DcsControl.postEvent checks for start and data.
     */
    private static final String UPLOADER_CMD_START = "eventpost.start";
    private static final String UPLOADER_CMD_DATA = "eventpost.data";



}
