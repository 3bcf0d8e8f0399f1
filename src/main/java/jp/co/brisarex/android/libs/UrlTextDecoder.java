/*
 * Percent-decodes URL text, then guesses its charset by trying strict decoders for Japanese and
 * Unicode encodings in a fixed order.
 */
package jp.co.brisarex.android.libs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

public class UrlTextDecoder {
     
	/**
     * 文字コードを自動的に判別して、デコードするメソッド
     * @return デコード後のURL文字列
     */
    public static String decodeUrlText(String encodeUrlText) throws UnsupportedEncodingException {
           // 空文字があった場合、問答無用でそのまま返却。
           if (encodeUrlText == null || encodeUrlText.trim().equals(""))
                  return encodeUrlText;
     
            String urlText = encodeUrlText;
            
           // 一旦、urlTextをiso-8859-1で指定してURLデコードする。
           byte[] bytes = null;
                try{
                	// ISO-8859-1 maps each byte to one char and back, so this recovers the raw
                	// escaped bytes: "%41%42" gives 0x41 0x42. URLDecoder also turns "+" into a
                	// space.
                	bytes = URLDecoder.decode(urlText, "iso-8859-1").getBytes("iso-8859-1");
                }catch(IllegalArgumentException ignored){
                	// 不正なエスケープを含む場合は、そのまま返却。
                	return encodeUrlText;
                }
     
           // newDecoder reports malformed input by throwing, so the first charset that accepts
           // every byte wins; plain ASCII is accepted by the first entry.
           for (Charset charset : charsets) {
                  CharsetDecoder decoder = charset.newDecoder();
                  try {
                         urlText = decoder.decode(ByteBuffer.wrap(bytes)).toString();
                         return urlText;
                  } catch (CharacterCodingException ex) {
                         // 次の文字コードを試す
                  }
           }
           // デコードが失敗した場合は、デフォルトの文字コードで文字列化して返却。
           urlText = new String(bytes);
           // Reached with this value only when all four charsets reject the bytes, and the text
           // was then built with the platform default charset.
           return urlText;
    }
     
    private static List<Charset> charsets;
    static {
           // The order sets the preference; Charset.forName throws during class initialisation if
           // a name is unsupported.
           charsets = new ArrayList<Charset>();
           charsets.add(Charset.forName("ISO-2022-JP"));
           charsets.add(Charset.forName("EUC-JP"));
           charsets.add(Charset.forName("UTF-8"));
           charsets.add(Charset.forName("windows-31j"));
    }
}
