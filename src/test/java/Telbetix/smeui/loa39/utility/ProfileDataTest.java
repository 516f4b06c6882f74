/*
 * Both clients are expected to read a profile through the password manager, which splits the
 * system property profile.NAME on commas and returns null when the property is absent.
 */
package Telbetix.smeui.loa39.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import Telbetix.smeui.serviceclient.ResourceServletClient;

public class ProfileDataTest
{
  @Test
  public void clientsReadProfileFromPasswordStore()
  {
    System.setProperty("profile.prova", "ERP,demo,secret");
    String[] vAttesi = {"ERP", "demo", "secret"};
    assertArrayEquals(vAttesi, A39Client.getProfileData("prova"));
    assertArrayEquals(vAttesi, ResourceServletClient.getProfileData("prova"));
    // A profile without a property gives null and no exception.
    assertNull(A39Client.getProfileData("assente"));
    assertNull(ResourceServletClient.getProfileData("assente"));
  }
}
