/*
 * Groups the app's shared constants into nested classes. ValuesIds and ListActivityGroups give the
 * numeric keys the protocol values use to address main-screen rows and list groups. Protocol holds
 * the separators and the single-character identifiers each value type matches in checkIdentifier.
 * Cipher holds the DES algorithm name and the keys used to decrypt files such as the device
 * allow-list. Charts and ProtocolLogger fix timing and formatting for stored history, and the
 * remaining classes hold display units, LED codes and an alarm interval.
 */
package com.jalriro.dashboard.helpers;

import java.io.UnsupportedEncodingException;

public class Const {

	/**
	 * Each id is passed with a formatted string to initializeMainActivityValue or
	 * updateMainActivityValue, so two values sharing one id would write the same row.
	 */
	public class ValuesIds {
		public static final int CELL_VOLTAGE_SUM = 0;
		public static final int CURRENT = 1;
		public static final int CELL_VOLTAGE_MIN = 2;
		public static final int CELL_VOLTAGE_MAX = 3;
		public static final int ENERGY_VALUE = 4;
		public static final int CURRENT_STATE = 5;
		
		public static final int TEMP_BATTERY1 = 6;
		public static final int TEMP_BATTERY2 = 7;
		public static final int TEMP_BATTERY3 = 8;
		public static final int TEMP_MOTOR = 9;
		public static final int REMAINING_KILOMETRS_BY_LOCATION = 10;
		public static final int BATTERY_PERCENT = 11;
		public static final int CURRENT_PER_HOUR = 12;
		public static final int COUNTER_VALUE = 13;
		public static final int CURRENT_IMAGE = 14;
		public static final int BATTERY_IMAGE = 15;

		public static final int TIME = 16;
		public static final int BATTERY_STATUS_OF_ANDROID_DEVICE = 17;

		public static final int TEMP_OUTDOOR = 18;
		public static final int REMAINING_KILOMETRS = 19;
		
		public static final int TEMP_MIN = 20;
		public static final int TEMP_MAX = 21;
		public static final int TEMP_AVERAGE = 22;
		
		public static final int KILO_WATT = 23;
	}

	public class ListActivityGroups {
	    public class Ordres {
			public static final int CELL_VOLTAGES = 1; 
			public static final int TEMPERATURES = 2; 
		}

	    public class Ids {
			public static final int CELL_VOLTAGES = 1; 
			public static final int TEMPERATURES = 2; 
		}
	}
	
	/**
	 * Each ProtocolValue subclass claims the data element whose identifier character matches its
	 * constant; for example 'Z' selects cell voltages and 'E' selects the current-per-hour value.
	 */
	public class Protocol {
		public static final String VALUE_SEPARATOR = ",";
		public static final String ELEMENT_SEPARATOR = ";";
		public static final String LINE_SEPARATOR = "\r\n";
		

		public static final char IDENTIFIER_CELL_VOLTAGE = 'Z';
		public static final char IDENTIFIER_CURRENT = 'S';
		public static final char IDENTIFIER_TEMPERATURE = 'T';
		public static final char IDENTIFIER_ENEGRY = 'E';
		public static final char IDENTIFIER_CURRENT_PER_HOUR = 'R';
		public static final char IDENTIFIER_REMAINING_KILOMETER= 'K';
		public static final char IDENTIFIER_REMAINING_KILOMETER_PER_LOCAITON= 'M';
		public static final char IDENTIFIER_KILO_WATT= 'W';
	}
	
	public class Unit {
		public static final String PERCENT = "%";
		public static final String VOLTAGE = "V";
		public static final String AMPERE = "A";
		public static final String AMPERE_HOUR = "Ah";
		public static final String WATT = "W";
		public static final String KILOWATT = "kW";
		public static final String KILOWATT_PER_HOUR = "kWh";
		public static final String CELSIUS = "\u2103";
		public static final String KILOMETR = "km";
	}

	public class Led {
		public static final int GREEN = 0;
		public static final int YELLOW = 1;
		public static final int RED = 2;
		public static final int GREY = 3;
	}

	public static class Cipher {
		public static final String ALGORITHM = "DES";
		public static class Keys {
			public static final byte[] KEY_LOGGER = initializeKey("<LOGKEY>");
			public static final byte[] KEY_ALLOWED_DEVICES_FILE = initializeKey("<DEVKEY>");
			

		    /**
		     * A key is the UTF-8 bytes of its string; UTF-8 is a charset every Java platform must
		     * support, so the catch branch that would leave the key null is not expected to run.
		     */
		    private static byte[] initializeKey(String keyString) {
		        byte[] key = null;
		        try {
		          key = keyString.getBytes("UTF-8");
		        } catch (UnsupportedEncodingException e) {
		        }
		        return key;
		    }
		}
	}
	
	public class Charts {
		public class CurrentPerHour {
			/**
			 * 1000*60*60*24 = 86,400,000 ms, which fits in an int. Dividing by 1000 and 60 gives
			 * VALUES_LIMIT = 1440, and with one save every SAVE_INTERVAL of 60,000 ms the chart
			 * keeps exactly 24 hours of points.
			 */
			public static final int CHART_X_WIDTH = 1000 * 60 * 60 * 24; // period of day
			public static final int VALUES_LIMIT = CHART_X_WIDTH / 1000 / 60; // values once per minute 
			public static final long SAVE_INTERVAL = 60 * 1000; // one minute
		}
	}

	public static class ProtocolLogger {
		public static final long INTERVAL = 1000;
		public static final byte[] END_OF_LINE = new byte[] { '\r', '\n' };
		public static final byte SEPARATOR_OF_VALUES = ':';
		
		public static final String LOG_DIRECTORY = "bms/logs/";
		public static final String ENCRYPTED_LOG_DIRECTORY = "bms/stats";
	}

	public class AlarmService {
		/**
		 * Evaluates to 6000.
		 */
		public static final long CONNECTION_STATE_INACTIVE_INTERVAL = 3000 * 2;
	}


}
