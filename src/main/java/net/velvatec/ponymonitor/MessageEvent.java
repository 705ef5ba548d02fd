/*
 * Carries one message over EventBus between MainService threads and MainActivity. type selects the
 * handler case, and address, ip and message carry the data.
 */
package net.velvatec.ponymonitor;

public class MessageEvent {
    public final static int PEER_TEXT=0;
    public final static int SHOW_MESSAGE=1;
    public final static int CLEAN_REQUEST=2;

    int type;
    String ip;
    String address;
    String message;
    MessageEvent(){
        type=PEER_TEXT;
        address="";
        message="";
    }
    MessageEvent(int type,String address,String message){
        this.type=type;
        this.address=address;
        this.message=message;
    }
}
