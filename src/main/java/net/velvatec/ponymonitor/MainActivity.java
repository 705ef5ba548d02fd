/*
 * Keeps a list of host:port peers in a ListView, asks MainService to query each one, and shows
 * each reply as text in that peer's row. Addresses come from saved preferences and the insert
 * dialog, and are saved again in onDestroy. Replies arrive through EventBus as PEER_TEXT events
 * handled on the main thread. updatePeer filters their lines by ShowDetails and counts in
 * collectMap how often each remaining line was seen. When the service reports that no query thread
 * is left (CLEAN_REQUEST), the most frequent lines move into extractMap, are stripped from every
 * peer row, and are shown in the summary row keyed by infoIP.
 */
package net.velvatec.ponymonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Address key of the summary row. Long-press delete, reQuery, save and setAllConnecting all
     * skip it. It passes insertAddress's checks because it has a colon that is not first, followed
     * by 520.
     */
    private static final String infoIP="Here are all of most duplicated items:520";
    private static final String TAG="MainActivity";
    /**
     * Number of times each kept reply line was seen since the last reQuery. It starts empty and
     * only reQuery clears it.
     */
    private HashMap<String,Integer> collectMap;
    /**
     * Lines whose count equals the highest count, which is at least 2. Only the keys are read.
     */
    private HashMap<String,Integer> extractMap;
    /**
     * Adapter rows, each with "address", "status" and "ip" keys. The summary row is inserted
     * before any saved address.
     */
    private ArrayList<HashMap<String, Object>> peerList;
    private SimpleAdapter peerAdapter;
    /**
     * Shown in the summary row's ip column. It stays "unknow" if the package lookup fails.
     */
    private String version="unknow";
    //0:hide waiting, Device, standby, connected and listenOn lines
    //1:also show Device lines
    //2:show all lines
    private int ShowDetails=0;
    /**
     * The summary row is inserted before the saved addresses so that it comes first. Each saved
     * address that insertAddress accepts starts its own query.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(),0);
            // For example, versionName "0.6" and versionCode 11 give "0.6.11".
            version=String.format(Locale.getDefault(),"%s.%d",pInfo.versionName,pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collectMap=new HashMap<>();
        extractMap=new HashMap<>();
        peerList=new ArrayList<>();
        // The three map keys are bound, by position in the arrays, to the three views of
        // peer_item.
        peerAdapter=new SimpleAdapter(getBaseContext(),
                peerList,R.layout.peer_item,
                new String[]{"address","status","ip"},
                new int[]{R.id.address,R.id.status,R.id.ip});
        ListView peerView=findViewById(R.id.peerview);
        peerView.setAdapter(peerAdapter);
        peerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView parent, View view, final int position, long id) {
                String address= (String) peerList.get(position).get("address");
                // The summary row cannot be deleted.
                if(!address.equals(infoIP)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                    builder.setTitle("Are you sure to delete this host?").setPositiveButton("OK", new DialogInterface.OnClickListener() { //添加确定按钮
                        public void onClick(DialogInterface dialog, int which) { //确定按钮的响应事件
                            deleteAddress(position);
                        }
                    }).setNegativeButton("CANCEL", null).create();
                    builder.show();
                }
                return false;
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        insertAddress(infoIP);

        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        String saved = preferences.getString("address_list", "");

        // The saved value is newline-separated. The empty default and the trailing empty part are
        // dropped by insertAddress's length check.
        for (String addr : saved.split("\n")) {
            insertAddress(addr);
        }
    }
    /**
     * Removes the row by index. The removal becomes permanent only through onDestroy's save. A
     * reply still on its way for that host matches no row, so updatePeer ignores it.
     */
    public void deleteAddress(int position){
        peerList.remove(position);
        peerAdapter.notifyDataSetChanged();
    }
    /**
     * Joins the extractMap keys in sorted order through a TreeSet, each followed by a newline. For
     * example, keys {"b","a"} give "a\nb\n".
     */
    private String getExtractMap(){
        String result="";
        SortedSet<String> names = new TreeSet<>(extractMap.keySet());
        Iterator<String> s = names.iterator();
        while(s.hasNext()) {
            String item= s.next();
            result+=String.format(Locale.getDefault(),"%s\n",item);
        }
        return result;
    }
    /**
     * Works in two passes. The first finds the highest count and raises it to at least 2, so a
     * line seen only once never qualifies. The second keeps the keys whose count equals that
     * value. For example, {x:3, y:3, z:1} gives x and y, while {x:1} gives nothing.
     */
    private void CollectToExtract(){
        int maxValue=0;
        for(String key:collectMap.keySet()){
            int value=collectMap.get(key);
            if(value>maxValue){
                maxValue=value;
            }
        }
        if(maxValue<2){
            maxValue=2;
        }
        extractMap.clear();
        for(String key:collectMap.keySet()){
            int value=collectMap.get(key);
            if(value==maxValue){
                extractMap.put(key,value);
            }
        }
    }
    /**
     * Lines shorter than 3 characters are dropped. Mode 0 hides waiting=, Device=, standby=,
     * connected= and listenOn= lines and counts the standby= and connected= ones. Mode 1 does the
     * same but keeps Device= lines. In both modes every kept line raises its collectMap count.
     * Mode 2 keeps every line, counts nothing and leaves collectMap untouched, so its ip column
     * reads "0.0@ip".
     */
    private void updatePeer(String address,String ip,String result){
        String[] items=result.split("\n");
        int standby=0;
        int connected=0;
        String all="";
        for(String line:items){
            if(line.length()>=3) {
                if (ShowDetails == 1) {
                    if (line.contains("waiting=")) {
                        continue;
                    }
                    if (line.contains("standby=")) {
                        standby++;
                        continue;
                    }
                    if (line.contains("connected=")) {
                        connected++;
                        continue;
                    }
                    if (line.contains("listenOn=")) {
                        continue;
                    }
                    // Counts are per line, across all replies, so a line that appears twice in one
                    // reply counts twice.
                    Integer cnt = collectMap.get(line);
                    if (cnt == null) {
                        cnt = 0;
                    }
                    cnt++;
                    collectMap.put(line, cnt);
                } else if (ShowDetails == 0) {
                    if (line.contains("waiting=")) {
                        continue;
                    }
                    if (line.contains("Device=")) {
                        continue;
                    }
                    if (line.contains("standby=")) {
                        standby++;
                        continue;
                    }
                    if (line.contains("connected=")) {
                        connected++;
                        continue;
                    }
                    if (line.contains("listenOn=")) {
                        continue;
                    }
                    Integer cnt = collectMap.get(line);
                    if (cnt == null) {
                        cnt = 0;
                    }
                    cnt++;
                    collectMap.put(line, cnt);
                }
                // In modes 0 and 1 only the lines not skipped above reach the row text. In mode 2
                // every line does.
                all += line + "\n";
            }
        }
        String countMsg=String.format(Locale.getDefault(),"%d.%d",connected,standby);
        int size=peerList.size();
        for(int i=0;i<size;i++){
            HashMap<String,Object> item=peerList.get(i);
            String items_address=(String)item.get("address");
            // A reply belongs to the row of its own address alone.
            if(address.equals(items_address)){
                item.replace("status",all);
                if(!address.equals(infoIP)) {
                    item.replace("ip", countMsg+"@"+ip);
                }else{
                    item.replace("ip",version);
                }
                peerList.set(i,item);
                peerAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Removes from every peer row's status the lines that are keys of extractMap, and leaves the
     * summary row alone. It does not notify the adapter itself. The updatePeer call that follows
     * it in onMessageEvent does that.
     */
    private void extractAllMap(){
        int size=peerList.size();
        for(int i=0;i<size;i++){
            HashMap<String,Object> item=peerList.get(i);
            String add=(String)item.get("address");
            if(!add.equals(infoIP)) {
                String message = (String) item.get("status");
                String[] messages = message.split("\n");
                String newMsg="";
                for (String sub : messages) {
                    if (!extractMap.containsKey(sub)) {
                        newMsg += sub+"\n";
                    }
                }
                item.replace("status",newMsg);
            }
            peerList.set(i,item);
        }
    }
    /**
     * Runs on the main thread, so peerList and the adapter are only changed there, even though
     * service threads post the events.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        switch (event.type){
            case MessageEvent.PEER_TEXT:{
                //update layout display
                updatePeer(event.address,event.ip,event.message);
                break;
            }
            case MessageEvent.SHOW_MESSAGE:{
                //update title
                setTitle(event.message);
                break;
            }
            case MessageEvent.CLEAN_REQUEST:{
                //search end , show most duplicate
                setTitle("ponyMonitor");
                // The order matters. extractMap must be rebuilt before the rows are stripped and
                // before the summary text is built from it.
                CollectToExtract();
                extractAllMap();
                updatePeer(infoIP,"",getExtractMap());
                break;
            }
        }
    }

    /**
     * Clearing the counts lets the next round of replies count from zero. extractMap keeps its old
     * keys until the next CLEAN_REQUEST. MainService skips any host whose previous query thread is
     * still running.
     */
    private void reQuery(){
        collectMap.clear();
        int size=peerList.size();
        for(int i=0;i<size;i++){
            HashMap<String,Object> item=peerList.get(i);
            String add=(String)item.get("address");
            if(!add.equals(infoIP)) {
                Intent it = new Intent(MainActivity.this, MainService.class);
                it.putExtra("address", add);
                startService(it);
            }
        }
    }
    /**
     * Accepts text of at least 6 characters whose first colon is not at position 0 and is followed
     * by a positive integer. For example, "a.b:80" passes, ":80" is too short, and "host:abc"
     * leaves port at 0 and is rejected.
     */
    private void insertAddress(String address){
        if(address.length()<6){
            return;
        }
        int port_pos=address.indexOf(":");
        if(port_pos<1){
            return;
        }
        int port=0;
        try {
            // A failed parse leaves port at 0, which the check below rejects.
            port = Integer.parseInt(address.substring(port_pos + 1));
        }catch (Exception e){

        }
        if (port<=0){
            return;
        }
        if(!address.equals(infoIP)){
            // Lowercasing before the duplicate check makes "Host:80" and "host:80" the same row.
            address=address.toLowerCase();
        }
        int size=peerList.size();
        if(size>0) {
            for (int i = 0; i < size; i++) {
                HashMap<String, Object> item = peerList.get(i);
                String items_address = (String) item.get("address");
                if (items_address.equals(address)) {
                    return;
                }
            }
        }
        HashMap<String,Object> newhost=new HashMap<>();
        newhost.put("address",address);
        if(!address.equals(infoIP)) {
            // "connecting..." stays in the row until a reply, or an error from MainService,
            // replaces it.
            newhost.put("ip", "connecting...");
        }else{
            newhost.put("ip",version);
        }
        newhost.put("status","");
        peerList.add(newhost);
        peerAdapter.notifyDataSetChanged();

        if(!address.equals(infoIP)) {
            //start query
            Intent it = new Intent(MainActivity.this, MainService.class);
            it.putExtra("address", address);
            startService(it);
        }
    }
    @Override
    public void onClick(View view) {
        // Resets every peer row to "connecting..." before querying again.
        if(view.getId()==R.id.fab) {
            setAllConnecting();

            reQuery();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Replies posted while the activity is stopped reach no subscriber and are not delivered
        // later.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Saves the peer addresses, one per line, under the "address_list" key of "Settings", where
     * onCreate reads them back. apply writes asynchronously.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        int size=peerList.size();
        String result="";
        for(int i=0;i<size;i++){
            HashMap<String,Object> item=peerList.get(i);
            String add=(String)item.get("address");
            if(!add.equals(infoIP)) {
                result+=add+"\n";
            }
        }
        Log.v(TAG,"save "+result);
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("address_list", result);
        editor.apply();
    }
    private void setAllConnecting(){
        for(int i=0;i<peerList.size();i++){
            HashMap<String,Object> item=peerList.get(i);
            String add=(String)item.get("address");
            if(!add.equals(infoIP)) {
                item.replace("ip", "connecting...");
            }
        }
        peerAdapter.notifyDataSetChanged();
    }
    /**
     * Invalid or duplicate input is dropped without notice by insertAddress.
     */
    private void insertHost(){
        final EditText et = new EditText(this);
        et.setHint("host:port");
        et.setSingleLine();
        et.setMaxLines(1);
        new AlertDialog.Builder(this).setTitle("Insert")
                .setMessage("Please insert domain name and listen port")
                .setView(et)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String hostAddress = et.getText().toString();
                        insertAddress(hostAddress);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.action_insert){
            insertHost();
        }
        if(id==R.id.action_toggle){
            // Cycles through 0, 1, 2 and back to 0. It then queries again so every row is rebuilt
            // under the new filter.
            ShowDetails++;
            if(ShowDetails>2){
                ShowDetails=0;
            }
            setAllConnecting();
            reQuery();
        }
        return super.onOptionsItemSelected(item);
    }
}
