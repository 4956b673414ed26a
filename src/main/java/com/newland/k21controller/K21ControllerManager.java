/*
 * Drives a K21 device over a controller link using a framed request and reply protocol, with one
 * shared instance per process. connect() opens the link and starts an OutputReader thread, which
 * reads every reply: single status bytes become the volatile deviceStatus or the holdTransaction
 * flag, and full STX frames become mK21DeviceResponse. Caller threads write a request, set
 * deviceStatus (and for commands mK21DeviceResponse) to null, then spin until the reader fills
 * them in or a deadline passes, so every wait depends on the reader running. The expected order is
 * connect, beginTransactions, sendCmd calls, endTransactions, close, while cancelCmd and close can
 * run from other threads and reach waiting loops through the cancelExecuting, cmdExecuting and
 * cmdBlocking flags.
 */
package com.newland.k21controller;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.newland.k21controller.util.BCDUtil;
import com.newland.k21controller.util.Dump;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton front end to the K21: public methods write requests through mK21Controller and learn
 * the outcome only from fields that the OutputReader thread updates.
 */
public class K21ControllerManager {
    private final static String TAG = K21ControllerManager.class.getSimpleName(); // Tag
    private static final boolean DEBUG = true;

    /**
     * In seconds; bounds the status waits in getK21Status and beginTransactions, and is the
     * default budget of sendCmd.
     */
    private static final long DEFAULT_TIME_OUT = 3; // 默认执行命令的最大时长（秒）

    /**
     * In seconds, so 900; used when the caller's transaction timeout falls outside 1 to 3600
     * seconds.
     */
    private static final int DEFAULT_TRANS_TIME_OUT = 15 * 60;// 交易默认超时时间
    // 通讯报文协议==>
    private static final byte[] STX = {0x02}; // 起始标志STX
    private static final byte[] SIGNED_SYMBOL = {0x2F};// "/"
    private static final byte[] ETX = {0x03}; // 结束标志ETX

    /**
     * A reply frame, as read by OutputReader, is STX, 2-byte length, 2-byte command, separator,
     * 1-byte serial, body (2-byte response code then data), ETX, 1-byte LRC; the length field
     * counts command, separator, serial and body.
     */
    private static final int LEN_STX = STX.length;// 起始标志STX
    private static final int LEN_SERIAL = 1;// 序列号字段长度
    private static final int LEN_SIGNED_SYMBOL = SIGNED_SYMBOL.length;
    private static final int LEN_CMD = 2;// 命令字字段长度
    private static final int LEN_LENGTH = 2;// 长度字段长度
    private static final int LEN_LRC = 1;// LRC长度
    private static final int LEN_RESPCODE = 2;// 应答码字段长度
    private static final int LEN_ETX = ETX.length;// 结束标志ETX

    /**
     * A body starting with this response code marks one part of a multi-part reply, delivered as
     * CONTINUE and followed by more frames.
     */
    private static final byte[] CONTINUE = {0x30, 0x38};// 继续包应答码

    // 缓存状态
    private volatile K21Status deviceStatus = K21Status.DIS_CONNECTED;

    /**
     * Created once by getInstance; deviceStatus above is volatile because the reader thread writes
     * it while callers spin on it.
     */
    private static K21ControllerManager instance = null;
    private K21Controller mK21Controller = null;
    private Context mContext = null;
    /**
     * Non-null only between connect and close; close uses null as the sign that nothing is open.
     */
    private OutputReader outputReader;

    /**
     * mK21DeviceResponse is the hand-off slot: the reader stores a parsed reply there and sendCmd
     * takes it and sets it back to null.
     */
    private boolean mTransactionsTimeout = false;
    private K21DeviceResponse mK21DeviceResponse = null;
    /**
     * Receives timeout() from the reader thread when the device reports that a transaction has
     * timed out.
     */
    private K21TransactionListener mK21TransactionListener = null;



    /**
     * Returns null for a null context; the context given on the first successful call is kept, and
     * contexts passed later are ignored.
     */
    public static synchronized K21ControllerManager getInstance(Context context) {
        if (context == null)
            return null;
        if (instance == null)
            instance = new K21ControllerManager(context);

        return instance;
    }

    private K21ControllerManager(Context context) {
        this.mContext = context;
        // The link is always a K21ControllerLocalSocket; every read and write in this class goes
        // through it.
        mK21Controller = new K21ControllerLocalSocket();

    }


    /**
     * Any other status counts as connected, including null, which is what the waiting loops rely
     * on: while a reply is pending deviceStatus is null and those loops keep running instead of
     * reporting a disconnect.
     */
    public boolean isConnected() {
        if(deviceStatus == K21Status.DIS_CONNECTED ||
                deviceStatus == K21Status.SECURITY_ATTACK ||
                deviceStatus == K21Status.CONNECT_FAILED)
            return false;
        return true;
    }

    /**
     * Synchronized with close and beginTransactions, so a connect cannot overlap a teardown.
     */
    public synchronized void connect() throws ControllerException {
        Log.d(TAG,Log.getStackTraceString(new Throwable()));
        // An existing link in a working state is reused, making repeated calls harmless.
        if (isConnected())
            return;
        // A link still open under a failed status is taken down first, so that one reader runs.
        close();
        try {
            int code = mK21Controller.connect(mContext);
            // The connect code is checked before the reader starts, so on either failure code no
            // OutputReader thread is created and the status stays a disconnected one.
            if (code == K21ControllerCmd.SECURITY_ATTACK) {
                deviceStatus = K21Status.SECURITY_ATTACK;
                throw new ControllerException(deviceStatus,"Device security attack! Need clear security！");
            }
            if (code == K21ControllerCmd.DEVICE_ABNORMALITY) {
                deviceStatus = K21Status.CONNECT_FAILED;
                throw new ControllerException(deviceStatus,"Device connect abnoramlity!Try to reboot device!");
            }
            // Status is set to PREPARED before the reader starts, so isConnected is already true
            // by the time the reader can publish anything.
            deviceStatus = K21Status.PREPARED;
            outputReader = new OutputReader();
            outputReader.setRunning(true);
            outputReader.start();
        } catch (IOException e) {
            e.printStackTrace();
            deviceStatus = K21Status.CONNECT_FAILED;
            throw new ControllerException(deviceStatus,"Device connect abnoramlity!Try to reboot device!");
        }
    }


    /**
     * Tears the link down in a fixed order: stop the reader, cancel any running command, tell the
     * device the socket is closing, drop buffered input, then close the controller.
     */
    public synchronized void close() {
        if (outputReader == null)
            return;

        try {
            Log.d(TAG,"close start");
            // The reader sees running turn false after its current 10 ms read, and its catch
            // leaves the status alone once running is false.
            outputReader.setRunning(false);
            outputReader = null;
            // Runs while the status is still connected, since cancelCmd returns at once when
            // isConnected is false.
            cancelCmd();
            mK21Controller.write(K21ControllerCmd.CMD_APP_SOCKET_CLOSE);
            clearBuffer();
            // The pauses give the device time to take the close command before the link drops, and
            // the reader time to leave its loop.
            SystemClock.sleep(100);
            mK21Controller.close();
            deviceStatus = K21Status.DIS_CONNECTED;
            holdTransaction = false;
            cmdExecuting = false;
            SystemClock.sleep(100);
        } catch (IOException e) {
            e.printStackTrace();
            deviceStatus = K21Status.CONNECT_FAILED;
        }finally {
            // The finally block leaves the status DIS_CONNECTED and both flags false even when the
            // catch above set CONNECT_FAILED, so a later connect starts from a clean state.
            deviceStatus = K21Status.DIS_CONNECTED;
            holdTransaction = false;
            cmdExecuting = false;
            Log.d(TAG,"close end");
        }
    }



    /**
     * 清缓存
     */
    public void clearBuffer(){
        // Does nothing once disconnected; an IOException while clearing is only printed.
        if(!isConnected())
            return;
        try {
            mK21Controller.clearBuffer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * 获取K21状态
     * @return K21状态
     */
    public K21Status getK21Status() {
        // A disconnected status is returned from cache without touching the link.
        if (!isConnected())
            return deviceStatus;
        try {
            // While a command is in flight no status query is written, so a status byte from the
            // query cannot be mistaken for the acknowledgement sendCmd is waiting for.
            if (cmdExecuting||cmdBlocking) {
                return K21Status.CMD_INVOKE;
            }

            Log.d(TAG,"getK21Status");
            // 发送检查状态命令
            deviceStatus = null;
            mK21Controller.write(K21ControllerCmd.CMD_INQUIRE);
            // 等待读线程更新状态
            long startTime = System.currentTimeMillis();
            // This wait does not sleep, so it keeps the calling thread busy for up to
            // DEFAULT_TIME_OUT seconds.
            while (deviceStatus == null) {
                // A K21 that does not answer in time is taken as failed.
                if (System.currentTimeMillis() - startTime >= TimeUnit.SECONDS.toMillis(DEFAULT_TIME_OUT))
                    deviceStatus = K21Status.CONNECT_FAILED;
            }

        } catch (IOException e) {
            e.printStackTrace();
            deviceStatus = K21Status.CONNECT_FAILED;
        }
        return deviceStatus;
    }

    private void reset(){

    }

    /**
     * 启动交易
     * @param listener 通知
     * @throws ControllerException 交易启动异常
     */
    public synchronized void beginTransactions(long timeOut,TimeUnit timeUnit,K21TransactionListener listener) throws ControllerException {
        // Checks run in order: link, running command, then the device's own answer to the start
        // request.
        if (!isConnected()) {
            throw new ControllerException(deviceStatus,"Device is not connected ,pleasy check device status！");
        }
        if(cmdExecuting){
            throw new ControllerException(K21Status.CMD_INVOKE,"K21 is busy!");
        }
        try {
            mK21TransactionListener = listener;
            // Converted to whole seconds, so a timeout under one second becomes 0 and, with
            // anything above 3600, falls back to 900.
            int timeOutInt = (int)timeUnit.toSeconds(timeOut);
            Log.d(TAG,"{timeOut}"+timeOutInt);
            if(timeOutInt < 1||timeOutInt>3600){
                timeOutInt = DEFAULT_TRANS_TIME_OUT;
            }
            Log.d(TAG,"{timeOut}"+timeOutInt);
            // The seconds go high byte first: the default 900 is 0x0384, sent as 0x03 then 0x84.
            byte[] cmd = {K21ControllerCmd.START_TRANS[0],(byte) ((timeOutInt & 0xff00) >> 8),(byte)(timeOutInt & 0xff)};
            // Null means the reply is still outstanding; the loop below ends once the reader
            // thread stores a status, and throws when none comes in time.
            deviceStatus = null;
            mK21Controller.write(cmd);
            long startTime = System.currentTimeMillis();
            while (deviceStatus == null) {
                if (System.currentTimeMillis() - startTime >= TimeUnit.SECONDS.toMillis(DEFAULT_TIME_OUT)) {
                    deviceStatus = K21Status.CONNECT_FAILED;
                    throw new ControllerException(deviceStatus, "Device is not prepared!");
                }
            }
            // A HOLD_TRANSACTION answer passes, but holdTransaction is also checked;
            // START_TRANS_ALREADY makes the reader set that flag, so a transaction the device
            // already holds is refused here.
            if (deviceStatus == K21Status.BUSY || deviceStatus == K21Status.BUSY_IN_TRANSACTION
                    || holdTransaction) {
                throw new ControllerException(deviceStatus, "K21 is busy, try latter！");
            }
            // Set only after a free answer; from here the reader clears it when the device reports
            // the transaction ended or timed out.
            holdTransaction = true;
        } catch (IOException e) {
            Log.d(TAG,"beginTransactions");
            e.printStackTrace();
            deviceStatus = K21Status.CONNECT_FAILED;
            throw new ControllerException(deviceStatus,e.getMessage());
        }
    }



    /**
     * 关闭交易
     */
    public void endTransactions()  throws ControllerException{
        // Not synchronized, and it only writes END_TRANS: holdTransaction is cleared by the reader
        // when END_TRANS_SUCCESS or END_TRANS_ALREADY arrives, not here.
        Log.d(TAG,"endTransactions");
        if (!isConnected()){
            return;
        }
        // Without a held transaction nothing is written, so repeated calls are harmless.
        if(!holdTransaction){
            return;
        }
        try {
            mK21Controller.write(K21ControllerCmd.END_TRANS);
        }catch(Exception e){
            e.printStackTrace();
            deviceStatus = K21Status.CONNECT_FAILED;
            throw new ControllerException(deviceStatus,e.getMessage());
        }
    }

    /**
     * True from the device accepting a command until sendCmd returns; other sendCmd calls wait on
     * it and getK21Status reports CMD_INVOKE while it is set.
     */
    private volatile boolean cmdExecuting = false;
    /**
     * Set by cancelCmd, and cleared by whichever sendCmd loop sees it, or by cancelCmd's finally
     * block.
     */
    private volatile boolean cancelExecuting = false;
    /**
     * True while sendCmd writes a command and waits for the device's acknowledgement byte.
     */
    private volatile boolean cmdBlocking = false;
    /**
     * Not volatile, yet written by both the reader thread and caller threads.
     */
    private boolean holdTransaction = false;

    /**
     * 取消正在执行的命令，可以反复调用
     */
    public void cancelCmd()   {
        // The flag is raised before the cancel command is written, so a sendCmd loop can stop even
        // if the device never answers.
        try {
            Log.d(TAG,Log.getStackTraceString(new Throwable()));
            if (!isConnected())
                return;

            Log.d(TAG,"cancelCmd");

            cancelExecuting = true;
            Log.v(TAG,"! Status=" + deviceStatus + " cancelExecuting=" + cancelExecuting);
            if (cmdExecuting) {
                Log.d(TAG,"cancel... wait sendCmd");
                // A short pause when a command is running, before the cancel bytes go out.
                SystemClock.sleep(10);
            }
            mK21Controller.write(K21ControllerCmd.CMD_CANCEL);
            // Waits for the sendCmd loop to acknowledge by clearing cancelExecuting: 22 rounds of
            // 50 ms, about 1.1 seconds, because cnt is tested before it is increased and runs from
            // 0 to 21.
            if(cmdExecuting || cmdBlocking){
                int cnt = 0;
                do {
                    if (!cancelExecuting)
                        return;
                    SystemClock.sleep(50);
                } while (cnt++ <= 20);
                Log.v(TAG, "! ！ cancelCmd timeout， sta=" + deviceStatus + " cmdExecuting=" + cmdExecuting + " cmdBlocking=" + cmdBlocking);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            Log.v(TAG,"! deviceStatus=" + deviceStatus + " cancelExecuting=" + cancelExecuting);
            // Clearing here stops a cancel that no loop noticed from ending the next command
            // early.
            cancelExecuting = false;
        }
    }

    /**
     * 以默认超时时间发送命令给K21操作
     * @param cmd K21命令
     * @param listener 命令下发回执通知
     * @return K21返回响应数据
     */
    public K21DeviceResponse sendCmd(K21DeviceCommand cmd, K21CmdInvokeNotifyListener listener) {
        // Uses DEFAULT_TIME_OUT, so the whole exchange, including any wait for an earlier command,
        // must finish within 3 seconds.
        return sendCmd(cmd, DEFAULT_TIME_OUT, TimeUnit.SECONDS, listener);
    }

    /**
     * 发送命令给K21操作 <br>
     * 此接口异步通知，不阻塞K21
     * @param cmd K21命令 <br>
     * @param timeout 超时值
     * @param timeUnit 时间单位
     * @param listener 命令下发回执通知 <br>
     * @return K21返回响应数据
     */
    public K21DeviceResponse sendCmd( K21DeviceCommand cmd, long timeout, TimeUnit timeUnit,K21CmdInvokeNotifyListener listener ) {
        // Works in two phases: inside the lock it waits for any earlier command, checks the frame
        // and writes it until the device accepts it; outside the lock it waits for the reply
        // frames; one deadline from startTime covers both.
        Log.d(TAG,"begin sendCmd ~ ~ ~");
        // A timeout that converts to under 1 ms is refused before any write.
        if(cmd ==null || timeUnit==null || timeUnit.toMillis(timeout)<1)
            return new K21DeviceResponse(deviceStatus,CommandInvokeResult.FAILED,  null, new Throwable("Parameter is not currect!"));
        // 检查设备状态
        if (!isConnected()) {
            Log.d(TAG,"sendCmd end, ~~disconnected~~" + listener );
            return new K21DeviceResponse(deviceStatus,CommandInvokeResult.FAILED,  null, new Throwable("Device not connected to service!"));
        }

        long startTime = new Date().getTime();//开始时间
        long excepTimeout  = timeUnit.toMillis(timeout);
        K21DeviceResponse result = null;
        synchronized (this) {
            // About 200 ms at most (20 rounds of 10 ms); after that the loop below waits against
            // the caller's own deadline.
            int times = 20;
            // 先等待其它命令执行完成，最多20次轮询，每次10ms ; 此处还不直接返回cmd_invoke原因是,cancel可能正在执行，给予一定等待时间
            while (cmdExecuting || cancelExecuting) { // 如果上一个命令，没执行完成，这个命令等待
                SystemClock.sleep(10);
                if (--times <= 0)
                    break;
            }

            int cnt = 0;
            while (cmdExecuting) {
                if (!isConnected()) {
                    Log.d(TAG,"sendCmd end, now disconnected!" + listener );
                    result = new K21DeviceResponse(deviceStatus,CommandInvokeResult.USER_CANCEL,  null, new Throwable("K21 disconnected!"));
                    return result;
                }
                
                // Time spent here comes out of the same budget, e.g. with 3 s and 1 s spent
                // waiting only 2 s are left for the device's reply.
                if ( System.currentTimeMillis()-startTime >=  excepTimeout) {
                    Log.d(TAG,"sendCmd end,cmd_invoke_timeout"+startTime+"~"+System.currentTimeMillis());
                    result = new K21DeviceResponse(K21Status.CMD_INVOKE, CommandInvokeResult.FAILED,  null, new Throwable("K21 is busy!"));
                    return result;
                } else {
                    SystemClock.sleep(30);
                    // With 30 ms sleeps this logs roughly once every 900 ms.
                    if (cnt++ % 30 == 0)
                        Log.d(TAG,"cmd_invoke");
                }
            }

            Log.d(TAG,"sendCmd start[" + Dump.getHexDump(cmd.getCommand()) + "]\n" +listener + " [["+this+"]]");

            byte[] content = cmd.getCommand();
            // check cmd: 首字节为STX，倒数第二字节为ETX
            if (content == null || content.length < 2 ||content[0] != STX[0] || content[content.length - 2] != ETX[0]) {
                cmdExecuting = false;
                result = new K21DeviceResponse(deviceStatus,CommandInvokeResult.PACKAGE_ERROR,  null, new Throwable("Data is not currect!"));
                return result;
            }
            // 开始发送命令给K21
            do {
                if (!isConnected()) {
                    Log.d(TAG,"sendCmd end, k21 now disconnected" + listener);
                    result = new K21DeviceResponse(deviceStatus, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 disconnected!"));
                    return result;
                }

                try {
                    cmdBlocking = true;
                    // Both slots are emptied before the write so that only answers to this write
                    // can end the waits that follow.
                    mK21DeviceResponse = null;
                    deviceStatus = null;
                    mK21Controller.write(content);
                    // 循环查询是否收到下发指令的应答，异步自旋，存在阻塞情况，主要是针对设备防护
                    while (deviceStatus == null) {
                        if (!isConnected()) {
                            Log.d(TAG,"sendCmd end,k21 now disconnected!" + listener);
                            result = new K21DeviceResponse(deviceStatus, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 disconnected!"));
                            cmdExecuting = false;
                            cmdBlocking = false;
                            return result;
                        }

                        if (cancelExecuting) { // 执行了取消指令
                            Log.d(TAG,"sendCmd end,k21 now usercancel!" + listener);
                            result = new K21DeviceResponse(K21Status.CMD_INVOKE, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 usercancel!"));
                            cmdExecuting = false;
                            cmdBlocking = false;
                            cancelExecuting = false;
                            return result;
                        }

                        if (System.currentTimeMillis()-startTime >= excepTimeout) {//超时
                            Log.d(TAG,"sendCmd end, k21 response null");
                            result = new K21DeviceResponse(K21Status.CMD_INVOKE, CommandInvokeResult.FAILED, null, new Throwable("Device is not prepared!"));
                            cmdExecuting = false;
                            cmdBlocking = false;
                            return result;
                        }

                        SystemClock.sleep(5);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null status means no answer arrived before the failure, so CMD_INVOKE is
                    // reported instead.
                    result = new K21DeviceResponse(deviceStatus==null?K21Status.CMD_INVOKE:deviceStatus, CommandInvokeResult.FAILED, null, e);
                    cmdExecuting = false;
                    cmdBlocking = false;
                    return result;
                }
                // Only the two busy answers lead to a retry; any other status is taken as
                // acceptance.
                if (deviceStatus != K21Status.BUSY&&deviceStatus != K21Status.BUSY_IN_TRANSACTION) {// 设备已接收命令
                    cmdBlocking = false;
                    break;
                } else {
                    Log.v(TAG,"deviceStatus=" + deviceStatus + " cancelExecuting=" + cancelExecuting);
                    if (cancelExecuting) { // 执行了取消指令
                        Log.d(TAG,"sendCmd end,k21 now usercancel!" + listener);
                        result = new K21DeviceResponse(K21Status.CMD_INVOKE, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 usercancel!"));
                        cmdExecuting = false;
                        cmdBlocking = false;
                        cancelExecuting = false;
                        return result;
                    }
                    if ( System.currentTimeMillis() - startTime >=  excepTimeout) {//超时
                        Log.d(TAG,"sendCmd end, k21 now busy" + listener);
                        result = new K21DeviceResponse(deviceStatus, CommandInvokeResult.FAILED, null, new Throwable("Device is not prepared!"));
                        cmdExecuting = false;
                        cmdBlocking = false;
                        return result;
                    }
                    // The same command is written again every 30 ms until it is accepted,
                    // cancelled or the deadline passes.
                    SystemClock.sleep(30);
                    if (cnt++ % 30 == 0)
                        Log.d(TAG,"cmd_busy");
                }
            }while(true);
            cmdBlocking = false;
            // Set while still holding the lock, so the next sendCmd waiting at the top sees the
            // command as running.
            cmdExecuting = true;
        }// end synchronized

        Log.v(TAG,"sendCmd 1 cmdExecuting=" + cmdExecuting);

        // Runs outside the lock so that cancelCmd and status calls are not held up while the
        // device works.
        do {
            if (!isConnected()) {
                Log.d(TAG, "sendCmd end,k21 now disconnected!" + listener);
                result = new K21DeviceResponse(deviceStatus, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 disconnected!"));
                cmdExecuting = false;
                return result;
            }

            if (cancelExecuting) { // 执行了取消指令
                Log.d(TAG, "sendCmd end,k21 now usercancel!" + listener);
                result = new K21DeviceResponse(deviceStatus, CommandInvokeResult.USER_CANCEL, null, new Throwable("K21 usercancel!"));
                cmdExecuting = false;
                cancelExecuting = false;
                return result;
            }

            if (mK21DeviceResponse != null) {
                result = mK21DeviceResponse;
                // A CONTINUE part goes to the listener and the wait goes on; the deadline is not
                // reset per part, so all parts must arrive within the original budget.
                if (result.getInvokeResult() == CommandInvokeResult.CONTINUE) {
                    if (listener != null) {
                        listener.notify(result);
                    }
                    Log.d(TAG, "continue " + result.getResponse().length + " : " + Dump.getHexDump(result.getResponse()));
                    mK21DeviceResponse = null;
                    result = null;
                } else {
                    // Any other result, including PACKAGE_ERROR or USER_CANCEL from the reader,
                    // ends the wait and is returned as is.
                    mK21DeviceResponse = null;
                    break;
                }
            } else {
                SystemClock.sleep(2);
            }
        } while ((System.currentTimeMillis()-startTime)<excepTimeout);

        if (result != null)
            Log.d(TAG,"sendCmd end, k21 state: " + result.getState().name() + ";[" + (result.getResponse() == null ? null : Dump.getHexDump(result.getResponse())) + "]\n" + listener + " [["+this+"]]");

        // With no final reply the device is told to cancel, and the short pause lets a late reply
        // arrive before the slot is cleared, so it is not handed to the next command.
        if (result == null) {
            Log.d(TAG,"sendCmd end,response is null");
            result = new K21DeviceResponse(K21Status.PREPARED, CommandInvokeResult.FAILED, null, new Throwable("Time out!"));
            cancelCmd();
            SystemClock.sleep(30);
            mK21DeviceResponse = null;
        }
        // Cleared on every path that returns from this phase, so the next caller is not kept
        // waiting.
        cmdExecuting = false;
        return result;
    }

    /**
     * Background thread that decodes every reply from the link: single bytes set status fields,
     * STX frames are parsed into responses.
     */
    private class OutputReader extends Thread {
        private volatile boolean running = false;
        private K21DeviceResponse response;
        /**
         * Each read waits at most 10 ms, so a change to running is seen within about one read.
         */
        private int timeout = 10;
        private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        public void run() {
            // Status bytes and frame parsing share one loop; a stray byte is skipped rather than
            // treated as an error.
            super.run();
            try {
                while (running) {
                    try {
                    Log.d(TAG,"in while.............");
                    // 1、读取应答首字节，以区分应答码之外的命令
                    byte[] stxbuf = new byte[STX.length];
                    // Bytes that match nothing are skipped. Read failures other than a broken
                    // link, including 10 ms timeouts, are swallowed, so the scan continues until a
                    // known byte arrives or running turns false.
                    while(running
                            && !Arrays.equals(stxbuf, STX)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.START_TRANS_SUCCESS)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.START_TRANS_ALREADY)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.END_TRANS_SUCCESS)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.END_TRANS_ALREADY)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.K21_TRANS_BUSY)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.TRANS_TIMEOUT_FAIL)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.K21_BUSY)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.CMD_CANCEL_SUCCESS)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.K21_NORMAL)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.K21_ABNORMAL)
                            && !Arrays.equals(stxbuf, K21ControllerCmd.K21_SAFE_TIGGER))
                    {
                        try{
                            mK21Controller.read(stxbuf, this.timeout,this.timeUnit);
                            Log.d(TAG,"stx [ " + Dump.getHexDump(stxbuf) + "]" );
                        }catch(IOException e){
                            throw e;
                        }catch(Exception e){}
                    }
                    if (!running) break; // stopped by close(): the last byte is not judged
                    Log.d(TAG,"reaach stx [ " + Dump.getHexDump(stxbuf) + "]" );
                    // Each status byte updates only the fields shown in its branch; END_TRANS and
                    // TRANS_TIMEOUT change holdTransaction but leave deviceStatus as it is.
                    if (Arrays.equals(stxbuf, K21ControllerCmd.START_TRANS_SUCCESS)) {// 开启交易成功
                        deviceStatus = K21Status.HOLD_TRANSACTION;
                    } else if(Arrays.equals(stxbuf, K21ControllerCmd.START_TRANS_ALREADY)){//设备已在交易状态
                        holdTransaction = true;
                        deviceStatus = K21Status.HOLD_TRANSACTION;
                    }else if (Arrays.equals(stxbuf, K21ControllerCmd.END_TRANS_SUCCESS)){// 结束交易成功
                        holdTransaction = false;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.END_TRANS_ALREADY)){//设备不在交易状态
                        holdTransaction = false;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.K21_TRANS_BUSY) ){// 设备正忙
                        deviceStatus = K21Status.BUSY_IN_TRANSACTION;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.TRANS_TIMEOUT_FAIL)) {// 交易超时
                        holdTransaction = false;
                        // The listener is called on this reader thread, so a slow listener delays
                        // reading of later replies.
                        if(mK21TransactionListener!=null)
                            mK21TransactionListener.timeout();
                        Log.d(TAG,"transaction time out ................");
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.K21_NORMAL)) {// 命令空闲
                        deviceStatus = K21Status.PREPARED;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.K21_BUSY)) {// 命令忙
                        deviceStatus = K21Status.BUSY;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.K21_ABNORMAL)) {// 设备异常
                        deviceStatus = K21Status.CONNECT_FAILED;
                    }else if(Arrays.equals(stxbuf, K21ControllerCmd.K21_SAFE_TIGGER)){
                        deviceStatus = K21Status.SECURITY_ATTACK;
                    }else {
                        // PREPARED is stored before the frame is read, which releases sendCmd's
                        // acknowledgement wait right away; the parsed reply follows later in
                        // mK21DeviceResponse.
                        deviceStatus = K21Status.PREPARED;
                        // 2、按照协议流程来读取返回报文
                        mK21DeviceResponse = null;
                        response = new K21DeviceResponse();
                        response.setInvokeResult(CommandInvokeResult.SUCCESS);
                        // The cancel acknowledgement carries no frame bytes and is published as a
                        // USER_CANCEL response with no data.
                        if (Arrays.equals(stxbuf, K21ControllerCmd.CMD_CANCEL_SUCCESS)) {// 取消命令成功。
                            Log.d(TAG,"CMD_CANCEL_SUCCESS");
                            response.setInvokeResult(CommandInvokeResult.USER_CANCEL);// 指令取消成功
                            response.setState(K21Status.PREPARED);
                            mK21DeviceResponse = response;
                        } else {
                            // 长度
                            byte[] len = new byte[LEN_LENGTH];
                            // 命令
                            byte[] cmd = new byte[LEN_CMD];
                            // 应答码
                            byte[] resp;
                            // 数据区
                            byte[] body;
                            // 序列号
                            byte[] serial = new byte[LEN_SERIAL];
                            // 分隔符
                            byte[] signedSymbol = new byte[LEN_SIGNED_SYMBOL];
                            // 结束串
                            byte[] etxbuf = new byte[ETX.length];
                            // LRC
                            byte[] lrc = new byte[LEN_LRC];


                            // 读取长度，2字节BCD格式
                            mK21Controller.read(len, timeout, timeUnit);
                            // 获取长度
                            int l = BCDUtil.bcd2Int(len, len.length * 2);
                            Log.d(TAG,"reached len["+Dump.getHexDump(len)+"]:" + l);
                            // 读取命令
                            mK21Controller.read(cmd, timeout, timeUnit);
                            Log.d(TAG,"reached cmd["+Dump.getHexDump(cmd)+"]...");
                            // 读取signed symbol
                            mK21Controller.read(signedSymbol, timeout, timeUnit);
                            Log.d(TAG,"reached signedSymbol["+Dump.getHexDump(signedSymbol)+"]...");
                            // 从左到右，依次为序号（SN）、应答码(RC)、数据区(DATA)
                            // 读取序号
                            mK21Controller.read(serial, timeout, timeUnit);
                            Log.d(TAG,"reached serial["+Dump.getHexDump(serial)+"]");
                            // 长度至少包含命令、分隔符、序号及应答码
                            int bodyLen = l - LEN_CMD - LEN_SIGNED_SYMBOL - LEN_SERIAL;
                            // A length under 6 leaves no room for the response code; a
                            // PACKAGE_ERROR response is published and the loop goes back to
                            // scanning.
                            if (bodyLen < LEN_RESPCODE) {
                                Log.d(TAG,"invalid len:" + l);
                                response.setInvokeResult(CommandInvokeResult.PACKAGE_ERROR);
                                response.setState(K21Status.PREPARED);
                                mK21DeviceResponse = response;
                                continue;
                            }
                            // 读取数据区
                            body = new byte[bodyLen];

                            mK21Controller.read(body, timeout, timeUnit);
                            Log.d(TAG,"reached body["+Dump.getHexDump(body)+"]");
                            // 读取响应码
                            resp = new byte[LEN_RESPCODE];
                            // The response code stays inside body as well, so the returned frame
                            // still contains it.
                            System.arraycopy(body, 0, resp, 0, resp.length);
                            // Only the CONTINUE code changes the result; every other code is
                            // passed back as SUCCESS, leaving the caller to judge it.
                            if (Arrays.equals(resp, CONTINUE)) { // 对于特殊命令，继续包的应答，该包是分包，需要下位机继续发送
                                response.setInvokeResult(CommandInvokeResult.CONTINUE);
                            }
                            // 读取结束符
                            mK21Controller.read(etxbuf, timeout, timeUnit);
                            Log.d(TAG,"reached etx["+Dump.getHexDump(etxbuf)+"]");
                            // 读取LRC
                            mK21Controller.read(lrc, timeout, timeUnit);
                            Log.d(TAG,"reached lrc["+Dump.getHexDump(lrc)+"]");

                            // The frame is rebuilt byte for byte in wire order, so its size is 9
                            // plus bodyLen, e.g. 15 bytes for a length field of 10.
                            byte[] data = new byte[stxbuf.length + len.length + cmd.length + signedSymbol.length + serial.length + body.length + etxbuf.length + lrc.length];
                            int tmp = 0;
                            System.arraycopy(stxbuf, 0, data, tmp, stxbuf.length);
                            tmp = tmp + stxbuf.length;
                            System.arraycopy(len, 0, data, tmp, len.length);
                            tmp = tmp + len.length;
                            System.arraycopy(cmd, 0, data, tmp, cmd.length);
                            tmp = tmp + cmd.length;
                            System.arraycopy(signedSymbol, 0, data, tmp, signedSymbol.length);
                            tmp = tmp + signedSymbol.length;
                            System.arraycopy(serial, 0, data, tmp, serial.length);
                            tmp = tmp + serial.length;
                            System.arraycopy(body, 0, data, tmp, body.length);
                            tmp = tmp + body.length;
                            System.arraycopy(etxbuf, 0, data, tmp, etxbuf.length);
                            tmp = tmp + etxbuf.length;
                            System.arraycopy(lrc, 0, data, tmp, lrc.length);
                            // 将整条应答包写入response
                            response.setState(K21Status.PREPARED);
                            response.setResponse(data);
                            // Published last, after the response is complete, so sendCmd never
                            // sees a half-filled reply.
                            mK21DeviceResponse = response;
                        }
                    }
                    } catch (TimeoutException e) {
                        // A frame whose bytes stop coming is dropped, and the scan goes on.
                        e.printStackTrace();
                    }
                }
            }catch (IOException ioException){
                ioException.printStackTrace();
                // The link broke: reported, unless close() stopped the reader first.
                if (running)
                    deviceStatus = K21Status.CONNECT_FAILED;
            }
        }

        /**
         * running is volatile, so a false set by close() is seen by the reader loop without
         * further locking.
         */
        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
