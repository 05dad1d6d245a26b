/*
 * Holds the drawing data and motion state of one simulated lighter: image URIs and positions for
 * the body, lid, sparker, spark and spring, plus lid and sparker rotation and velocity that
 * callers advance step by step. Images are decoded again on each getter call through URIUtil, with
 * nothing cached. The lid checks take their sign convention from lidPivotOffset, so a right-side
 * hinge opens toward negative rotation and a left-side one toward positive. The current state is a
 * bit mask built from State constants and changed with setState, setStateMask and clearStateMask.
 */
package com.valsalia.app.simuligter.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.valsalia.app.simuligter.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Model object for Lighter.
 */
public class Lighter implements Serializable {

    public static final String TAG = "Lighter";
    public static final int kMaxLidAngle = 155;
    public static final int kMaxSpringAngle = 155;
    public static final int kSpringLidAngle = 85;

    /**
     * Each constant is a distinct single bit, so several states can be held at once in modelState.
     */
    public static final class State {
        public static final int StandBy = 0x1;
        public static final int LidClosed = 0x2;
        public static final int LidOpening = 0x4;
        public static final int LidSpringOpening = 0x8;
        public static final int LidClosing = 0x10;
        public static final int LidOpen = 0x20;
        public static final int Sparking = 0x40;
        public static final int Running = 0x80;
        public static final int KillingFlame = 0x100;
    }

    private Context context; // for resources

    public String name;
    public String resourceBase;
    public String selectorImage;
    public String bodyImage;
    public PointF bodyPosition;
    public String lidImage;
    public PointF lidPosition;
    public PointF lidPivotOffset;
    public float lidRotation;
    public float lidVelocity;
    public String sparkerImage;
    public String sparkerHighlightImage;
    public float sparkerRotation;
    public float sparkerRotationVelocity;
    public PointF sparkerPosition;
    public String sparkImage;
    public PointF sparksEmissionPos;
    public float sparksEmissionAngle;
    public String springImage;
    public PointF springPosition;
    public PointF springPivotOffset;

    /**
     * Bit mask of State values; it stays zero until reset or one of the state setters runs.
     */
    public int modelState;

    /**
     * Six fixed emission points, filled by every constructor.
     */
    public PointF[] sparksHoleEmissions = new PointF[6];

    public Lighter(Context context) {
        this.context = context;

        // hard set - emission position of button sliding holes
        initSparksHoleEmissions();
    }

    public Lighter(Context context,
                   String name,
                   String selectorImage,
                   String bodyImage,
                   PointF bodyPosition,
                   String lidImage,
                   PointF lidPosition,
                   PointF lidPivotOffset,
                   String sparkerImage,
                   String sparkerHighlightImage,
                   PointF sparkerPosition,
                   String sparkImage,
                   PointF sparksEmissionPos,
                   float sparksEmissionAngle,
                   String springImage,
                   PointF springPosition,
                   PointF springPivotOffset) {
        // Runs the basic constructor first so the hole emission points exist before reset puts the
        // lighter into LidClosed with all rotations and velocities at zero.
        this(context);

        this.name = name;
        this.selectorImage = selectorImage;
        this.bodyImage = bodyImage;
        this.lidImage = lidImage;
        this.sparkerImage = sparkerImage;
        this.sparkerHighlightImage = sparkerHighlightImage;
        this.springImage = springImage;
        this.sparkImage = sparkImage;
        this.sparksEmissionPos = sparksEmissionPos;
        this.sparksEmissionAngle = sparksEmissionAngle;
        this.bodyPosition = bodyPosition;
        this.lidPosition = lidPosition;
        this.lidPivotOffset = lidPivotOffset;
        this.sparkerPosition = sparkerPosition;
        this.springPosition = springPosition;
        this.springPivotOffset = springPivotOffset;

        reset();
    }

    private Bitmap getBitmap(int resourceId) {
        // Decodes a raw resource by id and closes the stream afterwards.
        InputStream is = context.getResources().openRawResource(resourceId);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    private Bitmap getBitmap(String uri) {
        // A null, empty or blank URI gives null without opening anything.
        uri = (uri != null) ? uri.trim() : null;
        if (uri == null || uri.length() == 0) {
            return null;
        }
        // A null stream from openUri also gives null; otherwise the stream is closed after
        // decoding, even if decoding throws.
        InputStream is = (InputStream) URIUtil.openUri(context, uri);
        if (is != null) {
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        } else {
            return null;
        }
    }

    private void initSparksHoleEmissions() {
        // Each x coordinate is reduced by one from its listed value, so the first point is (156,
        // 120).
        sparksHoleEmissions[0] = new PointF(157 - 1, 120);
        sparksHoleEmissions[1] = new PointF(129 - 1, 124);
        sparksHoleEmissions[2] = new PointF(110 - 1, 120);
        sparksHoleEmissions[3] = new PointF(178 - 1, 172);
        sparksHoleEmissions[4] = new PointF(150 - 1, 173);
        sparksHoleEmissions[5] = new PointF(120 - 1, 175);
    }

    public void changeLidVelocityBy(float dv) {
        lidVelocity = lidVelocity + dv;
    }

    public void changeSparkerVelocityBy(float dv) {
        sparkerRotationVelocity = sparkerRotationVelocity + dv;
    }

    public final void clearStateMask(int maskValue) {
        // Clears only the given bits and leaves the rest of the state unchanged.
        modelState = modelState & ~maskValue;
    }

    public Bitmap getBodyImage() {
        return getBitmap(bodyImage);
    }

    public Bitmap getFlameImage() {
        // Fixed URI, so every lighter gets the same flame image.
        return getBitmap("res:drawable/flame");
    }

    public Bitmap getLidImage() {
        return getBitmap(lidImage);
    }

    public Bitmap getSelectorImage() {
        return getBitmap(selectorImage);
    }

    public Bitmap getSparkImage() {
        return getBitmap(sparkImage);
    }

    public Bitmap getSparkerHighlightImage() {
        return getBitmap(sparkerHighlightImage);
    }

    public Bitmap getSparkerImage() {
        return getBitmap(sparkerImage);
    }

    public Bitmap getSpringImage() {
        return getBitmap(springImage);
    }

    public boolean hasRightSideLidHinge() {
        // A positive pivot x means the hinge is on the right; zero or negative counts as
        // left-side.
        return (lidPivotOffset.x > 0);
    }

    public final boolean isInState(int stateMask) {
        // True if any bit of the mask is set, not all of them: with modelState 0x60 (LidOpen |
        // Sparking), isInState(Sparking | Running) masks to 0x40, so it returns true.
        return ((modelState & stateMask) != 0);
    }

    public boolean isLidRotatedAtOrBelowXAxis() {
        // True when the lid sits at or past the closed position, on the side opposite to opening:
        // rotation 0 or positive for a right-side hinge, 0 or negative for a left-side one.
        if (hasRightSideLidHinge()) {
            if (lidRotation >= 0) {
                return true;
            }
        }
        if (!hasRightSideLidHinge()) {
            if (lidRotation <= 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isLidRotatedAtOrBeyondMaxAngle() {
        if (hasRightSideLidHinge()) {
            // Right-side lids open toward negative rotation, so the limit is tested against -155:
            // lidRotation -160 returns true, -100 returns false.
            if (lidRotation < -kMaxLidAngle) {
                return true;
            }
        }
        if (!hasRightSideLidHinge()) {
            if (lidRotation > kMaxLidAngle) {
                return true;
            }
        }
        return false;
    }

    public boolean isLidRotatedBeyondSpringAngle() {
        if (hasRightSideLidHinge()) {
            // Same test against the 85-degree spring angle; for a left-side hinge, rotation 90
            // gives true and 85 gives false.
            if (lidRotation < -kSpringLidAngle) {
                return true;
            }
        }
        if (!hasRightSideLidHinge()) {
            if (lidRotation > kSpringLidAngle) {
                return true;
            }
        }
        return false;
    }

    public boolean isLidRotatedOpen() {
        if (hasRightSideLidHinge()) {
            // Any rotation past zero in the opening direction counts as open.
            if (lidRotation < 0) {
                return true;
            }
        }
        if (!hasRightSideLidHinge()) {
            if (lidRotation > 0) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        lidRotation = 0;
        lidVelocity = 0;
        sparkerRotation = 0;
        sparkerRotationVelocity = 0;
        modelState = State.LidClosed;
    }

    public void rotateLidClockwiseBy(float rotation) {
        // Clockwise lowers the angle and counter-clockwise raises it, which matches the sign
        // checks above.
        lidRotation = lidRotation - rotation;
    }

    public void rotateLidCounterClockwiseBy(float rotation) {
        lidRotation = lidRotation + rotation;
    }

    public void rotateSparkerClockwiseBy(float rotation) {
        sparkerRotation = sparkerRotation - rotation;
    }

    public void rotateSparkerCounterClockwiseBy(float rotation) {
        sparkerRotation = sparkerRotation + rotation;
    }

    public void setSparkerRotationVelocityByAveraging(float v) {
        // Blends the new value at 70% with the old at 30%: starting from 0, two calls with v = 10
        // give 7 and then 9.1.
        sparkerRotationVelocity = (v * 0.7f) + (sparkerRotationVelocity * 0.3f);
    }

    public final void setState(int stateMask) {
        // Replaces every bit, unlike setStateMask, which adds bits to those already set.
        modelState = stateMask;
    }

    public final void setStateMask(int maskValue) {
        modelState = modelState | maskValue;
    }
}
