/*
 * STAND-IN, non fa parte del prodotto: sostituisce il password store del prodotto, che i client
 * caricano per nome. I dati del profilo NOME si leggono dalla proprieta' di sistema profile.NOME,
 * con i valori separati da virgole; null se la proprieta' non c'e'.
 */
package Telbetix.smeui.uiutilities;

public class TrickyPasswordManager
{
  public static String[] getProfileData(String aProfileName)
  {
    String vProfilo = System.getProperty("profile." + aProfileName);
    return vProfilo == null ? null : vProfilo.split(",");
  }
}
