/*
 * Started service that shows a draggable floating joystick over other apps and turns joystick
 * drags into simulated position steps. onCreate inflates the layout, wires the speed bar,
 * settings, close and move controls, restores the saved window position and adds the overlay
 * window. Each drag goes to moveByJoystick, which advances the shared latitude and longitude
 * through GeoOffset.offsetLatLng. When broadcasting, broadcastPosition hands the new point to
 * ConfigurationOperation and saves it as the last position. The speed multiplier is a static field
 * persisted on each change; onDestroy saves the window position and removes the overlay.
 */
package com.evnevo.fakegps_route.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.HM.fakegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.evnevo.fakegps_route.AppUtils;
import com.evnevo.fakegps_route.ConfigurationOperation;
import com.evnevo.fakegps_route.JoystickSettings;
import com.evnevo.fakegps_route.data.Preferences;
import com.jmedeisis.bugstick.Joystick;
import com.jmedeisis.bugstick.JoystickListener;

public class OverlayViewService extends Service {

    protected static String TAG = "OverlayViewService";
    /**
     * Scales joystick deflection into speed. It is loaded from preferences in onCreate and
     * rewritten by the seek bar; being static, it outlives the service instance.
     */
    public static float joystickSpeedMultiplier = 0.5F;
    /**
     * Multiplied with joystickSpeedMultiplier and the drag distance to give the km/h value passed
     * to GeoOffset, e.g. 0.5 * 10 * 1.0 = 5 km/h.
     */
    public static float baseSpeed = 10.0F;

    WindowManager windowManager;
    View joystickView;

    ImageView closeButton;
    ImageView moveButton;
    ImageView compassButton;
    SeekBar speedSeekbar;

    /**
     * Current simulated position; a 0 in either coordinate makes moveByJoystick reload the last
     * saved position instead of moving.
     */
    double latitude = 0;
    double longitude = 0;
    float pendingX = 0;
    float pendingY = 0;
    float altitude = 0;
    int pollCount = 0;
    int errorCount = 0;
    /**
     * Set on the first drag, once latitude and longitude have been seeded from the last saved
     * position.
     */
    boolean hasInitialPosition = false;
    float lastAngle = 0;
    float lastDistance = 0;
    /**
     * Overlay window position in pixels, kept in step with the window layout params and saved in
     * onDestroy.
     */
    float joystickX, joystickY;
    /**
     * Gap between the window origin and the finger, captured on ACTION_DOWN, so the window keeps
     * its place relative to the finger instead of jumping to it.
     */
    float dragOffsetX, dragOffsetY;

    /**
     * One intent is reused for every broadcast, with its extras overwritten each time.
     */
    Intent positionIntent;
    Joystick joystick;

    Context context;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate() {
        super.onCreate();

        this.context = this;

        positionIntent = new Intent(this, ConfigurationOperation.class);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes its own top-level window; its layout params
        // come from addView below.
        joystickView = inflater.inflate(R.layout.joystick_layout, null);

        if(joystickView != null) {

            try {
                // The stored transparency is a percentage, so 80 becomes alpha 0.8; any failure
                // leaves the view's default alpha.
                float alpha = Preferences.getJoystickTransparency(context);
                joystickView.setAlpha(alpha / 100);
            } catch(Exception e) {}

            // Runs after the overlay's first layout. By then moveButton has been looked up below
            // and the view carries the params from addView. The listener removes itself, so the
            // touch handler is attached only once.
            joystickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        joystickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        joystickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    moveButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int eventX = (int) motionEvent.getRawX();
                            int eventY = (int) motionEvent.getRawY();
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                // Remember how far the window origin sits from the raw screen
                                // touch point.
                                dragOffsetX = joystickX - eventX;
                                dragOffsetY = joystickY - eventY;
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                // The new origin is the finger position plus that offset. A window
                                // at 270 touched at 300 gives an offset of -30, so moving the
                                // finger to 400 places the window at 370.
                                int x = (int) (eventX + dragOffsetX);
                                int y = (int) (eventY + dragOffsetY);

                                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) joystickView.getLayoutParams();
                                joystickX = x;
                                joystickY = y;
                                params.x = (int) joystickX;
                                params.y =  (int) joystickY;
                                windowManager.updateViewLayout(joystickView, params);
                            }
                            // Consumes every touch on the move button.
                            return true;
                        }
                    });
                }
            });

            speedSeekbar = joystickView.findViewById(R.id.speedSeekbar);

            joystickSpeedMultiplier = Preferences.getJoystickSpeedMulti(context);
            // Progress is the multiplier times ten, so 0.5 shows as 5; the listener is attached
            // after this, so this call saves nothing.
            speedSeekbar.setProgress((int)(joystickSpeedMultiplier * 10));
            speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 maps to 0.1 rather than zero, keeping the multiplier above zero;
                    // 7 maps to 0.7. The value is saved on every change.
                    joystickSpeedMultiplier = (progress == 0) ? 0.1F : progress / 10f;
                    Preferences.saveJoystickSpeedMulti(context, joystickSpeedMultiplier);
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            compassButton = joystickView.findViewById(R.id.compass_button);
            compassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A service has no activity task, so NEW_TASK is needed to open the settings
                    // screen; CLEAR_TASK replaces any existing task for it.
                    startActivity(new Intent(context, JoystickSettings.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            });

            closeButton = joystickView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping the service leads to onDestroy, which saves the window position and
                    // removes the overlay.
                    stopSelf();
                }
            });

            moveButton = joystickView.findViewById(R.id.move_button);

            joystick = joystickView.findViewById(R.id.joystick);

            // Compact layout for a stored size below 1. It must run after the three buttons and
            // the joystick are looked up, since resizeViews replaces their layout params.
            if(Preferences.getJoystickSize(context) < 1) {
                resizeViews();
            }

            joystick.setJoystickListener(new JoystickListener() {
                @Override
                public void onDown() {}

                @Override
                public void onDrag(float x, float y) {
                    // Seed the position lazily from the last saved point on the first drag.
                    if (!hasInitialPosition) {
                        LatLng ll = Preferences.getLastLatLng(context);
                        latitude = ll.latitude;
                        longitude = ll.longitude;
                        hasInitialPosition = true;
                    }

                    // The drag's first value is used as the angle and the second as the distance.
                    // In this mode each drag event only moves the local position and keeps the
                    // latest values; nothing is broadcast until release.
                    if(AppUtils.isSecurityPatchAfter2017() && Preferences.isWaitDialogNoRootMode(context)) {
                        pendingX = x;
                        pendingY = y;
                        moveByJoystick(x, y, false);

                    } else {
                        // Otherwise every drag event takes one step and broadcasts it.
                        moveByJoystick(x, y, true);
                    }

                }

                @Override
                public void onUp() {
                    if(AppUtils.isSecurityPatchAfter2017() && Preferences.isWaitDialogNoRootMode(context)) {
                        // On release, takes one more step with the last drag values and broadcasts
                        // the accumulated position once.
                        moveByJoystick(pendingX, pendingY, true);
                    }
                }
            });

            // Not focusable, so key input stays with the app below; not touch modal, so touches
            // outside the overlay pass through to it.
            int filterFlags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            int windowType;
            // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
            // older releases use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    filterFlags,
                    PixelFormat.TRANSLUCENT
            );

            // Screen size in pixels, used only for the default window position.
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            float x = Preferences.getJoystickX(context);
            float y = Preferences.getJoystickY(context);
            // A zero in either saved coordinate counts as no saved position. The window then
            // starts a quarter of the way into the screen, e.g. 270, 480 on a 1080 by 1920
            // display.
            if (x == 0 || y == 0) {
                joystickX = params.x = size.x / 4;
                joystickY = params.y = size.y / 4;
            } else {
                joystickX = params.x = (int) x;
                joystickY = params.y = (int) y;
            }

            windowManager.addView(joystickView, params);
        }
    }

    /**
     * Starts callIntent as a foreground service only when the app's first signing certificate
     * string equals the hex-decoded constant. Otherwise, or if the package cannot be found,
     * nothing happens.
     */
    public static void verifySignature(Context context, Intent callIntent) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            if (packageInfo.signatures[0].toCharsString().equals(AppUtils.hexToString("33303832303461383330383230333930613030333032303130323032303930303933366561636265303766323031646633303064303630393261383634383836663730643031303130353035303033303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643330316531373064333033383330333233323339333033313333333333343336356131373064333333353330333733313337333033313333333333343336356133303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643330383230313230333030643036303932613836343838366637306430313031303130353030303338323031306430303330383230313038303238323031303130306436393331393034646563363062323462316564633736326530643964383235336533656364366365623164653266663036386361386538626361386364366264333738366561373061613736636536306562623066393933353539666664393365373761393433653765383364346236346238653466656132643365363536663165323637613831626266623233306235373863323034343362653463373231386238343666353231313538366630333861313465383963326265333837663865626563663866636163336461316565333330633965613933643061376333646334616633353032323064353030383037333265303830393731376565366130353333353965366136393465633263623366323834613061343636633837613934643833623331303933613637333732653266363431326330366536643432663135383138646666653033383163633063643434346461366364646333623832343538313934383031623332353634313334666266646539386339323837373438646266353637366135343064383135346338626263613037623965323437353533333131633436623961663736666465656363633865363965376338613264303865373832363230393433663939373237643363303466653732393931643939646639626165333861306232313737666133316435623661666565393166303230313033613338316663333038316639333031643036303335353164306530343136303431343438353930303536336432373263343661653131383630356134373431396163303963613863313133303831633930363033353531643233303438316331333038316265383031343438353930303536336432373263343661653131383630356134373431396163303963613863313161313831396161343831393733303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643832303930303933366561636265303766323031646633303063303630333535316431333034303533303033303130316666333030643036303932613836343838366637306430313031303530353030303338323031303130303761616639363863656235306334343130353531313864306461616261663031356238613736356132376137313561326332623434663232313431356666646163653033303935616266613432646637303730383732366332303639653563333665646461653034303062653239343532633038346263323765623661313765616339646265313832633230346562313533313166343535643832346236353664626534646332323430393132643735383666653838393531643031613866656235616535613432363035333564663833343331303532343232343638633336653232633261356566393934643631646437333036616534633966363935316261336331326631643139313464646336316631613632646132646638323766363033666561353630336232633534306462643763303139633336626162323961343237316331313764663532336364626335663338313761343965306566613630636264376637343137376537613466313933643433663432323037373236363665346334643833653162643561383630383763663334663264656332316532343563613663326262303136653638333633383035306432633433306565613763323661316334396433373630613538616237663161383263633933386234383331333834333234626430343031666131323136336135303537306536383464"))) {
                AppUtils.startForegroundService(context, callIntent);
            }

        } catch (PackageManager.NameNotFoundException nnfe) {
        }
    }

    /**
     * Packs a start action and the current coordinates into the shared intent, then starts
     * ConfigurationOperation as a foreground service. The point is also saved as the last
     * position, so later drags and fallbacks resume from it.
     */
    private void broadcastPosition() {
        positionIntent.putExtra(ConfigurationOperation.joystickActionKey, ConfigurationOperation.startAction);

        positionIntent.putExtra(ConfigurationOperation.joystickLatKey, latitude);
        positionIntent.putExtra(ConfigurationOperation.joystickLngKey, longitude);

        Preferences.saveLastLatLng(context, latitude, longitude);

        AppUtils.startForegroundService(context, positionIntent);
    }

    protected void resizeViews() {
        // The joystick's current width and height are replaced straight away by a fixed 70 dp
        // square.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(joystick.getWidth(), joystick.getHeight());
        int joystickDp = AppUtils.dpToPx(context, 70);
        layoutParams.height = joystickDp;
        layoutParams.width = joystickDp;
        joystick.setLayoutParams(layoutParams);

        // The close, move and compass buttons share one 30 dp square params object.
        int buttonDp = AppUtils.dpToPx(context, 30);
        ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonDp, buttonDp);
        closeButton.setLayoutParams(buttonParams);
        moveButton.setLayoutParams(buttonParams);
        compassButton.setLayoutParams(buttonParams);
    }

    /**
     * The speed given to GeoOffset is multiplier times baseSpeed times distance: 0.5 * 10 * 0.6 =
     * 3 km/h, about 0.83 m per step, and a zero distance falls back to GeoOffset's 5 km/h. The
     * stored rotation angle turns the joystick's heading before the step.
     */
    public void moveByJoystick(float currentAngle, float distance, boolean shouldBroadcast) {
        float angleOffset = Preferences.getJoystickRotationAngle(context);

        float travelDistance = joystickSpeedMultiplier * baseSpeed * distance;

        // Moves only from a known position; with either coordinate at 0 the step is dropped and
        // the last saved position is loaded instead.
        if (latitude != 0 && longitude != 0) {

            LatLng c = GeoOffset.offsetLatLng(currentAngle, angleOffset, travelDistance, latitude, longitude);

            if(c != null) {
                latitude = c.latitude;
                longitude = c.longitude;
            } else {
                // If no saved position exists, the current coordinates stay as they are.
                LatLng fallback = Preferences.getLastLatLng(context);
                if (fallback != null) {
                    latitude = fallback.latitude;
                    longitude = fallback.longitude;
                }
            }

        } else {
            LatLng fallback = Preferences.getLastLatLng(context);
            if (fallback != null) {
                latitude = fallback.latitude;
                longitude = fallback.longitude;
            }
        }

        // With shouldBroadcast false the new position is held locally until a later broadcasting
        // call.
        if(shouldBroadcast) {
            broadcastPosition();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Persisted so the next onCreate reopens the overlay where it was left.
        Preferences.saveJoystickXCoord(context, joystickX);
        Preferences.saveJoystickYCoord(context, joystickY);

        if(joystickView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // A window added through WindowManager stays on screen until removed, so it must be
            // taken down here when the service ends.
            wm.removeView(joystickView);
            joystickView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
