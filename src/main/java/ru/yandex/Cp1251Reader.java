/*
 * A Reader that turns each byte read into one char, using a fixed table for byte values above 128
 * and passing values of 128 and below through unchanged.
 */
package ru.yandex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import ru.yandex.yandexmapkit.utils.Utils;

public final class Cp1251Reader extends Reader
{
 
  private final InputStream input;
  private byte[] buffer;
  
  public Cp1251Reader(InputStream input)
  {
    this.input = input;
    this.buffer = new byte[8*1024];
  }

  public void close() throws IOException
  {
    this.input.close();
  }

  public int read(char[] cbuf, int off, int len)
    throws IOException
  {
    // Grows the byte buffer to len + 1 when a request exceeds it, so one call can fill the whole
    // requested range.
    if (len > this.buffer.length)
      this.buffer = new byte[len + 1];
    int count = Utils.read(this.input, this.buffer, 0, Math.min(len, this.buffer.length));

    if (count > 0)
    {
      for (int i = 0; i < count; )
      {
        // single-byte Cyrillic code to its Unicode character
        int c = this.buffer[i] & 0xFF;
        if (c > 128)
        {
          // Values above 191 shift up by 848, e.g. 192 becomes 1040; values from 129 to 191 go
          // through the listed cases, and any value not listed keeps its own code.
          if (c > 191)
            c += 848;
          else
            switch (c)
            {
            case 168:
              c = 1025;
              break;
            case 170:
              c = 1028;
              break;
            case 175:
              c = 1031;
              break;
            case 191:
              c = 1111;
              break;
            case 178:
              c = 1030;
              break;
            case 179:
              c = 1110;
              break;
            case 180:
              c = 1169;
              break;
            case 184:
              c = 1105;
              break;
            case 185:
              c = 8470;
              break;
            case 186:
              c = 1108;
              break;
            default:
              break;
            }
        }

        cbuf[(off++)] = (char) c;
        i++;
      }
    }

    return count;
  }
}
