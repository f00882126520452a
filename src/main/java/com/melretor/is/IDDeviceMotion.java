/*
 * Holds one device motion sample as fifteen IDVariant fields: orientation angles, three
 * acceleration triples, rotation rates, compass heading and accuracy, and a time value. The
 * constructor gives every field an empty IDVariant, so none is null before init runs. init then
 * replaces each field with a token parsed from one pipe-separated string.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.StringTokenizer;

public class IDDeviceMotion {

    public IDVariant AlphaOrientation;
    public IDVariant BetaOrientation;
    public IDVariant GammaOrientation;
    public IDVariant XAcceleration;
    public IDVariant YAcceleration;
    public IDVariant ZAcceleration;
    public IDVariant XGAcceleration;
    public IDVariant YGAcceleration;
    public IDVariant ZGAcceleration;
    public IDVariant AlphaRotationRate;
    public IDVariant BetaRotationRate;
    public IDVariant GammaRotationRate;
    public IDVariant CompassHeading;
    public IDVariant CompassAccuracy;
    public IDVariant MilliSecondsTime;

    public IDDeviceMotion()
    {
        AlphaOrientation = new IDVariant();
        BetaOrientation = new IDVariant();
        GammaOrientation = new IDVariant();
        XAcceleration = new IDVariant();
        YAcceleration = new IDVariant();
        ZAcceleration = new IDVariant();
        XGAcceleration = new IDVariant();
        YGAcceleration = new IDVariant();
        ZGAcceleration = new IDVariant();
        AlphaRotationRate = new IDVariant();
        BetaRotationRate = new IDVariant();
        GammaRotationRate = new IDVariant();
        CompassHeading = new IDVariant();
        CompassAccuracy = new IDVariant();
        MilliSecondsTime = new IDVariant();
    }

    /**
     * Reads fifteen tokens in a fixed order that differs from the field declarations: six
     * acceleration values, then three rotation rates, three orientation angles, compass heading
     * and accuracy, and the time last. For a string t1|t2|...|t15, XAcceleration takes t1,
     * AlphaOrientation takes t10 and MilliSecondsTime takes t15.
     */
    public void init(String pars)
    {
        // Values come pipe-separated, in the order they are read below
        StringTokenizer st = new StringTokenizer(); 
        st.setString(new IDVariant(pars), new IDVariant("|"));
        // Each next() result replaces the field object made by the constructor, so changeType
        // converts the parsed token itself.
        XAcceleration=st.next(); XAcceleration.changeType(2);
        YAcceleration=st.next(); YAcceleration.changeType(2);
        ZAcceleration=st.next(); ZAcceleration.changeType(2);
        XGAcceleration=st.next(); XGAcceleration.changeType(2);
        YGAcceleration=st.next(); YGAcceleration.changeType(2);
        ZGAcceleration=st.next(); ZGAcceleration.changeType(2);
        AlphaRotationRate=st.next(); AlphaRotationRate.changeType(2);
        BetaRotationRate=st.next(); BetaRotationRate.changeType(2);
        GammaRotationRate=st.next(); GammaRotationRate.changeType(2);
        
        AlphaOrientation=st.next(); AlphaOrientation.changeType(2);
        BetaOrientation=st.next(); BetaOrientation.changeType(2);
        GammaOrientation=st.next(); GammaOrientation.changeType(2);

        CompassHeading=st.next(); CompassHeading.changeType(2);
        CompassAccuracy=st.next(); CompassAccuracy.changeType(2);
        // Fourteen values get changeType(2); only the time gets changeType(1).
        MilliSecondsTime=st.next(); MilliSecondsTime.changeType(1);
    }
        
}
