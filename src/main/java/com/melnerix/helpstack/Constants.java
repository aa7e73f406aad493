package com.melnerix.helpstack;

public class Constants {

	 public static final String ENGLISH_LANGUAGE_CODE = "EN";
	 public static final String FRENCH_LANGUAGE_CODE = "FR";

	 public static final String AGENT_AWOX_ID = "3";	// agentID : AWOX (for both FR and EN)
	 public static final String AGENT_CHACON_ID = "4";	// agentID : CHACON (for both FR and EN)
	 public static final String CHACON_TICKET_CATEGORY_ID = "5"; // TicketCategoryID : CHACON

	 public static final String WIFI_ROUTER_ARTICLE_ID_EN = "1376";
	 public static final String WIFI_ROUTER_ARTICLE_ID_FR = "1375";

     public static final String DiO_ONE_APP_ID = "com.chacon.dioone";
     public static final String MY_CHACON_APP_ID = "com.chacon.mychacon";

	public static final String STATUS_CUSTOMER_FEEDBACK_ID = "12";
	
	/**
	 * Not final, so it can be changed at runtime.
	 */
	public static int MAX_DAY_COUNT_TICKET_AFTER_CLOSED = 30;	// Max count of days after a ticket was closed
	
	 public static final String SHOW_HELP_ACTION = "com.melnerix.helpstack.ShowHelp";
	 public static final String EXTRA_TARGET_ARTICLE_ID = "TARGET_ARTICLE_ID";
	 
	 /**
	  * Multiplied as int, then widened: 86,400,000 fits in int, but a longer span built this way
	  * would overflow before widening.
	  */
	 public static final long TIME_DAY = 1000*60*60*24;
	 public static final long TIME_HOUR = 1000*60*60;
	 public static final long TIME_MINUTE = 1000*60;
	 public static final long TIME_MILLIS = 1000;
}
