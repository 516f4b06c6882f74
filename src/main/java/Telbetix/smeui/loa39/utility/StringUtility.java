package Telbetix.smeui.loa39.utility;

import java.security.SecureRandom;

public class StringUtility 
{
  private static final String CARATTERI = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  
  private static final SecureRandom RANDOM = new SecureRandom();
  
  /**
   * Restituisce una stringa casuale di lettere e cifre
   * @param aLength numero di caratteri
   */
  public static String random(int aLength) 
  {
    StringBuilder vRet = new StringBuilder(aLength);
    for (int vI = 0; vI < aLength; vI++) 
    {
      vRet.append(CARATTERI.charAt(RANDOM.nextInt(CARATTERI.length())));
    }
    return vRet.toString();
  }
}
