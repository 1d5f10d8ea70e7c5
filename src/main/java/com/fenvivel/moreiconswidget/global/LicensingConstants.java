/*
 * Holds static license-check values: a Base64 public key string, a salt byte array, and a mutable
 * PIRATED flag that starts false.
 */
package com.fenvivel.moreiconswidget.global;

public class LicensingConstants {
		/* Base64-encoded public key for license checks. */
		public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
		
        public static final byte[] SALT = new byte[] {
        	0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
        };
        
      public static boolean PIRATED = false;
}
