package org.torbezo.expander;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the downloader with its alarm receiver, salt and license public key.
 */
public class ExpansionDownloaderService extends DownloaderService {
  /**
   * Salt used by the downloader's license handling.
   */
  public static final byte[] SALT 
      = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

  @Override
  public String getAlarmReceiverClassName() {
      // Names the receiver class the downloader uses for its scheduled alarms.
      return ExpansionAlarmReciever.class.getName();
  }

  @Override
  public byte[] getSALT() {
      return SALT;
  }

  /**
   * The public key from the Google Play Developer Console.
   */
  @Override
  public String getPublicKey() {
      return "YOUR_BASE64_PUBLIC_KEY";
  }
}
