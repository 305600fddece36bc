/*
 * Runs the app's main screen: a three-page ViewPager of contacts, moments and P2P chat fragments
 * under a tab bar, with a toolbar menu and a navigation drawer. On each resume, until a service
 * bind succeeds, it reads the main user row from the contacts table into the ThisAPP application
 * object, may send the user to CheckPassword, then starts and binds MainService; once bound it
 * calls startOuterNet. Broadcasts with action "CMDFromService" reach the inner receiver, which
 * routes them by their "type" extra to the fragments, to toasts or to the drawer header. Menu,
 * drawer and public forwarding methods either open other activities or call into the bound
 * service, so the service calls need onServiceConnected to have run first.
 */
package com.WeldaDor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.CyreDor.Base64Utils;
import com.OuterNet.BTMeshChat.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  implements  NavigationView.OnNavigationItemSelectedListener,View.OnClickListener,View.OnLongClickListener{

    /**
     * Null until onServiceConnected runs; delUser, primeSendMoment, refreshContactFromDirectNodes
     * and the find-nearby menu item all call through it, so they must only run after the binding
     * has delivered the service.
     */
    private MainService mainService;
    /**
     * Set from the return value of bindService and again in onServiceConnected. checkMainUser uses
     * it to skip the database read and service start on later resumes, and onDestroy uses it to
     * decide whether to unbind.
     */
    boolean serviceConnected = false;
    private DBHelper dBhelper;
    private ThisAPP thisAPP;
    Intent commServiceIntent;
    private CMDFromService cmdFromService;

    private TextView StrcUserNickname;
    private ImageView DrawAvatar;
    private TextView versionInfo,versionInfo2;
    /**
     * Holds the three tab titles in the same order as the fragments added to the adapter in
     * onCreate; setupTabIcons reads it by tab position.
     */
    String[] tabTitle;    //定义tab标题数据
    ContactsFragment contactsFragment;
    MomentFragment momentFragment;
    P2PFragment p2PFragment;

    /**
     * Comes from the "fragmentname" extra of the launching Intent. When the extra is absent it is
     * replaced by the text "null", so the switch in onCreate, which would throw on a null String,
     * simply matches no case.
     */
    private String loadFragment;

    private TimerTask delayLoadVisibleMomentTask;
    private Timer delayLoadVisibleMomentTimer;

    private Menu rightTopMenu;  //右上角菜单

    public TabLayout tabLayout;       // tab 标签布局

    private ViewPager viewPager;



    /**
     * 获取本地的版本号
     *
     * @return 当前应用的版本号
     */
    public static int getLocalVersion(Context ctx) {
        // Falls back to 0 when the package lookup throws; the drawer header shows this number next
        // to the app name.
        PackageManager manager = ctx.getApplicationContext().getPackageManager();;
        int localVersion = 0;
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            localVersion = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 获取本地的版本名称
     *
     * @return 当前应用的版本名称
     */
    public static String getLocalVersionName(Context ctx) {
        PackageManager manager = ctx.getApplicationContext().getPackageManager();;
        // Stays empty when the package lookup throws, so versionInfo2 is then blank.
        String localVersion = "";
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            localVersion= info.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }


    /**
     * Zero offsets place the popup directly below the anchor, aligned with its left edge.
     */
    public static void showToast(Context context,final String msg,View anchor, final int time) {
        showToastDialog(context,msg,anchor,0, 0,time);
    }

    public static void showToastDialog(Context context,final String msg,View anchor,int xOff,int yOff, final int time) {
        // The layout is inflated without a parent, so the WRAP_CONTENT sizes given to the
        // PopupWindow decide how large it is.
        View v= LayoutInflater.from(context).inflate(R.layout.rs1622901325042, null);
        final PopupWindow pop=new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rs1622901533930));
        pop.showAsDropDown(anchor,xOff,yOff);
        TextView tx=v.findViewById(R.id.rs1595922343873);
        tx.setText(msg);
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a looper thread, normally the main thread. The popup is dismissed after time
        // milliseconds, e.g. 10000 keeps it up for ten seconds.
        final Handler handler=new Handler();
        final Runnable runnable=new Runnable() {
            public void run() {
                pop.dismiss();
            }};
        handler.postDelayed(runnable, time);

    }

    private void checkMainUser()
    {
        // Once bindService has returned true, later resumes return here, so the contacts table is
        // read and the service started only until the first successful bind.
        if(serviceConnected)
        {
            return;
        }else{

            // Without a main user row the service is never started and mainService stays null.
            if(foundMainUserInDB()) {
                startMainService();
            }
        }

    }

    public void delUser(String userid)
    {
      // Forwards to the bound service, so this is only valid after onServiceConnected has set
      // mainService.
      mainService.delUserWithIdArr(userid);
    }




    public String getVersion(){
        PackageManager pm = getPackageManager();
        // Unlike getLocalVersionName, a failed lookup here yields the literal text "version not
        // found" rather than an empty string.
        String ver = "version not found";
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            ver = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.rs1595921617092);
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle Back normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        // One handler serves two views, both wired in onCreate: the floating action button opens
        // the moment editor and the drawer header's avatar opens settings.
        switch (v.getId()) {
            case R.id.rs1595921640237:
               startMomentEditor();
                break;
            case R.id.rs1595921903393:
                startSettingsPage();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.rs1622901554985, menu);
        // Kept so the menu can be reached after creation; it stays null until the framework calls
        // this.
        rightTopMenu = menu;
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press on the floating action button, so no click is
        // delivered after it.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_toSettingpage:
                startSettingsPage();
                break;
            case R.id.nav_pubTimeLineMsg:
                startMomentEditor();
                break;
            case R.id.nav_toWaveCanvas:
                startWaveCanvas();
                break;
            case R.id.nav_toWaveCanvas2:
                startWaveCanvas2();
                break;
        }
        //关闭抽屉菜单
        DrawerLayout drawer = findViewById(R.id.rs1595921617092);
        // The drawer closes after any item, including ids matched by no case, and returning true
        // marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void startWaveCanvas()
    {
        Intent wavecanvas = new Intent(this, WaveCanvusMainActivity.class);
        startActivity(wavecanvas);
    }
    private void startWaveCanvas2()
    {
        Intent wavecanvas2 = new Intent(this, WaveCanvusMainActivity2.class);
        startActivity(wavecanvas2);
    }


    /**
     * Request code 1000 expects a result Intent carrying a non-empty "paths" list. Only the first
     * path is shared; a chooser left with Back shares nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1000 && resultCode==RESULT_OK){
            ArrayList<String> list=data.getStringArrayListExtra("paths");
            String path=list.get(0);
            shareBTany(path);
            Toast.makeText(getApplicationContext(),"The selected path is:"+path, Toast.LENGTH_SHORT).show();;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.contact_menu_item1:
                // 查找附近设备


                String findFriendStr =  getString(R.string.rs1623078463755);
                Toast.makeText(this, findFriendStr, Toast.LENGTH_SHORT).show();

                // The toast is shown before the call, and the call needs the bound service.
                mainService.findDeviceNearby();

                return true;

            case R.id.p2p_menu_item1:

                Toast.makeText(this, "p2p_menu_item1", Toast.LENGTH_SHORT).show();

                return true;


            case R.id.settings:

                startSettingsPage();



                return true;

            case R.id.new_moment:

                startMomentEditor();


                return true;

            default:
                // Ids not listed above are passed to the superclass unchanged.
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so loading the main user
        // and starting the service happen here rather than in onCreate.
        checkMainUser();
    }

    private void checkPassword()
    {
        Intent intent = new Intent();
        intent.setClass(this, CheckPassword.class);
        startActivity(intent);
        // finish() closes the main screen while the password screen is shown.
        finish();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Marks the user as logged out whenever the activity leaves the foreground;
        // foundMainUserInDB only asks for the password while logined is "0".
        thisAPP.logined = "0";


    }




    public void primeSendMoment(String momentid)
    {
        mainService.primeSendMoment(momentid);
    }


    public void refreshContactFromDirectNodes()
    {
        mainService.refreshContactFromDirectNodes();
    }


    private void createNotificationChannel(String channelID, String channelNAME, int level){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists from Android O on, which is why onCreate only calls this
        // method on that level and above.
        NotificationChannel channel = new NotificationChannel(channelID, channelNAME, level);
        notificationManager.createNotificationChannel(channel);
    }

    private void getMainUserInfo() {

        String rootpath =  thisAPP.mainFolderName;
        String AvatarFilename = thisAPP.cUserAvatarFilename;

        // The stored nickname is Base64 text and is decoded here for display.
        StrcUserNickname.setText(Base64Utils.BASE64DecodedStr(thisAPP.cUsernickname));



        // Shows the app name followed by the version code, e.g. name plus " 12" for versionCode
        // 12; the version name goes to the second label.
        versionInfo.setText(getString(R.string.app_name) + " " +getLocalVersion(this));

        versionInfo2.setText(getLocalVersionName(this));

        DrawAvatar.setImageResource(R.drawable.rs1622901453744);
    }






    private void initPhotoError()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }



    private View prepareTabView(int pos) {
        // Each tab gets its own inflated view, whose text comes from tabTitle at the same
        // position.
        View view = getLayoutInflater().inflate(R.layout.rs1622901350369, null);
        TextView tv_title = view.findViewById(R.id.rs1595921524116);
        tv_title.setText(tabTitle[pos]);

        return view;

    }

    private void setupTabIcons() {
        // Must run after setupWithViewPager has created one tab per adapter page. getTabAt returns
        // null for an index with no tab, and onCreate catches any exception thrown from this loop.
        for(int i=0;i<tabTitle.length;i++){
            tabLayout.getTabAt(i).setCustomView(prepareTabView(i));
        }
    }


    private void shareBTany(String path)
    {
        File file = new File(path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        // Targeting the Bluetooth package skips the app chooser. If that package cannot take the
        // intent, startActivity throws ActivityNotFoundException.
        intent.setPackage("com.android.bluetooth");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(intent);
    }

    private void showDeviceConnected(String username,String senderuserid,String thenodeid)
    {
        // The decoded nickname passed in as username is not used; only the sender's user id and
        // node id reach the contacts list.
        contactsFragment.updateUserInfoInListTop(senderuserid, thenodeid);
    }

    private void showMsgInMomentList(String mmMsg00, String mmMsg01, String mmMsg02, String mmMsg03, String mmMsg04, String mmMsg05, String mmMsg06, String mmMsg07, String mmMsg08, String mmMsg09, String mmMsg10, String mmMsg11, String mmMsg12, String mmMsg13, String mmMsg14,
                                     String mmMsg15, String mmMsg16, String mmMsg17, String mmMsg18, String mmMsg19, String mmMsg20, String mmMsg21, String mmMsg22, String mmMsg23, String mmMsg24, String mmMsg25, String mmMsg26, String mmMsg27, String mmMsg28, String mmMsg29,
                                     String mmMsg30, String mmMsg31, String mmMsg32, String mmMsg33, String mmMsg34, String mmMsg35, String mmMsg36, String mmMsg37, String mmMsg38, String mmMsg39, String mmMsg40, String mmMsg41, String mmMsg42, String mmMsg43, String mmMsg44,
                                     String mmMsg45, String mmMsg46, String mmMsg47, String mmMsg48, String mmMsg49)
    {
        Log.d("TAG","moment02 = 2_"+mmMsg02);
        momentFragment.addMomentUp( mmMsg00,  mmMsg01,  mmMsg02,  mmMsg03,  mmMsg04,  mmMsg05,  mmMsg06,  mmMsg07,  mmMsg08,  mmMsg09,  mmMsg10,  mmMsg11,  mmMsg12,  mmMsg13,  mmMsg14,
                 mmMsg15,  mmMsg16,  mmMsg17,  mmMsg18,  mmMsg19,  mmMsg20,  mmMsg21,  mmMsg22,  mmMsg23,  mmMsg24,  mmMsg25,  mmMsg26,  mmMsg27,  mmMsg28,  mmMsg29,
                 mmMsg30,  mmMsg31,  mmMsg32,  mmMsg33,  mmMsg34,  mmMsg35,  mmMsg36,  mmMsg37,  mmMsg38,  mmMsg39,  mmMsg40,  mmMsg41,  mmMsg42,  mmMsg43,  mmMsg44,
                 mmMsg45,  mmMsg46,  mmMsg47,  mmMsg48,  mmMsg49);
        // Every received moment also shows a popup below the tab bar for 10000 ms, i.e. ten
        // seconds.
        showToast(MainActivity.this,getString(R.string.rs1595919171403),tabLayout , 10000);
    }

    private void showP2PInChatList(String p2pMsg00, String p2pMsg01, String p2pMsg02, String p2pMsg03, String p2pMsg04, String p2pMsg05, String p2pMsg06,
                                   String p2pMsg07, String p2pMsg08, String p2pMsg09, String p2pMsg10, String p2pMsg11, String p2pMsg12, String p2pMsg13, String p2pMsg14,String updateChat)
    {
        // Only the exact text "1" from the broadcast's "updateChat" extra updates an existing chat
        // entry; any other value, e.g. "0", adds a new item through addNewItemUp.
        if(updateChat.equals("1"))
        {
            p2PFragment.updateItem(p2pMsg00,p2pMsg01,p2pMsg02,p2pMsg03,p2pMsg04,p2pMsg05,p2pMsg06,p2pMsg07,p2pMsg08,p2pMsg09,p2pMsg10,p2pMsg11,p2pMsg12,p2pMsg13,p2pMsg14);
        }else
        {
            p2PFragment.addNewItemUp( p2pMsg00 ,  p2pMsg01 ,  p2pMsg02 ,  p2pMsg03 ,  p2pMsg04 ,  p2pMsg05 ,  p2pMsg06,
                    p2pMsg07 ,  p2pMsg08 ,  p2pMsg09 ,  p2pMsg10 ,  p2pMsg11 ,  p2pMsg12 ,  p2pMsg13,  p2pMsg14);


        }

    }


    private void showTxtInfo(String Info)
    {
        Toast.makeText(MainActivity.this, Info, Toast.LENGTH_SHORT).show();
    }

    private void  startMomentEditor()
    {
        Intent changeActivity = new Intent(this,Moment_editor.class);
        startActivity(changeActivity);
    }

    private void  startSettingsPage()
    {
        Intent changeActivity = new Intent(this,SettingsPage.class);
        startActivity(changeActivity);
    }

    private void updateMomentShareTime(String moment01,String TimeStr)
    {
        momentFragment.updateShareTime(moment01,TimeStr);
    }


    private void startMainService()
    {
        // From Android O on, the service is started with startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent MAINSERVICEINTENT =  new Intent(MainActivity.this, MainService.class);
            startForegroundService(MAINSERVICEINTENT);
        }else{
            Intent MAINSERVICEINTENT =  new Intent(MainActivity.this, MainService.class);
            startService(MAINSERVICEINTENT);
        }

        Intent MAINSERVICEINTENT2 =  new Intent(MainActivity.this, MainService.class);
        // Starting and binding are separate requests: the started service keeps running after an
        // unbind, while the binding delivers the service object. The flag becomes true as soon as
        // the bind request is accepted, before onServiceConnected runs.
        serviceConnected = bindService(MAINSERVICEINTENT2, serviceConnection, BIND_AUTO_CREATE);
    }

    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast only works when the service returns a MainService.MsgBinder from the same
            // process.
            MainService.MsgBinder msgBinder = (MainService.MsgBinder) service;
            mainService = msgBinder.getService();
            serviceConnected = true;
            // startOuterNet runs each time a connection is delivered, which includes reconnecting
            // after the service's process was restarted.
            mainService.startOuterNet();
        }
        // Leaves mainService and serviceConnected unchanged when the connection drops.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901372556);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        thisAPP = (ThisAPP) getApplication();
        // The app-specific external files directory becomes the app-wide root folder before any
        // other code in this activity reads it.
        thisAPP.mainFolderName = getApplicationContext().getExternalFilesDir(null) .toString();

        // All six channels are created on each launch. Their ids are fixed text, so repeated calls
        // reuse the same channels.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O){
            String     channelId1  = "P2PMsg";
            String     channelId2  = "fileRequest";
            String     channelId3  = "momentMsg";
            String     channelId4  = "contactAdd";
            String     channelId5  = "contactRoute";
            String     channelId6  = "otherNotice";

            String     channelName1 = getString(R.string.rs1595919172463);
            String channelName2 = getString(R.string.rs1595919173569);
            String channelName3 = getString(R.string.rs1595919174615);
            String channelName4 = getString(R.string.rs1595919175670);
            String channelName5 = getString(R.string.rs1595919176717);
            String channelName6 = getString(R.string.rs1595919177832);
            // Calling create again with an existing ID does not raise that channel's importance, so
            // a changed level only takes effect on a fresh install or a new ID.
            int    channelImportance =   NotificationManager.IMPORTANCE_MAX;
            createNotificationChannel(channelId1,channelName1,channelImportance);
            channelImportance =   NotificationManager.IMPORTANCE_HIGH;
            createNotificationChannel(channelId2,channelName2,channelImportance);
            channelImportance =   NotificationManager.IMPORTANCE_DEFAULT;
            createNotificationChannel(channelId3,channelName3,channelImportance);
            channelImportance =   NotificationManager.IMPORTANCE_LOW;
            createNotificationChannel(channelId4,channelName4,channelImportance);
            channelImportance =   NotificationManager.IMPORTANCE_MIN;
            createNotificationChannel(channelId5,channelName5,channelImportance);
            channelImportance =   NotificationManager.IMPORTANCE_MIN;
            createNotificationChannel(channelId6,channelName6,channelImportance);
        }

        // Order matches the adapter: contacts, moments, P2P.
        tabTitle = new String[]{getString(R.string.rs1595919178881), getString(R.string.rs1595919179941),getString(R.string.rs1595919180999)};


        initPhotoError();


        Intent intent = getIntent();
        loadFragment  = intent.getStringExtra("fragmentname");
        if(loadFragment==null)
        {
            loadFragment = "null";
        }

        cmdFromService = new CMDFromService();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CMDFromService");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Broadcasts arrive on
        // the main thread, so none is handled before onCreate has finished creating the fragments
        // the receiver calls.
        ContextCompat.registerReceiver(this, cmdFromService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);



        viewPager = findViewById(R.id.rs1595921636494);
        // A limit of 4 covers both other pages on either side, so all three fragments stay created
        // while the user swipes, and broadcasts can update fragments that are not showing.
        viewPager.setOffscreenPageLimit(4);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        momentFragment = new MomentFragment();
        contactsFragment=new ContactsFragment();
        p2PFragment = new P2PFragment();
        // The order added sets the page indexes: contacts 0, moments 1, P2P 2. tabTitle and the
        // "fragmentname" switch below rely on the same indexes.
        adapter.addFragment(contactsFragment, "CONTACT");
        adapter.addFragment(momentFragment, "MOMENT");
        adapter.addFragment(p2PFragment, "P2P");


        viewPager.setAdapter(adapter);



        tabLayout = findViewById(R.id.rs1595921631914);

        // 为各个TAB添加自定义布局，包括自定义文字
        tabLayout.setupWithViewPager(viewPager);
        try {
            // Any exception from building the custom tab views is only printed, leaving the
            // default tab views in place.
            setupTabIcons();
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabLayout.setClickable(true);
        tabLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        tabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Moves to the selected page without the scroll animation.
                viewPager.setCurrentItem(position,false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // "contact", "moment" and "p2p" choose the starting page without animation; "null" or any
        // other value leaves the ViewPager on its default page 0.
        switch (loadFragment){
            case "contact":
                viewPager.setCurrentItem(0,false);
            break;
            case "moment":
                viewPager.setCurrentItem(1,false);
                break;
            case "p2p":
                viewPager.setCurrentItem(2,false);
                break;
        }

        //toolbar

        Toolbar toolbar = findViewById(R.id.rs1595921628957);

        // The toolbar becomes the action bar before the drawer toggle is attached to it, so
        // onCreateOptionsMenu fills this toolbar.
        setSupportActionBar(toolbar);

        FloatingActionButton fab0 =findViewById(R.id.rs1595921640237);
        fab0.setOnClickListener(this);
        fab0.setOnLongClickListener(this);

        DrawerLayout drawer = findViewById(R.id.rs1595921617092);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.rs1595919467585, R.string.rs1595919466535);
        drawer.addDrawerListener(toggle);
        // Brings the toolbar's drawer icon in line with whether the drawer is currently open.
        toggle.syncState();


        //初始化NavigationView
        NavigationView navigationView = findViewById(R.id.rs1595921620533);
        navigationView.setNavigationItemSelectedListener(this);
        // The nickname, avatar and version views live in the drawer header, not in the activity
        // layout, so they are looked up from the header view.
        View headerView = navigationView.getHeaderView(0);

        StrcUserNickname = headerView.findViewById(R.id.rs1595921906956);
        DrawAvatar = headerView.findViewById(R.id.rs1595921903393);
        versionInfo = headerView.findViewById(R.id.rs1595921910649);
        versionInfo2 = headerView.findViewById(R.id.rs1595921915519);


        // Tapping the avatar reaches onClick, which opens settings.
        DrawAvatar.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind only when a bind request was accepted, since unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if(serviceConnected) {
           unbindService(serviceConnection);
        }
        // The receiver is always registered in onCreate, so it is always unregistered here.
        this.unregisterReceiver(cmdFromService);
    }



    public  class CMDFromService  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast must carry a "type" extra: a switch on a null String throws
            // NullPointerException, and unknown types fall through doing nothing.
            String BroadType = intent.getStringExtra("type");

            switch (BroadType) {
                case "OuterNet_started":


                      // The header is filled only once "OuterNet_started" arrives; the ThisAPP
                      // fields it reads were loaded earlier by foundMainUserInDB.
                      getMainUserInfo();



                    break;
                case "wifiP2PPathFound":

                    showWifiTransfer(intent.getStringExtra("othersidenodeid"),intent.getStringExtra("othersideuserid"));
                break;
                case "nodeAddRemoveEvent":
                    nodeAddRemoveEventProc(intent.getStringExtra("action"),intent.getStringExtra("senderuserid"),intent.getStringExtra("othersidenodeid"),intent.getStringExtra("nodeid"));
                    break;
                case "showTxtInfo":
                    showTxtInfo(intent.getStringExtra("txtInfo"));
                  break;
                case "ReceiveMomentMsg":
                     // Fifty extras, "moment00" to "moment49", are passed on by position; an
                     // absent extra arrives as null.
                     showMsgInMomentList(intent.getStringExtra("moment00"),intent.getStringExtra("moment01"),intent.getStringExtra("moment02"),intent.getStringExtra("moment03"),intent.getStringExtra("moment04"),intent.getStringExtra("moment05"),intent.getStringExtra("moment06"),intent.getStringExtra("moment07"),intent.getStringExtra("moment08"),intent.getStringExtra("moment09"),intent.getStringExtra("moment10"),intent.getStringExtra("moment11"),intent.getStringExtra("moment12"),intent.getStringExtra("moment13"),intent.getStringExtra("moment14"),
                             intent.getStringExtra("moment15"),intent.getStringExtra("moment16"),intent.getStringExtra("moment17"),intent.getStringExtra("moment18"),intent.getStringExtra("moment19"),intent.getStringExtra("moment20"),intent.getStringExtra("moment21"),intent.getStringExtra("moment22"),intent.getStringExtra("moment23"),intent.getStringExtra("moment24"),intent.getStringExtra("moment25"),intent.getStringExtra("moment26"),intent.getStringExtra("moment27"),intent.getStringExtra("moment28"),intent.getStringExtra("moment29"),
                             intent.getStringExtra("moment30"),intent.getStringExtra("moment31"),intent.getStringExtra("moment32"),intent.getStringExtra("moment33"),intent.getStringExtra("moment34"),intent.getStringExtra("moment35"),intent.getStringExtra("moment36"),intent.getStringExtra("moment37"),intent.getStringExtra("moment38"),intent.getStringExtra("moment39"),intent.getStringExtra("moment40"),intent.getStringExtra("moment41"),intent.getStringExtra("moment42"),intent.getStringExtra("moment43"),intent.getStringExtra("moment44"),
                             intent.getStringExtra("moment45"),intent.getStringExtra("moment46"),intent.getStringExtra("moment47"),intent.getStringExtra("moment48"),intent.getStringExtra("moment49"));
                    break;
                case "shareTimeChanged":
                    // Only the moment's "moment01" value and the new time carried in "moment09"
                    // are passed on.
                    updateMomentShareTime(intent.getStringExtra("moment01"),intent.getStringExtra("moment09"));
                    break;
                case "ReceiveP2PMsg":
                    showP2PInChatList(intent.getStringExtra("p2pmsg00"),intent.getStringExtra("p2pmsg01"),intent.getStringExtra("p2pmsg02"),intent.getStringExtra("p2pmsg03"),intent.getStringExtra("p2pmsg04"),intent.getStringExtra("p2pmsg05"),intent.getStringExtra("p2pmsg06"),intent.getStringExtra("p2pmsg07"),intent.getStringExtra("p2pmsg08"),intent.getStringExtra("p2pmsg09"),intent.getStringExtra("p2pmsg10"),intent.getStringExtra("p2pmsg11"),intent.getStringExtra("p2pmsg12"),intent.getStringExtra("p2pmsg13"),intent.getStringExtra("p2pmsg14"),intent.getStringExtra("updateChat"));
                    break;
                case "showDeviceConnected":
                    // The nickname arrives Base64-encoded and is decoded before being passed on.
                    showDeviceConnected(Base64Utils.BASE64DecodedStr(intent.getStringExtra("usernickname")),intent.getStringExtra("senderuserid"),intent.getStringExtra("otherSideNodeid"));
                    break;

            }
        }
    }


    private boolean foundMainUserInDB()
    {

        // Also stores the helper in dBhelper as a side effect of the same expression.
        SQLiteDatabase db = (dBhelper = DBHelper.getInstance(this)).getReadableDatabase();
        // Any row with a non-empty contact02 counts as the main user, and only the first such row
        // is read.
        String sql = "select * from contacts where contact02  != ''";
        Cursor cursor = db.rawQuery(sql, null /* 没有查询条件 */);

        if (cursor.moveToNext())
        {
            // Indexes are column positions of select *, so they follow the table's column order,
            // e.g. position 3 goes to cUserid and position 21 to cUserAvatarFilename.
            thisAPP.cUserPukey =   cursor.getString(1);
            thisAPP.cUserPrkey =   cursor.getString(2);
            thisAPP.cUserid     =   cursor.getString(3);
            thisAPP.cUsernickname =   cursor.getString(4);
            thisAPP.cUserRemark =   cursor.getString(5);
            thisAPP.cUserBio   =   cursor.getString(6);
            thisAPP.cUserAvatarFilename   =   cursor.getString(21);

            thisAPP.goodPassword   =   cursor.getString(9);
            thisAPP.badPassword   =   cursor.getString(11);

            thisAPP.p2psound    =   cursor.getString(14);

            // Only the exact text "true" enables the option; any other stored text becomes
            // "false".
            if(cursor.getString(10).equals("true"))
            {
            thisAPP.UseWiFi =   "true";
            }else{
                thisAPP.UseWiFi =   "false";
            }

            if(cursor.getString(13).equals("true"))
            {
                thisAPP.UseBlueTooth =   "true";
            }else
            {
                thisAPP.UseBlueTooth =   "false";
            }


            // An empty column 22 is stored as "-1", otherwise its text is kept unchanged.
            if(cursor.getString(22).equals("")) {
                thisAPP.savedMsgNumberValue = "-1";
            }else{
                thisAPP.savedMsgNumberValue = cursor.getString(22);
            }






            thisAPP.cDeviceBTMAC =   cursor.getString(7);



            // When no p2p0 MAC is stored yet, it is read from the network interfaces now and
            // written back to every main-user row, so later launches take the stored value.
            if(cursor.getString(8).equals(""))
            {

                thisAPP.cDeviceWiFiP2P0Mac = getLocalNetMac("p2p0");

                // 保存到主用户记录
                db.execSQL("update contacts set contact08 = '"+thisAPP.cDeviceWiFiP2P0Mac+"' where contact02  != ''");

            }else{
                thisAPP.cDeviceWiFiP2P0Mac = cursor.getString(8);
            }

            // The password screen opens only when a password is set and the user is marked logged
            // out; this method still returns true, so startMainService runs afterwards.
            if(!thisAPP.goodPassword.equals("") && thisAPP.logined.equals("0"))
            {
                checkPassword();
            }


            // The cursor is closed on both paths before returning.
            cursor.close();
            return true;
        }else
        {
            cursor.close();
            return false;
        }

    }


    private String getLocalNetMac(String interfaceName) {
        // Returned unchanged when no interface has the requested name or when listing the
        // interfaces throws.
        String macSerial = "02:00:00:00:00:00";

        try {
            Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
            while (networkInterface.hasMoreElements()) {
                NetworkInterface nif = networkInterface.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped.
                if ((macBytes == null) || (macBytes.length == 0)) {
                    continue;
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon. For a Byte argument
                    // the formatter adds 256 to negative values, so 0xAB prints "AB"; bytes 0x02
                    // and 0xAB give "02:AB:" before the trailing colon is removed below, leaving
                    // "02:AB".
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String macStr = res1.toString();
                // A string is built for every interface, but only the one whose name matches is
                // kept.
                if (nif.getName().equals(interfaceName)) {
                    macSerial = macStr;
                }
            }
        } catch (Exception e) {
        }
        return macSerial;
    }


    private void nodeAddRemoveEventProc(String eventtype,String userid,String othersidenodeid,String nodeid)
    {
        // Only three event types get a toast; "add_offline" updates the list without one. A null
        // event type makes this switch throw.
        switch (eventtype)
        {
            case "add_online":

                showSimpleToast(getString(R.string.rs1595919182051));
                break;
            case "exist_online":
                showSimpleToast(getString(R.string.rs1595919184218));
                break;
            case "exist_offline":
                showSimpleToast(getString(R.string.rs1595919185273));
                break;

        }

        // The contact list changes only while the contacts fragment is visible; otherwise the
        // event leaves just the toast.
        if(contactsFragment.isVisible())
        {
            if(eventtype.equals("add_online"))
            {
                contactsFragment.addUserToListTopOnline(userid,othersidenodeid);
            }

            if(eventtype.equals("add_offline"))
            {
                contactsFragment.addUserToListTopOffline(userid);
            }

            if(eventtype.equals("exist_online"))
            {
                contactsFragment.updateUserInfoInListTop(userid, othersidenodeid);
            }

            if(eventtype.equals("exist_offline"))
            {
                // "exist_offline" identifies the contact by nodeid, while the online events use
                // othersidenodeid and userid.
                contactsFragment.setUserOffline(nodeid);
            }
        }

    }

    private void showSimpleToast(String Msg) {
        Toast.makeText(MainActivity.this, Msg, Toast.LENGTH_SHORT).show();
    }


    public void showWifiTransfer(String othersidenodeid,String othersideuserid)
    {

    }



}
