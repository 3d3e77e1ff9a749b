/*
 * Holds app-wide constants and mutable static settings, read directly as static fields: service
 * hosts and URLs, numeric application-type codes, storage names, colour values and a partner
 * identifier.
 */
package solutions.safecom.securemessenger;

public class AppConfiguration {
	
	/**
	 * Requires one or more letters or digits, then at most one '.', '_' or '-', then one or more
	 * letters or digits, so the minimum length is two; "ab.c1" matches, while "a", "a..b" and "a-"
	 * do not.
	 */
	public static final String ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_|-)?([A-Z]|[a-z]|[0-9])+$";
    
	public static String AMQPMSGAPI="imamqpmsg.messenger.example";
	public static String AMQPREQAPI="imamqpreq.messenger.example";
	
	public static String AMQPRESPAPI="imamqpresp.messenger.example";
	
	public static String UPLOADDOWNLOADAPI="https://improcess.messenger.example";
	public static String STHITHIAPI="https://api-sthithi.messenger.example";
	public static String PAYMENT_URL="https://payment.messenger.example";
	
	public static int CASHEW=1;
	public static int SAFECOM_MESSENGER=2;
	public static int AQUA=3;
	
	public static String DATABASE_NAME ="SCMDB";
	public static String FOLDER_NAME="SAFECOMMessenger";
	
	public static int ACTIONMODE_SELECTIONCOLOR= 0x33052C55;
	public static int ATTCHMENT_COLOR=0xFF0000FF;
	
	
	/**
	 * Set to one of the three codes above, currently SAFECOM_MESSENGER (2).
	 */
	public static int APPLICATION_TYPE = SAFECOM_MESSENGER;
	
	public static String PARTNERID="2";
	
}
