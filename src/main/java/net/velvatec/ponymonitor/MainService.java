/*
 * Runs one background thread per requested host:port. Each thread opens a TCP connection, sends a
 * fixed 8-byte request, reads an 8-byte header and then a body whose length the header gives, and
 * posts the body text, or the error, as a PEER_TEXT event. The thread's name carries the address.
 * threadHashMap holds an entry for each address while its thread runs, so repeated start commands
 * do not start a second query. taskCount tracks running threads. Each change is posted as a title
 * message, and reaching zero posts CLEAN_REQUEST, which makes the activity build its summary.
 */
package net.velvatec.ponymonitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service implements Runnable{
    private final String TAG="MainService";
    // Worker threads remove their entries while the main thread adds new ones.
    private ConcurrentHashMap<String,Thread> threadHashMap;
    /**
     * Changed only inside the synchronized incTask and decTask, because every worker thread calls
     * both.
     */
    private int taskCount=0;
    private synchronized void incTask(){
        taskCount++;
        MessageEvent event=new MessageEvent();
        event.type=MessageEvent.SHOW_MESSAGE;
        event.address="";
        event.message=String.format(Locale.getDefault(),"Threads=%d",taskCount);
        EventBus.getDefault().post(event);
    }
    private synchronized void decTask(){
        taskCount--;
        MessageEvent event=new MessageEvent();
        event.type=MessageEvent.SHOW_MESSAGE;
        event.address="";
        event.message=String.format(Locale.getDefault(),"Threads=%d",taskCount);
        EventBus.getDefault().post(event);
        // Zero means no query thread is left in this round, which makes the activity build its
        // summary.
        if(taskCount==0){
            MessageEvent cleanEvent = new MessageEvent();
            cleanEvent.type=MessageEvent.CLEAN_REQUEST;
            cleanEvent.address="";
            cleanEvent.message="";
            EventBus.getDefault().post(cleanEvent);
        }
    }
    public MainService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        // Created before any onStartCommand can run, because onCreate is called first.
        threadHashMap=new ConcurrentHashMap<>();
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStart");
        // A sticky service that the system restarts gets no intent, and so no address to query.
        if(intent==null){
            return super.onStartCommand(intent, flags, startId);
        }
        String address=intent.getStringExtra("address");
        // A host with a query in flight is not started again. The entry is put before the thread
        // starts, so that run() removes it when it finishes, however soon.
        if(!threadHashMap.containsKey(address)){
            // The thread is named after the address and shares this service's single run(), which
            // reads the address back with getName.
            Thread t=new Thread(this,address);
            threadHashMap.put(address,t);
            t.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        // Binding is not supported.
        return null;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void run() {
        // Every path through run reaches the map removal and decTask, because the network steps
        // catch all exceptions.
        incTask();
        String address=Thread.currentThread().getName();
        MessageEvent event=new MessageEvent();
        event.address=address;
        event.type=MessageEvent.PEER_TEXT;
        int pos=address.indexOf(':');
        // Every address that insertAddress accepts has a colon that is not first, and is queried.
        if(pos>0){
            boolean success=true;
            int server_port;
            String serverHost=address.substring(0,pos);
            try {
                server_port=Integer.parseInt(address.substring(pos+1));
            }catch (Exception e){
                server_port=0;
                Log.e(TAG,"parse int error");
                success=false;
            }
            // An unparsable or non-positive port skips the network work, and no event is posted
            // for that host.
            if(success && server_port>0){
                Socket socket=null;
                try {
                    InetAddress serverAddr=InetAddress.getByName(serverHost);
                    // Set to the resolved address before connecting. On failure the catch block
                    // replaces it with "NETWORK ERROR".
                    event.ip=serverAddr.getHostAddress();
                    socket = new Socket(serverAddr,
                            server_port);
                    // A peer that never answers ends the read with an error after 10 seconds.
                    socket.setSoTimeout(10000);
                    InputStream is = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    // 65535 bytes is the largest body the 16-bit length field can describe, so the
                    // body always fits.
                    byte[] buffer = new byte[65535];
                    byte[] tag={(byte)0xcc,(byte)0xdd,0,0,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x99};
                    Log.v(TAG,"send to "+address+" "
                            +String.format(
                            "%02x %02x %02x %02x %02x %02x %02x %02x",
                            tag[0],tag[1],tag[2],tag[3],tag[4],tag[5],tag[6],tag[7]));
                    out.write(tag,0,8);
                    out.flush();
                    // A single read must return the whole header. No event is posted when it does
                    // not, so the row keeps its previous text.
                    int len=is.read(buffer,0,8);
                    if(len==8){
                        Log.v(TAG,"received "+address+" "+String.format("%02x %02x %02x %02x",
                                buffer[0],buffer[1],buffer[2],buffer[3]));
                        if(buffer[0]==(byte)0xcc && buffer[1]==(byte)0xdd) {
                            // Big-endian 16-bit length from bytes 2 and 3. Masking with 0xff stops
                            // negative bytes from sign-extending. For example, 0x01 and 0x2c give
                            // 300.
                            int dataLen = (buffer[2] & 0xff)<< 8 | (buffer[3] & 0xff);
                            int cnt=0;
                            // Loops because one read may return fewer bytes than asked for. A
                            // length of 0 posts an empty message.
                            while(cnt<dataLen){
                                int n=is.read(buffer,cnt,dataLen-cnt);
                                // peer closed the connection before sending all data
                                if(n<0){
                                    throw new EOFException("connection closed");
                                }
                                cnt+=n;
                            }
                            Log.v(TAG,"received "+address+" "+String.format("[%d] %02x %02x %02x %02x",
                                    dataLen,buffer[0],buffer[1],buffer[2],buffer[3]));
                            byte[] ans=Arrays.copyOfRange(buffer,0,dataLen);
                            // Decodes the body with the platform default charset.
                            event.message = new String(ans);
                            EventBus.getDefault().post(event);
                        }else{
                            Log.v(TAG,"wrong magic word");
                        }
                    }else{
                        Log.v(TAG,"header size != 8");
                    }
                    socket.close();
                }catch (Exception ex){
                    // The exception text becomes the row's status in the activity.
                    event.message=ex.getMessage();
                    event.ip="NETWORK ERROR";
                    EventBus.getDefault().post(event);
                    // The socket is closed on failure too.
                    try {
                        if(socket!=null) socket.close();
                    }catch (Exception closeEx){
                        Log.e(TAG,"close error");
                    }
                }
            }
        }
        // Removing the entry lets a later start command query this host again.
        threadHashMap.remove(address);
        decTask();
    }

    /**
     * Gives the service a subscriber method, which EventBus needs for the register call in
     * onCreate.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        switch (event.type){
            case MessageEvent.CLEAN_REQUEST:{
            }
        }
    }
}
