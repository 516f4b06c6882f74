/*
 * Writes a byte array to a file through a FileChannel, appending when aAppend is true and
 * overwriting otherwise.
 */
package Telbetix.smeui.loa39.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtility extends UIXmlUtilities 
{
  public static void writeBytes(File aFile, byte[] aData, boolean aAppend) throws IOException
  {
    ByteBuffer vByteBuf = ByteBuffer.wrap(aData);
    FileChannel vWriteChannel = null;
    
    try 
    {
      vWriteChannel = new FileOutputStream(aFile, aAppend).getChannel();
      vWriteChannel.write(vByteBuf);
      vWriteChannel.close();
    } 
    finally 
    {
      // Closes again here, ignoring any error, so the channel is also closed when write throws.
      try 
      {
        if (vWriteChannel != null)
        {
          vWriteChannel.close();
        }
      } 
      catch (Exception ex){}
    }
  }
}
