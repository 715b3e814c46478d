/*
 * String ids used as keys of ActivityMapping; only MAINWEBVIEW and PAPPYWEBVIEW are mapped there.
 */
package com.pingan.stock.pazqhappy.common.activitycontrol;

public interface ActivityId {

	 static final String LOGIN = "0-0";
	 static final String MAINACTIVITY = "0-1";
	 static final String MAINWEBVIEW = "0-2";
     static final String PAPPYWEBVIEW = "1-1";
     static final String WEB_PAGE = "1-2";
	 
	
}
