/*
 * Converts Properties to and from the byte form written by Properties.store, so loadProp reads
 * back what serilizeProp produces; null input gives null in both directions.
 */
package md.ha.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public class HACommon {
    /**
     * byte[]->properties<br>
     * 将保存propperties对象信息的字节数转化为Properties对象
     */
    static public Properties loadProp(byte[]input) throws IOException{
        if(input == null)
            return null;
        Properties prop = new Properties();
        ByteArrayInputStream ins = new ByteArrayInputStream(input);
        // load decodes the bytes as ISO 8859-1 key=value lines, with escapes for other characters.
        prop.load(ins);
        return prop;
    }
    
    /**
     * properpties->byte[]<br>
     * 将prop对象转化为保存proppetties配置信息的字节数组
     */
    static public byte[] serilizeProp(Properties prop) throws IOException{
        if(prop == null)
            return null;
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        // With a null comment, store still writes a timestamp comment line before the entries.
        prop.store(outs, null);
        return outs.toByteArray();
    }
}
