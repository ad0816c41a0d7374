package org.renvivel.util.misc;

import java.util.Date;

/************************************************************************
 * Useful conversion methods.
 *******************************************************************************/
public class Conversions {
	
	static final int MJD_1970 = 40587 ;    // MJD corresponding to computer systems date zero (Java, unix etc)
	static final int SECONDS_PER_DAY = 24 * 60 * 60 ;

    /**
     * Create a java Date corresponding to the given MJD_OBS.
     * <ul>
     * <li>mjd_obs = MJD-OBS value to convert
     */
    public static Date convertMjdObsToJavaDate(double mjd_obs) {
        long date_long = (long) ((mjd_obs - Conversions.MJD_1970) * Conversions.SECONDS_PER_DAY * 1000);
        return (new Date(date_long)) ;
    }
		
}
