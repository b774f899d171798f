package com.evnevo.fakegps_route;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.data.Preferences;

/**
 * Lets the user set the joystick rotation angle, shown by rotating a compass image. Each change is
 * saved through Preferences immediately, so Done only closes the screen. Plus and minus move the
 * angle in 5-degree steps and wrap around, and tapping the compass resets it to 0.
 */
public class JoystickSettings extends AppCompatActivity {

    protected static String TAG = "JoystickSettings";

    Button doneButton, plusButton, minusButton;
    ImageView compass;
    float rotation = 0;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;

        compass = findViewById(R.id.compass);

        // The stored angle is loaded before any button can change it, so each step starts from the
        // saved value.
        rotation = Preferences.getJoystickRotationAngle(context);

        compass.setRotation(rotation);

        plusButton = findViewById(R.id.compassPlus);
        minusButton = findViewById(R.id.compassNeg);

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoystickSettings.this.finish();
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotation += 5;

                // For example, 355 + 5 = 360 wraps to 0, so the plus button keeps the value within
                // 0 to 355.
                if (rotation >= 360)
                    rotation = 0;

                compass.setRotation(rotation);

                Preferences.saveJoystickRotationAngle(context, rotation);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotation -= 5;

                // For example, 5 - 5 = 0 becomes 360, so the minus button yields values from 5 to
                // 360. An angle of 360 looks the same as 0 on the compass.
                if (rotation <= 0)
                    rotation = 360;

                compass.setRotation(rotation);

                Preferences.saveJoystickRotationAngle(context, rotation);
            }
        });

        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the compass resets the angle to 0 and saves it, just as the buttons do.
                rotation = 0;

                compass.setRotation(rotation);

                Preferences.saveJoystickRotationAngle(context, rotation);
            }
        });
    }
}
