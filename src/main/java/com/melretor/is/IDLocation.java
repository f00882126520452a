/*
 * Holds one position reading as nine IDVariant fields, each created empty by the constructor. init
 * fills them from an event. For an "err" event it sets only Status, from pars, and the other
 * fields keep their previous values. Any other event sets Status to 0, and eight pipe-separated
 * tokens fill Latitude through TStamp in declaration order; TStamp gets changeType(3) and the rest
 * changeType(2).
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.StringTokenizer;

import java.io.Serializable;

public class IDLocation implements Serializable {

    public IDVariant Status;
    public IDVariant Latitude;
    public IDVariant Longitude;
    public IDVariant Accuracy;
    public IDVariant Altitude;
    public IDVariant AltitudeAccuracy;
    public IDVariant Heading;
    public IDVariant Speed;
    public IDVariant TStamp;

    public IDLocation()
    {
        Status = new IDVariant();
        Latitude = new IDVariant();
        Longitude = new IDVariant();
        Accuracy = new IDVariant();
        Altitude = new IDVariant();
        AltitudeAccuracy = new IDVariant();
        Heading = new IDVariant();
        Speed = new IDVariant();
        TStamp = new IDVariant();
    }

    public void init(String evtype, String pars)
    {
        // evtype must be non-null, since equals is called on it.
        if ( evtype.equals("err") )
        {
            Status = new IDVariant(pars); Status.changeType(1);
        }
        else
        {
            Status = new IDVariant((long)0);
            StringTokenizer st = new StringTokenizer(); 
            st.setString(new IDVariant(pars), new IDVariant("|"));
            Latitude=st.next(); Latitude.changeType(2);
            Longitude=st.next(); Longitude.changeType(2);
            Accuracy=st.next(); Accuracy.changeType(2);
            Altitude=st.next(); Altitude.changeType(2);
            AltitudeAccuracy=st.next(); AltitudeAccuracy.changeType(2);
            Heading=st.next(); Heading.changeType(2);
            Speed=st.next(); Speed.changeType(2);
            TStamp=st.next(); TStamp.changeType(3);
        }
    }
    
}
