/*
 * Runs a foreground service that compares the current GPS speed with a speed limit and, when the
 * speed reaches it, plays a tone and speaks the highest fixed limit step reached. Clients bind and
 * send Messages to the handler, which converts each location's speed from metres per second into
 * mph or km/h and updates the limit, unit, repeat interval and on/off state, held mostly in static
 * volatile fields. A background thread reads those fields every 100 ms while the alarm is enabled
 * and once a second otherwise. A one-second timer counts down about three minutes while the app is
 * not in front or the display is off, and the device is still or has no fix, then broadcasts the
 * dismiss action.
 */
package net.belrinex.speedlimit;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.Display;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

public class SpeedAlarmService extends AlarmService {
    /**
     * Level index of the last alarm; staying at this level or a lower one while still over the
     * limit counts as a repeat, not a new alarm.
     */
    static volatile int previousSpeedLevel;
    /**
     * Step value last spoken; falling below it starts the countdown that forgets the previous
     * speed.
     */
    static volatile int currentSpeedHighLimit;
    static final int NOTIFICATION_ID = 1;
    /**
     * Filled in onCreate in ascending order with distinct values, which determineCurrentSpeedLevel
     * relies on.
     */
    private static ArrayList<Integer> mphSpeedLimitArrayList;
    private static ArrayList<Integer> kphSpeedLimitArrayList;
    /**
     * Speed at the last alarm; reset to zero once the driver stays below the announced step long
     * enough.
     */
    private static volatile double previousSpeed;
    private static volatile double currentSpeedLimit;
    /**
     * Counts 100 ms ticks since the last alarm, compared against the repeat interval times ten.
     */
    private static volatile int skipAlarmCounter;
    private static volatile double speedFromGps;
    private static volatile double currentSpeed;
    /**
     * Remaining 100 ms ticks below the announced step before the previous speed and level are
     * cleared.
     */
    private static int resetPreviousSpeedCounter = 0;
    /**
     * One-second ticks, so 180 is about three minutes of idling before shutdown.
     */
    private static int autoShutdownTimerCountDown = 180;
    Thread speedCheckingThread;
    String currentDisplayUnit;
    UnitConverter cvtr;
    TextToSpeech tts;
    Timer shutdownTimer;
    private Location currentLocation;

    /**
     * Handler messages are processed on the thread that creates the service, separately from the
     * speed thread and the timer thread.
     */
    Messenger mSpeedAlertServiceMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Clients talk to the service only through Messages sent to this binder.
        return mSpeedAlertServiceMessenger.getBinder();
    }

    /**
     * PROVIDERS_CHANGED is registered too but has no branch here, so it is ignored.
     */
    private final BroadcastReceiver serviceReceiver =  new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("net.belrinex.speedlimit.SERVICE_DISMISS"))
            {
                unregisterReceiver(serviceReceiver);
                stopAlarmService();
            }
        }
    };

    @Override
    public void onCreate()
    {
        currentDisplayUnit="mph";
        mphSpeedLimitArrayList = new ArrayList<Integer>();
        mphSpeedLimitArrayList.add(0);
        mphSpeedLimitArrayList.add(15);
        mphSpeedLimitArrayList.add(30);
        mphSpeedLimitArrayList.add(45);
        mphSpeedLimitArrayList.add(55);
        mphSpeedLimitArrayList.add(65);
        mphSpeedLimitArrayList.add(75);
        kphSpeedLimitArrayList = new ArrayList<Integer>();
        kphSpeedLimitArrayList.add(0);
        kphSpeedLimitArrayList.add(20);
        kphSpeedLimitArrayList.add(40);
        kphSpeedLimitArrayList.add(60);
        kphSpeedLimitArrayList.add(80);
        kphSpeedLimitArrayList.add(100);
        kphSpeedLimitArrayList.add(120);

        // US English is set in the init callback, once the speech engine is ready.
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                tts.setLanguage(Locale.US);
            }
        });

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start call builds a new notification, speed thread, shutdown timer and receiver
        // registration.
        super.onStartCommand(intent, flags, startId);
        startAlarmService();
        startAutoShutdownTimer();
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("android.location.PROVIDERS_CHANGED");
        broadcastFilter.addAction("net.belrinex.speedlimit.SERVICE_DISMISS");
        SpeedAlarmService.this.registerReceiver(serviceReceiver, broadcastFilter);
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }


    public void startAutoShutdownTimer()
    {
        shutdownTimer=new Timer();
        // First tick after one second, then one tick per second.
        shutdownTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                // The countdown restarts from 180 whenever the user can see the app.
                if(isForeground("net.belrinex.speedlimit" ) && isDisplayOn()){
                    autoShutdownTimerCountDown = 180;
                    }else{
                        if(currentLocation!=null)
                        {
                            // A moving device restarts the countdown; only a stationary one counts
                            // down.
                            if(currentLocation.getSpeed()==0)
                            {
                                autoShutdownTimerCountDown = autoShutdownTimerCountDown -1;
                                if(autoShutdownTimerCountDown==0)
                                {
                                    // The timer is cancelled first so no further ticks run after
                                    // the dismiss broadcast.
                                    shutdownTimer.cancel();
                                    shutdownTimer.purge();

                                    Intent shutdownIntent = new Intent();
                                    // Same action as the notification's Exit button.
                                    shutdownIntent.setAction("net.belrinex.speedlimit.ACTION_DISMISS");
                                    sendBroadcast(shutdownIntent);
                                }

                            }else{
                                autoShutdownTimerCountDown = 180;
                            }


                        }else{
                            // With no location received yet, each tick counts down as if
                            // stationary.
                            autoShutdownTimerCountDown = autoShutdownTimerCountDown -1;
                            if(autoShutdownTimerCountDown==0)
                            {
                                shutdownTimer.cancel();
                                shutdownTimer.purge();

                                Intent shutdownIntent = new Intent();
                                shutdownIntent.setAction("net.belrinex.speedlimit.ACTION_DISMISS");
                                sendBroadcast(shutdownIntent);
                            }
                        }
                        }

                System.out.println(autoShutdownTimerCountDown);
            }
        },1000,1000);
    }

    public boolean isForeground(String myPackage){
        ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Compares the package of the top activity in the most recent task.
        ComponentName componentInfo=manager.getRunningTasks(1).get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    @SuppressLint("NewApi")
    public boolean isDisplayOn()
    {
        boolean ison=true;
        // Above KITKAT the result reflects only the last display in the list, and stays true when
        // there are none.
        if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.KITKAT){
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    ison=true;
                    System.out.println("    Display  on -----");
                } else {
                    ison=false;
                    System.out.println("  Display off");
                }
            }
        }else{
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pm.isScreenOn()){
                ison=true;
                System.out.println("display on");
            }else{

                ison=false;
                System.out.println(" display off");
            }
        }
        return ison;

    }



    @Override
    public void onDestroy()
    {
            // After the superclass cleanup the whole process is killed, which ends the speed
            // thread along with everything else.
            shutdownTimer.cancel();
            shutdownTimer.purge();
            super.onDestroy();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
    }

    // Index of the highest limit step below the given speed, in the current unit
    private int determineCurrentSpeedLevel(double speed)
    {
        // Picks the first step strictly above the speed and returns the index before it.
        int val=0;
        if(currentDisplayUnit.equals("mph"))
        {
            val=mphSpeedLimitArrayList.size();
            for (int i : mphSpeedLimitArrayList)
            {
                if (speed < i)
                {
                    val=mphSpeedLimitArrayList.indexOf(i);

                    break;
                }
            }
        }else
        {
            val=kphSpeedLimitArrayList.size();
            for (int i : kphSpeedLimitArrayList)
            {
                if (speed < i)
                {
                    val=kphSpeedLimitArrayList.indexOf(i);
                    break;
                }
            }
        }
        // Worked values in mph: 50 finds 55 at index 4 and returns 3 (45); 45 also returns 3; 80
        // finds none, keeps size 7 and returns 6 (75); 10 returns 0.
        return val-1;
    }


    @Override
    public void startAlarmService()
    {
        //Setting dismiss intent
        Intent dismissIntent = new Intent();
        dismissIntent.setAction("net.belrinex.speedlimit.ACTION_DISMISS");
        // A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
        // start.
        PendingIntent piDismiss=    PendingIntent.getBroadcast(this, 12345, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Speed Limit")
                .setSmallIcon(R.drawable.speedlimit_logo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Running. Tap to open."))
                .addAction (R.drawable.ic_action_cancel,"Exit", piDismiss)
                .setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        // Promotes the service to the foreground so the system is less likely to kill it while it
        // runs.
        startForeground(NOTIFICATION_ID, notification);


        // The alarm stays off until a start message (code 5) supplies unit, location, interval and
        // limit.
        currentAudibleAlarm.setAlarmEnabled(false);
        skipAlarmCounter=0;
        previousSpeed=0;
        previousSpeedLevel=0;
        currentSpeedHighLimit=0;
        speedCheckingThread = new Thread(new Runnable() {
            public void run() {

                // Outer loop idles one second at a time while the alarm is disabled.
                while (!speedCheckingThread.isInterrupted())
                {

                    while (currentAudibleAlarm.getAlarmEnabled())
                    {

                        int alarmRepeatingInterval=currentAudibleAlarm.getAlarmRepeatingInterval();

                        try {


                            // The interval is in seconds and a tick is 100 ms, so an interval of 5
                            // gives 50 ticks.
                            int alarmModulo=alarmRepeatingInterval*10;

                            if (currentSpeed >= currentSpeedLimit)
                            {
                                // A repeat case: already over the limit and not climbed into a
                                // higher step than at the last alarm.
                                if (previousSpeed >= currentSpeedLimit && previousSpeedLevel >= determineCurrentSpeedLevel(currentSpeed))
                                {
                                    // With modulo 50, after a new alarm sets the counter to 1, the
                                    // next repeat fires when it reaches 50, about 5 s later; a
                                    // modulo of zero or less never repeats.
                                    if (alarmModulo > 0 && skipAlarmCounter % alarmModulo == 0)
                                    {
                                        System.out.println("Limit");
                                        skipAlarmCounter = 0;
                                        // Reloads the reset countdown so the state is kept for one
                                        // interval after dropping below the step.
                                        resetPreviousSpeedCounter= currentAudibleAlarm.getAlarmRepeatingInterval()*10;
                                        if(currentDisplayUnit.equals("mph"))
                                        {
                                            currentSpeedHighLimit = mphSpeedLimitArrayList.get(determineCurrentSpeedLevel(currentSpeed));
                                            startToneAlarm();
                                            tts.speak("Your speed is over "+currentSpeedHighLimit+" mile per hour",TextToSpeech.QUEUE_ADD,null);
                                        }else
                                        {
                                            currentSpeedHighLimit = kphSpeedLimitArrayList.get(determineCurrentSpeedLevel(currentSpeed));
                                            startToneAlarm();
                                            tts.speak("Your speed is over "+currentSpeedHighLimit+" kilometers per hour",TextToSpeech.QUEUE_ADD,null);
                                        }
                                        previousSpeed = currentSpeed;
                                        previousSpeedLevel = determineCurrentSpeedLevel(currentSpeed);
                                    }

                                    skipAlarmCounter++;
                                }   else
                                {
                                    // Newly over the limit, or into a higher step: alarm at once
                                    // and set the counter to 1 so repeats wait a full interval.
                                    System.out.println("Limit");
                                    skipAlarmCounter = 1;

                                    previousSpeed = currentSpeed;
                                    previousSpeedLevel = determineCurrentSpeedLevel(currentSpeed);
                                    resetPreviousSpeedCounter= currentAudibleAlarm.getAlarmRepeatingInterval()*10;
                                    if(currentDisplayUnit.equals("mph"))
                                    {

                                        currentSpeedHighLimit = mphSpeedLimitArrayList.get(determineCurrentSpeedLevel(currentSpeed));
                                        startToneAlarm();
                                        tts.speak("Your speed is over "+currentSpeedHighLimit+" mile per hour",TextToSpeech.QUEUE_ADD,null);
                                    }else
                                    {
                                        currentSpeedHighLimit = kphSpeedLimitArrayList.get(determineCurrentSpeedLevel(currentSpeed));
                                        startToneAlarm();
                                        tts.speak("Your speed is over "+currentSpeedHighLimit+" kilometers per hour",TextToSpeech.QUEUE_ADD,null);
                                    }
                                }
                            }

                            // An interval of -1 never counts down, so once recorded the previous
                            // state is kept until a higher step or a reset elsewhere.
                            if (currentSpeed < currentSpeedHighLimit && currentAudibleAlarm.getAlarmRepeatingInterval() != -1)
                            {
                                if (resetPreviousSpeedCounter > 0)
                                {

                                    // Example: interval 5 reloads to 50, so about five seconds
                                    // below the step pass before clearing.
                                    resetPreviousSpeedCounter=resetPreviousSpeedCounter-1;
                                } else
                                {
                                    // Clearing makes the next time over the limit count as a new
                                    // alarm rather than a repeat.
                                    previousSpeed = 0;
                                    previousSpeedLevel = 0;
                                }
                            } else
                            {
                                // Staying at or above the announced step keeps the countdown full.
                                resetPreviousSpeedCounter= currentAudibleAlarm.getAlarmRepeatingInterval()*10;
                            }
                            Thread.sleep(100);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        speedCheckingThread.start();
    }



    @Override
    public void stopAlarmService()
    {

        stopAlarmCheck();


        // Interrupting ends the outer loop once it checks the flag; stopSelf then lets onDestroy
        // run.
        speedCheckingThread.interrupt();
        this.stopSelf();

    }

    public void stopAlarmCheck()
    {
        this.currentAudibleAlarm.setAlarmEnabled(false);
    }

    public void startAlarmCheck()
    {
        this.currentAudibleAlarm.setAlarmEnabled(true);
    }

    /**
     * Message codes: 3 a new location, 5 start checking with unit, location, interval and limit,
     * 6 stop checking, 7 stop the service, 8 a new limit, 11 a new unit, 12 a new interval.
     */
    public class IncomingHandler extends Handler{
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundleFromMessage = msg.getData();

            switch(msg.what)
            {

                case 3:
                    // The converter follows the unit held now, so speeds stay in the unit the
                    // alarm uses.
                    if(currentDisplayUnit.equals("mph"))
                    {
                        cvtr=SI.METERS_PER_SECOND.getConverterTo(NonSI.MILES_PER_HOUR);
                    }else
                    {
                        cvtr=SI.METERS_PER_SECOND.getConverterTo(NonSI.KILOMETERS_PER_HOUR);
                    }
                    currentLocation = bundleFromMessage.getParcelable("Location");
                    // Location speed is in metres per second; 10 m/s becomes about 22.4 mph or 36
                    // km/h.
                    speedFromGps = currentLocation.getSpeed();

                    currentSpeed=cvtr.convert(speedFromGps);
                    break;

                case 5:
                    // The unit is read before building the converter so this location converts
                    // into it.
                    currentDisplayUnit=bundleFromMessage.getString("CurrentSystemUnit");
                    if(currentDisplayUnit.equals("mph"))
                    {
                        cvtr=SI.METERS_PER_SECOND.getConverterTo(NonSI.MILES_PER_HOUR);
                    }else
                    {
                        cvtr=SI.METERS_PER_SECOND.getConverterTo(NonSI.KILOMETERS_PER_HOUR);
                    }
                    currentLocation = bundleFromMessage.getParcelable("Location");
                    speedFromGps = currentLocation.getSpeed();

                    currentSpeed=cvtr.convert(speedFromGps);
                    // Interval and limit are set before enabling so the speed thread never checks
                    // with stale values.
                    currentAudibleAlarm.setAlarmRepeatingInterval(bundleFromMessage.getInt("AlarmRepeatingInterval"));
                    currentSpeedLimit=bundleFromMessage.getDouble("SpeedLimit");
                    startAlarmCheck();
                    break;

                case 11:
                    // The converter is not rebuilt here, so currentSpeed stays in the old unit
                    // until the next location message.
                    currentDisplayUnit=bundleFromMessage.getString("CurrentSystemUnit");
                    break;

                case 6:
                    stopAlarmCheck();
                    break;

                case 7:
                    stopAlarmService();
                    break;

                case 8:
                    currentSpeedLimit=bundleFromMessage.getDouble("SpeedLimit");
                    // A zero counter passes the modulo check, so a driver still over the new limit
                    // on the same step is alerted on the next tick.
                    skipAlarmCounter=0;
                    break;

                case 12:
                    currentAudibleAlarm.setAlarmRepeatingInterval(bundleFromMessage.getInt("AlarmRepeatingInterval"));
                    break;

                default:
                    break;
            }
        }
    }
}
