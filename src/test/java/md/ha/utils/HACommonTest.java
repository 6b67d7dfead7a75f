/*
 * Checks that serilizeProp and loadProp round-trip Properties, including a value with spaces, '=',
 * ':' and non-ASCII text, and that both map null to null.
 */
package md.ha.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class HACommonTest {

    @Test
    public void propertiesSurviveTheRoundTripAndNullStaysNull() throws Exception {
        Properties prop=new Properties();
        prop.setProperty("ip", "localhost");
        prop.setProperty("name", "主节点 = a:b");
        assertEquals(prop, HACommon.loadProp(HACommon.serilizeProp(prop)));
        assertNull(HACommon.serilizeProp(null));
        assertNull(HACommon.loadProp(null));
    }
}
